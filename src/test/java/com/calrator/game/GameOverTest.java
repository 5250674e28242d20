/*
 * Plays whole games through the Phone helper until a logjam ends them, then checks the screens and
 * soft keys that follow. Each test reaches the level banner with start, and logjam fills every
 * lane from the test thread. The first test leaves by DONE and REPLAY without a high score. The
 * second names a high score on a phone with KEEPING record stores, then makes a second phone to
 * read the table back. close stops the MIDlet's loops so that the next test's phone runs alone.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import unnamed.BoardGame;
import unnamed.MenuCanvas;

/** A logjam ends the game: Game Over, then the high score or the way back. */
public class GameOverTest {
  Phone phone;

  @After
  public void close() {
    phone.close();
  }

  /** Fills every lane while the level banner is up, so the first log to land jams. */
  private void logjam(BoardGame game) throws Exception {
    // Passing 0 fills lanes 0 to 4, each to the grid's width, with kinds arranged so that no two
    // alike touch; nothing can clear, so the landing log finds no room.
    Phone.fill(game.board.getGrid(), 0);
    Phone.waitUntil("the logjam", () -> game.state == 7);
    // The soft keys go blank between the logjam and game over, so PAUSE can no longer be pressed.
    Phone.waitUntil("PAUSE to go: a lost game can't be paused", () -> phone.labels().equals(""));
    Phone.waitUntil("game over", () -> game.state == 8);
  }

  @Test
  public void withoutAHighScoreDoneThenReplayStartsAgainAtTheSameDifficulty() throws Exception {
    phone = new Phone().toMenu();
    BoardGame game = phone.start(0);
    logjam(game);
    // The jam comes before any clear, so the score is 0; at level 1, stage 1 that ranks nowhere,
    // as RulesTest's findRank shows, and DONE follows instead of the name form.
    assertEquals(0, game.score);
    Phone.waitUntil("DONE", () -> phone.labels().equals("DONE"));
    phone.press("DONE");
    assertEquals("MENU REPLAY", phone.labels());

    // REPLAY keeps the earlier difficulty and restarts at level 1, back at the level banner.
    phone.press("REPLAY");
    assertEquals("PAUSE", phone.labels());
    Phone.waitUntil("the level banner", () -> game.state == 4);
    assertEquals(0, game.difficulty);
    assertEquals(1, game.level);
  }

  @Test
  public void aHighScoreIsNamedShownAndKeptAcrossStarts() throws Exception {
    Phone.forgetStores();
    // forgetStores runs first, so a table kept by an earlier run can't change where this score
    // ranks.
    phone = new Phone(Phone.KEEPING).toMenu();
    // Level 5, stage 1 beats the zero scores at level 1, stage 1 in the default table.
    BoardGame game = phone.start(1);
    logjam(game);
    assertEquals("New Hiscore", phone.title());
    ((TextField) phone.midlet.hiscoreForm.get(0)).setString("ZED");
    phone.press("DONE");

    phone.shows(phone.midlet.gameCanvas);
    assertEquals(9, game.state);
    assertEquals("MENU REPLAY", phone.labels());
    // Index 3 is where the entry lands in the default table, and it keeps the level the game was
    // lost at.
    assertEquals("ZED", game.highScores.names[3]);
    assertEquals(5, game.highScores.levels[3]);
    // Number keys move the cursor of the after-game menu: two 8s reach index 2, and a 2 steps back
    // to 1.
    phone.key(Canvas.KEY_NUM8);
    phone.key(Canvas.KEY_NUM8);
    assertEquals(2, game.menuIndex);
    phone.key(Canvas.KEY_NUM2);
    assertEquals(1, game.menuIndex);
    // Paints once into an offscreen 176x208 image, so the after-game screen's drawing code runs.
    phone.midlet.gameCanvas.paint(Image.createImage(176, 208).getGraphics());

    phone.press("MENU");
    MenuCanvas menu = phone.menu();
    phone.shows(menu);
    phone.menuLooked();
    assertFalse("no Resume after a lost game", menu.hasSave);
    phone.close();

    // The second KEEPING phone reads the stores the first one wrote; the agreement was accepted
    // then, so the splash comes up directly.
    phone = new Phone(Phone.KEEPING);
    Phone.waitUntil("the splash", () -> phone.labels().equals("MENU"));
    phone.press("MENU");
    assertEquals("ZED", BoardGame.instance.highScores.names[3]);
  }
}

/*
 * Plays real games through the running MIDlet: the grabber's moves, pulls and pushes, the pause
 * options with a save that the menu's Resume loads back, the phone pausing and restarting the
 * MIDlet, and the InvertedKeys JAD property. The game loop runs on its own thread, so play waits
 * for the key queue to empty and then for one more frame before the test reads the board.
 * toLandedLog waits for a log to reach a lane's bottom and steers the grabber under it, so that
 * pulls have something to take.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.Board;
import unnamed.BoardGame;
import unnamed.Log;
import unnamed.MenuCanvas;

/** Play, the pause options and the phone's pause. */
public class PlayTest {
  Phone phone;
  BoardGame game;

  @After
  public void close() {
    phone.close();
  }

  /** Plays a key and waits until the game has acted on it. */
  private void play(int key) throws Exception {
    // After keyCount falls to 0, the counter is read and must move past that value, so the frame
    // that took the key has finished and the logs are repositioned before any assert.
    phone.key(key);
    Phone.waitUntil("the key to be taken", () -> game.keyCount == 0);
    int frame = game.frameCounter;
    Phone.waitUntil("the frame to end", () -> game.frameCounter > frame);
  }

  /** Waits for a log to land and moves the grabber under its lane. */
  private int toLandedLog() throws Exception {
    Phone.waitUntil("a log to land", () -> landedLane() >= 0);
    int lane = landedLane();
    // Each step goes through play, so grabberLane is up to date when the loop tests it again; 4
    // moves one lane left and 6 one lane right.
    while (game.board.grabberLane > lane) {
      play(Canvas.KEY_NUM4);
    }
    while (game.board.grabberLane < lane) {
      play(Canvas.KEY_NUM6);
    }
    return lane;
  }

  /**
   * Returns the lowest lane whose bottom cell, column 0, holds a log, or -1 while every lane is
   * empty.
   */
  private int landedLane() {
    for (int lane = 0; lane < 5; lane++) {
      if (game.board.getGrid().getCell(lane, 0) != null) {
        return lane;
      }
    }
    return -1;
  }

  @Test
  public void logsPileUpInTheirLanesAndTheGrabberMovesThem() throws Exception {
    phone = new Phone().toMenu();
    game = phone.start(0);
    Phone.waitUntil("play", () -> game.state == 1);
    // The grabber starts in lane 2, so three lefts would go past lane 0; it stops there.
    for (int i = 0; i < 3; i++) {
      play(Canvas.KEY_NUM4);
    }
    assertEquals("stops at the left lane", 0, game.board.grabberLane);
    // action doesn't wait for the game to take the key, so the lane is waited for rather than
    // asserted at once.
    for (int i = 0; i < 5; i++) {
      phone.action(Canvas.RIGHT);
    }
    Phone.waitUntil("the grabber at the right lane", () -> game.board.grabberLane == 4);

    int lane = toLandedLog();
    Board grid = game.board.getGrid();
    Log bottom = grid.getCell(lane, 0);
    // 8 is down without inverted keys: the bottom log moves to the reserve's row 0, and the lane's
    // bottom cell now holds another log or none.
    play(Canvas.KEY_NUM8);
    assertSame("8 pulls the bottom log", bottom, game.reserve.getGrid().getCell(0, 0));
    assertNotSame(bottom, grid.getCell(lane, 0));
    phone.midlet.gameCanvas.paint(Image.createImage(176, 208).getGraphics());
    play(Canvas.KEY_NUM2);
    assertSame("2 pushes it back in under the lane", bottom, grid.getCell(lane, 0));
    assertNull(game.reserve.getGrid().getCell(0, 0));
  }

  @Test
  public void pauseOffersResumeHelpAndQuitWhichSavesForTheMenusResume() throws Exception {
    phone = new Phone().toMenu();
    game = phone.start(0);
    toLandedLog();
    play(Canvas.KEY_NUM8);

    // Pausing shows the options with SELECT as the only soft key; the paint call runs their
    // drawing code.
    phone.press("PAUSE");
    GameCanvas canvas = phone.midlet.gameCanvas;
    assertTrue(canvas.paused);
    assertEquals("SELECT", phone.labels());
    canvas.paint(Image.createImage(176, 208).getGraphics());
    // DOWN selects Help; DONE on the Help form returns to the paused canvas.
    phone.action(Canvas.DOWN);
    phone.press("SELECT");
    assertEquals("Help", phone.title());
    phone.press("DONE");
    phone.shows(canvas);
    // The next 8 reaches Quit at index 2, and SELECT opens the confirm choice; SELECT on its first
    // answer leaves the choice and puts the cursor back at 0.
    phone.key(Canvas.KEY_NUM8);
    assertEquals(2, canvas.selectedIndex);
    phone.press("SELECT");
    assertTrue("Confirm no / yes", canvas.inChoice);
    phone.press("SELECT");
    assertTrue("no returns to the options", canvas.paused && !canvas.inChoice);
    assertEquals(0, canvas.selectedIndex);
    // Two 8s return to Quit, SELECT opens the choice again, and DOWN moves it to yes.
    phone.key(Canvas.KEY_NUM8);
    phone.key(Canvas.KEY_NUM8);
    phone.press("SELECT");
    phone.action(Canvas.DOWN);

    // A snapshot taken just before yes, so the resumed game can be compared with it, including the
    // grid object itself.
    String[] piles = Phone.lanes(game.board.getGrid());
    String held = Phone.lanes(game.reserve.getGrid())[0];
    int lane = game.board.grabberLane;
    int score = game.score;
    Board saved = game.board.getGrid();
    phone.press("SELECT");
    MenuCanvas menu = phone.menu();
    phone.shows(menu);
    phone.menuLooked();
    // The menu found the save, so Resume shows and the cursor starts on it at 0.
    assertTrue(menu.hasSave);
    assertEquals("Resume", 0, menu.menuIndex);

    phone.press("SELECT");
    // Loading builds a new Board from the saved width and height, so the grid is a different
    // object even though its piles match.
    assertNotSame("loaded afresh", saved, game.board.getGrid());
    String[] loaded = Phone.lanes(game.board.getGrid());
    for (int i = 0; i < 5; i++) {
      // Play goes on at once, so a log may have landed on top since.
      assertTrue(piles[i] + " under " + loaded[i], loaded[i].startsWith(piles[i]));
    }
    assertEquals(held, Phone.lanes(game.reserve.getGrid())[0]);
    assertEquals(lane, game.board.grabberLane);
    assertEquals(score, game.score);
    phone.shows(canvas);
    assertEquals("PAUSE", phone.labels());
  }

  /** The phone pauses the MIDlet and later starts it again; play must then go on. */
  private void phonePauses() throws Exception {
    // Calls the host's pauseApp and startApp directly, as a phone does: pausing opens the options
    // at index 0, starting again clears paused, and a new frame shows the loop runs.
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    host.pauseApp();
    GameCanvas canvas = phone.midlet.gameCanvas;
    assertTrue("the options show", canvas.paused);
    assertEquals(0, canvas.selectedIndex);
    host.startApp();
    assertTrue("play goes on", !canvas.paused);
    int frame = game.frameCounter;
    Phone.waitUntil("the next frame", () -> game.frameCounter > frame);
  }

  @Test
  public void playGoesOnWhenThePhoneStartsThePausedMidletAgain() throws Exception {
    phone = new Phone().toMenu();
    game = phone.start(0);
    Phone.waitUntil("play", () -> game.state == 1);
    phonePauses();

    // Also in a game resumed from the menu, after PAUSE, Quit, yes.
    phone.press("PAUSE");
    phone.key(Canvas.KEY_NUM8);
    phone.key(Canvas.KEY_NUM8);
    phone.press("SELECT");
    phone.action(Canvas.DOWN);
    phone.press("SELECT");
    phone.shows(phone.menu());
    phone.menuLooked();
    phone.press("SELECT");
    phone.shows(phone.midlet.gameCanvas);
    phonePauses();
  }

  @Test
  public void invertedKeysSwapUpAndDown() throws Exception {
    // A JAD file with InvertedKeys: true is passed through --propertiesjad, which sets
    // BoardGame.invertedKeys and swaps up and down in Playfield.update.
    File jad = File.createTempFile("inverted", ".jad");
    jad.deleteOnExit();
    FileWriter writer = new FileWriter(jad);
    writer.write("InvertedKeys: true\n");
    writer.close();
    phone = new Phone(new String[] {"--propertiesjad", jad.getPath()});
    phone.toMenu();
    game = phone.start(0);
    int lane = toLandedLog();
    Log bottom = game.board.getGrid().getCell(lane, 0);
    // With the keys swapped, 2 now pulls the bottom log into the grabber.
    play(Canvas.KEY_NUM2);
    assertSame("2 pulls", bottom, game.reserve.getGrid().getCell(0, 0));
    // action doesn't wait for the game, so the pushed log is waited for.
    phone.action(Canvas.DOWN);
    Phone.waitUntil("Down to push", () -> game.board.getGrid().getCell(lane, 0) == bottom);
  }
}

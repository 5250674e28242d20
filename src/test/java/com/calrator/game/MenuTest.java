/*
 * Checks the main menu's cursor and the screens its entries open, with each test starting from a
 * fresh in-memory phone already at the menu. Phone.key and action wait until the phone has handled
 * each key, so the asserts read menuIndex, screenState and optionIndex straight from the
 * MenuCanvas after every press. The entries run from Resume at 0 to Quit at 5, and the cursor
 * starts on Start at 1 because no game is saved.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.BoardGame;
import unnamed.MenuCanvas;

/** The main menu and what it opens. */
public class MenuTest {
  Phone phone;
  MenuCanvas menu;

  @Before
  public void toMenu() throws Exception {
    phone = new Phone().toMenu();
    menu = phone.menu();
  }

  @After
  public void close() {
    phone.close();
  }

  /**
   * Draws the current screen into an offscreen 176x208 image, so its paint path runs without a
   * real display.
   */
  private void paint() {
    menu.paint(Image.createImage(176, 208).getGraphics());
  }

  @Test
  public void upDownAnd2And8MoveAndSelectOpens() throws Exception {
    // Without a saved game Resume is out of view and the cursor starts on Start.
    assertEquals(1, menu.menuIndex);
    // UP on Start stays at 1 because the hidden Resume can't be reached.
    phone.action(Canvas.UP);
    assertEquals(1, menu.menuIndex);
    // A number key and a game action move the cursor alike: one of each takes it from 1 to 3.
    phone.key(Canvas.KEY_NUM8);
    phone.action(Canvas.DOWN);
    assertEquals(3, menu.menuIndex);
    phone.key(Canvas.KEY_NUM2);
    assertEquals(2, menu.menuIndex);
    // Five more presses from 2 would pass 5, but the cursor stops at the last entry instead of
    // wrapping.
    for (int i = 0; i < 5; i++) {
      phone.key(Canvas.KEY_NUM8);
    }
    assertEquals("Quit is last", 5, menu.menuIndex);
    paint();
    // Two 2s from Quit at 5 come back to Help at 3.
    phone.key(Canvas.KEY_NUM2);
    phone.key(Canvas.KEY_NUM2);
    phone.press("SELECT");
    assertEquals("Help", phone.title());
  }

  @Test
  public void startOffersThreeDifficultiesAndBackReturns() throws Exception {
    // SELECT on Start opens the difficulty choice, screenState 5, where BACK is offered.
    phone.press("SELECT");
    assertEquals(5, menu.screenState);
    assertEquals("SELECT BACK", phone.labels());
    paint();
    phone.press("BACK");
    assertEquals(1, menu.screenState);
    assertEquals("SELECT", phone.labels());

    // start(2) moves DOWN twice in the difficulty choice, so levelIndex 2 starts the game at level
    // 10.
    BoardGame game = phone.start(2);
    assertEquals("Hard", 2, menu.levelIndex);
    assertEquals(10, game.level);
    assertEquals(1, game.stage);
    assertEquals("PAUSE", phone.labels());
  }

  @Test
  public void hiscoresListTheTenBestScrollAndBackReturns() throws Exception {
    phone.key(Canvas.KEY_NUM8);
    phone.press("SELECT");
    assertEquals(4, menu.screenState);
    assertEquals("BACK", phone.labels());
    // Four DOWNs end at 3 and one UP returns to 2, so the list scrolls one step per key.
    for (int i = 0; i < 4; i++) {
      phone.action(Canvas.DOWN);
    }
    assertEquals("the last page shows ranks 4 to 10", 3, menu.optionIndex);
    paint();
    phone.action(Canvas.UP);
    assertEquals(2, menu.optionIndex);
    phone.press("BACK");
    assertEquals(1, menu.screenState);
    assertEquals("SELECT", phone.labels());
  }

  @Test
  public void helpAndAboutShowTheirFormsAndBackReturns() throws Exception {
    phone.key(Canvas.KEY_NUM8);
    phone.key(Canvas.KEY_NUM8);
    phone.press("SELECT");
    assertEquals("Help", phone.title());
    phone.press("BACK");
    phone.shows(menu);

    // Back on the menu, the cursor still stands on Help, so one more 8 reaches About.
    phone.key(Canvas.KEY_NUM8);
    phone.press("SELECT");
    assertEquals("About", phone.title());
    phone.press("BACK");
    phone.shows(menu);
    assertEquals(1, menu.screenState);
  }

  @Test
  public void quitEndsTheMidlet() throws Exception {
    // Four 8s take the cursor from Start at 1 to Quit at 5.
    for (int i = 0; i < 4; i++) {
      phone.key(Canvas.KEY_NUM8);
    }
    phone.press("SELECT");
    assertTrue(phone.ended());
  }
}

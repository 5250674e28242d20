/*
 * Checks the first screens: the agreement with YES and NO, the loading screen whose bar fills, the
 * splash with MENU, and what the host's destroy, pause and start calls, kept record stores and
 * EXIT do to them. Each test makes its own phone, most with record stores kept in memory so that
 * every start shows the agreement. laterStartsGoStraightToLoading alone keeps them in files, so a
 * second start can find the acceptance. close stops the menu and game loops after each test.
 */
package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import unnamed.MenuCanvas;
import unnamed.Settings;

/** The licence agreement, loading and the splash. */
public class StartTest {
  Phone phone;

  @After
  public void close() {
    phone.close();
  }

  @Test
  public void firstStartShowsTheAgreementAndYesGoesOnThroughLoadingToTheMenu() throws Exception {
    phone = new Phone();
    assertEquals("User Agreement", phone.title());
    assertEquals("YES NO", phone.labels());
    assertNull("nothing starts before YES", phone.menu());

    phone.press("YES");
    // YES keeps the acceptance in the "License Agreement" Settings store, and a new Settings on
    // that store reads it back.
    assertTrue("acceptance kept", new Settings("License Agreement").soundOn);
    MenuCanvas menu = phone.menu();
    Phone.waitUntil("the menu screen", () -> phone.current() == menu);
    // screenState 0 together with the MENU soft key marks the splash.
    Phone.waitUntil("the splash", () -> menu.screenState == 0 && phone.labels().equals("MENU"));
    phone.press("MENU");
    assertEquals(1, menu.screenState);
    assertEquals("SELECT", phone.labels());
  }

  @Test
  public void noEndsTheMidlet() throws Exception {
    phone = new Phone();
    phone.title();
    phone.press("NO");
    assertTrue(phone.ended());
    assertNull(phone.menu());
    // After NO, soundOn reads false from the "License Agreement" store, so no acceptance was kept.
    assertTrue(!new Settings("License Agreement").soundOn);
  }

  @Test
  public void thePhoneMayEndOrPauseAndStartTheMidletOnTheAgreement() throws Exception {
    phone = new Phone();
    phone.title();
    // Ending the MIDlet on the agreement must go through; a new phone follows.
    MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);

    phone = new Phone();
    phone.title();
    MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
    // Pausing and starting again leave the agreement on show, and the menu isn't made until YES.
    host.pauseApp();
    host.startApp();
    assertEquals("User Agreement", phone.title());
    assertNull("nothing starts before YES", phone.menu());
    phone.press("YES");
    Phone.waitUntil("the menu screen", () -> phone.current() == phone.menu());
  }

  @Test
  public void laterStartsGoStraightToLoading() throws Exception {
    // forgetStores makes the first phone show the agreement; its YES is kept in files, so the
    // second phone shows the menu canvas without asking.
    Phone.forgetStores();
    phone = new Phone(Phone.KEEPING);
    phone.title();
    phone.press("YES");
    phone.close();

    phone = new Phone(Phone.KEEPING);
    Phone.waitUntil("the menu screen", () -> phone.current() != null);
    assertSame(phone.menu(), phone.current());
  }

  @Test
  public void loadingFillsItsBarThenShowsTheSplashWithMenu() throws Exception {
    phone = new Phone();
    phone.title();
    phone.press("YES");
    MenuCanvas menu = phone.menu();
    Phone.waitUntil("the splash", () -> menu.screenState == 0);
    assertEquals("MENU", phone.labels());
    // By the time the splash shows, the loading bar has reached at least 100.
    assertTrue("every image loaded: " + menu.loadProgress, menu.loadProgress >= 100);
  }

  @Test
  public void exitOnTheLoadingScreenEndsTheMidlet() throws Exception {
    phone = new Phone();
    phone.title();
    phone.press("YES");
    MenuCanvas menu = phone.menu();
    Phone.waitUntil("the splash", () -> menu.screenState == 0);
    // The blank placeholders load within milliseconds, too soon to press EXIT: the screen is put
    // back in its loading state, where EXIT stands.
    menu.screenState = 3;
    // exitCommand is handed straight to the display as the command of the menu canvas.
    phone.display().commandAction(menu.exitCommand, menu);
    assertTrue(phone.ended());
  }
}

package com.calrator.game;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.Board;
import unnamed.BoardGame;
import unnamed.Log;
import unnamed.MenuCanvas;

/**
 * Starts the MIDlet as MicroEmulator's headless host does and works it as a player would: soft
 * keys by their labels, and phone keys.
 */
public class Phone {
  public GameMidlet midlet;

  /** A phone with fresh record stores, kept in memory. */
  public Phone() {
    this(new String[0]);
  }

  /** More host arguments: "--rms", "file" keeps the record stores in user.home across starts. */
  public Phone(String[] more) {
    System.setProperty("java.awt.headless", "true");
    String[] args = new String[more.length + 5];
    System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system"}, 0, args, 0, 4);
    System.arraycopy(more, 0, args, 4, more.length);
    args[args.length - 1] = "com.calrator.game.GameMidlet";
    Headless.main(args);
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
  }

  public static final String[] KEEPING = {"--rms", "file"};

  /** Drops the record stores that KEEPING phones keep. */
  public static void forgetStores() {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
  }

  private static void delete(File file) {
    File[] inside = file.listFiles();
    for (int i = 0; inside != null && i < inside.length; i++) {
      delete(inside[i]);
    }
    file.delete();
  }

  /** Stops the MIDlet's loops, so that they don't run on beside the next phone. */
  public void close() {
    if (midlet.menuScreen != null) {
      midlet.menuScreen.running = false;
    }
    if (midlet.gameCanvas != null) {
      midlet.gameCanvas.stop();
    }
  }

  public boolean ended() {
    return MIDletBridge.getMIDletContext(midlet) == null;
  }

  public DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  public Displayable current() {
    return display().getCurrent();
  }

  public MenuCanvas menu() {
    return midlet.menuScreen;
  }

  public BoardGame engine() {
    return BoardGame.instance;
  }

  public interface Check {
    boolean holds() throws Exception;
  }

  /** Waits up to ten seconds for the check to hold. */
  public static void waitUntil(String what, Check check) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  /** Waits for a form and gives its title. */
  /** Waits until the screen is the one on show. */
  public void shows(Displayable screen) throws Exception {
    waitUntil("the screen", () -> current() == screen);
  }

  public String title() throws Exception {
    waitUntil("a form", () -> current() != null && current().getTitle() != null);
    return current().getTitle();
  }

  /** The labels of the soft keys on screen, blank ones left out. */
  public String labels() {
    StringBuffer labels = new StringBuffer();
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (Enumeration e = commands.elements(); e.hasMoreElements();) {
      Command command = ((CommandUI) e.nextElement()).getCommand();
      if (command.getLabel().length() > 0) {
        labels.append(' ').append(command.getLabel());
      }
    }
    return labels.toString().trim();
  }

  public void press(String label) {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (Enumeration e = commands.elements(); e.hasMoreElements();) {
      Command command = ((CommandUI) e.nextElement()).getCommand();
      if (command.getLabel().equals(label)) {
        display().commandAction(command, current());
        return;
      }
    }
    throw new AssertionError("no " + label + " among [" + labels() + "]");
  }

  /** Presses and lets go of a phone key, and waits until the phone has handled it. */
  public void key(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    final boolean[] handled = new boolean[1];
    display().getDisplay().callSerially(() -> handled[0] = true);
    waitUntil("the key", () -> handled[0]);
  }

  /** The key of a game action such as Canvas.UP. */
  public void action(int gameAction) throws Exception {
    key(((Canvas) current()).getKeyCode(gameAction));
  }

  /**
   * Waits while the main menu's thread looks for a saved game: it clears needsInit, then sets
   * hasSave and the cursor.
   */
  public void menuLooked() throws Exception {
    waitUntil("the menu to look for a saved game", () -> !menu().needsInit);
    Thread.sleep(200);
  }

  /** YES on the agreement, MENU on the splash: the main menu. */
  public Phone toMenu() throws Exception {
    title();
    press("YES");
    waitUntil("the splash", () -> labels().equals("MENU"));
    press("MENU");
    menuLooked();
    return this;
  }

  /**
   * From the main menu without a saved game, where the cursor stands on Start: a new game at
   * difficulty 0, 1 or 2. Returns once the level banner is up.
   */
  public BoardGame start(int difficulty) throws Exception {
    press("SELECT");
    for (int i = 0; i < difficulty; i++) {
      action(Canvas.DOWN);
    }
    press("SELECT");
    waitUntil("the level banner", () -> current() == midlet.gameCanvas && engine().state == 4);
    return engine();
  }

  /** A pile log, as it lies once it has landed. */
  public static Log log(int id, int lane) {
    Log log = new Log(id, 1, lane);
    log.setState((byte) 2);
    return log;
  }

  /** Fills lanes from..4 to the top with logs of which no two alike touch. */
  public static void fill(Board grid, int from) {
    for (int lane = from; lane < 5; lane++) {
      for (int depth = 0; depth < grid.getWidth(); depth++) {
        grid.addToRow(log((lane + 2 * depth) % 4, lane), lane);
      }
    }
  }

  /** Each lane's logs, bottom first, by kind. */
  public static String[] lanes(Board grid) {
    String[] lanes = new String[grid.getHeight()];
    for (int lane = 0; lane < lanes.length; lane++) {
      lanes[lane] = "";
      for (int row = 0; row < grid.getWidth() && grid.getCell(lane, row) != null; row++) {
        lanes[lane] += grid.getCell(lane, row).getID();
      }
    }
    return lanes;
  }
}

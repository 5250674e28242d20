/*
 * Runs the front-end menu of the game on a Canvas: a splash image, a loading bar, a scrolling main
 * menu, a difficulty picker, a high-score view, and Help and About forms. screenState picks what
 * paint() draws, how fast the run() thread repaints and how commandAction() and keyPressed() read
 * input. startLoading() must be called to start the repaint thread, which blocks while paused is
 * set. Choosing Continue, New or Exit hands control to GameMidlet, and resume() brings the menu
 * back after Help or About.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Screen in use: 0 splash, 1 main menu, 2 About form, 3 loading, 4 high scores, 5 difficulty
	 * picker, 6 Help form.
	 */
	public byte screenState;
	/**
	 * Selected entry in GameData.mainMenuItems; key handling keeps it equal to scrollOffset plus
	 * cursorRow.
	 */
	public byte menuIndex;
	public byte cursorRow;
	public byte levelIndex;
	public GameMidlet midlet;
	public Command selectCommand, backCommand, exitCommand, defaultCommand, menuCommand;
	public boolean running;
	public long lastTickTime;
	public boolean paused;
	/**
	 * loadProgress is a percentage: drawLoading turns 40 into a 20-pixel bar out of 50.
	 */
	public int loadProgress, frameCount, optionIndex;
	/**
	 * needsInit makes the first main-menu tick in run() call checkSaveGame once.
	 */
	public boolean hasSave, needsInit;
	public byte scrollOffset;
	public Form helpForm, aboutForm;

	public MenuCanvas(GameMidlet midlet) {
		try {
			// If the image fails to load the exception is ignored and splashImage keeps its
			// earlier value.
			GameRenderer.splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
		}

		this.midlet = midlet;

		selectCommand=new Command("SELECT", Command.SCREEN, 1);
		backCommand=new Command("BACK", Command.BACK, 1);
		exitCommand=new Command("EXIT", Command.EXIT, 1);
		defaultCommand=new Command("", Command.SCREEN, 1);
		menuCommand=new Command("MENU", Command.SCREEN, 1);

		addCommand(defaultCommand);
		addCommand(exitCommand);
		setCommandListener(this);

		aboutForm=new Form("About");
		aboutForm.append("Published by:\nSample Publisher\n\nDeveloped by:\nSample Studio Co.\n\nVersion: 1.0.3\nRelease Date: October 4, 2002\n");
		aboutForm.addCommand(defaultCommand);
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
	}

	public final void startLoading() {
		needsInit=true;
		running=true;
		screenState=3;
		(new Thread(this)).start();
		new MenuUpdater(this);
	}

	public final void paint(Graphics g) {
		g.setColor(GameMidlet.colorDisplay ? 0xffffff : 0);
		g.fillRect(0, 0, getWidth(), getHeight());

		// Centers a 120x146 layout, lifted by the softkey height; the max keeps the offset from
		// going negative on small screens.
		int w=Math.max(0, (getWidth()-120)/2);
		int h=Math.max(0, (getHeight()-146)/2-GameMidlet.softkeyHeight);
		g.translate(w, h);

		switch (screenState) {
			case 0:
				g.drawImage(GameRenderer.splashImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				break;

			case 1:
				drawMainMenu(g);
				break;

			case 3:
				drawLoading(g);
				break;

			case 4:
				GameRenderer.drawSplash(g);
				GameRenderer.drawHiscores(g, optionIndex, BoardGame.instance.highScores);
				frameCount++;
				break;

			case 5:
				drawLevelSelect(g);
				break;
		}

		g.translate(-w, -h);
	}

	/**
	 * Polls screenState on its own thread until running is cleared by Exit; it stops while paused
	 * so it does not draw over a Form or the game.
	 */
	public final void run() {
		while (running) {
			// Sleeps on this canvas's monitor until resume() clears paused and calls notify()
			// under the same lock. paused is checked under that lock too, so no notify is lost.
			synchronized (this) {
				while (paused) {
					try {
						wait();
					}
					catch (Exception exception1) { }
				}
			}

			switch (screenState) {
				case 3:
				case 0:
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(100);
					}
					catch (Exception exception) { }
					break;

				case 1:
					long now=System.currentTimeMillis();
					// The main menu repaints at most every 100 ms but, unlike states 0, 3 and 4,
					// does not sleep between checks.
					if (now-lastTickTime>=100) {
						lastTickTime=now;
						if (needsInit) {
							needsInit=false;
							checkSaveGame();
						}
						repaint();
						serviceRepaints();
					}
					break;

				case 5:
					repaint();
					serviceRepaints();
					break;

				case 4:
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(100);
					}
					catch (Exception exception) { }
					break;
			}
		}
	}

	private final void drawMainMenu(Graphics g) {
		GameRenderer.drawSplash(g);

		GameRenderer.drawPanel(g, 5, 30, 110, 86);

		int y=45;
		int x=60;
		String[] menuItems=GameData.mainMenuItems;
		// Shows at most six rows, starting from scrollOffset.
		int numItems=Math.min(menuItems.length, 6);
		for (int j=0; j<numItems; j++) {
			if (scrollOffset+j<menuItems.length) {
				String s=menuItems[scrollOffset+j];
				// Centers text on x=60 using 8 pixels per character: "Scores" starts at 60-24=36.
				GameRenderer.drawText(g, s, x-(s.length()*8/2), y+j*10);

				if (cursorRow==j) {
					GameRenderer.drawSelector(g, 13, 97, y+j*10-2);
				}
			}
		}

		// Up arrow marks hidden entries above: index 0 counts only with a save, since without one
		// the list starts at index 1.
		if (hasSave&&scrollOffset>0 || !hasSave&&scrollOffset>1) {
			GameRenderer.drawArrow(g, x, y-2, true, true);
		}
		if (scrollOffset<0) {
			GameRenderer.drawArrow(g, x, y+60, false, true);
		}
	}

	private final void drawLoading(Graphics g) {
		GameRenderer.drawSplash(g);
		int y=10;

		g.setColor(12882794);
		g.fillRect(15, y, 90, 35);
		g.setColor(0);
		g.drawRect(15, y, 90, 35);

		Font font=GameData.boldFont;
		g.setFont(font);
		g.drawString("Loading...", 60, y+font.getHeight()-5, Graphics.HCENTER|Graphics.TOP);
		g.drawRect(35, y+2*font.getHeight()-5, 50, 6);
		g.fillRect(35, y+2*font.getHeight()-5, loadProgress*50/100, 6);
	}

	private final void drawLevelSelect(Graphics g) {
		GameRenderer.drawSplash(g);
		GameRenderer.drawPanel(g, 5, 30, 110, 86);

		int y=57;
		int x=60;
		String[] levelItems=GameData.difficultyNames;
		int numItems=levelItems.length;
		for (int j=0; j<numItems; j++) {
			String s=levelItems[j];
			GameRenderer.drawText(g, s, x-(s.length()*8/2), y+j*10);
			if (levelIndex==j) {
				GameRenderer.drawSelector(g, 13, 97, y+j*10-2);
			}
		}
	}

	/**
	 * Sets up the menu start point. With a running game and an existing save store, Continue
	 * (index 0) is shown and selected; otherwise scrollOffset 1 hides Continue and New is selected
	 * on the first visible row.
	 */
	private final void checkSaveGame() {
		if (BoardGame.instance.isRunning()) {
			try {
				// Passing false means a missing store throws RecordStoreException instead of being
				// created, which falls into the no-save branch.
				RecordStore recordStore=RecordStore.openRecordStore("logjam_savegame", false);
				hasSave=true;
				scrollOffset=0;
				menuIndex=cursorRow=0;
				recordStore.closeRecordStore();
			}
			catch (RecordStoreException recordStoreException) {
				hasSave=false;
				scrollOffset=1;
				menuIndex=1;
				cursorRow=0;
			}
		} else {
			hasSave=false;
			scrollOffset=1;
			menuIndex=1;
			cursorRow=0;
		}
	}

	/**
	 * Soft keys are routed by screenState first, so a Back arriving on the menu, splash or picker
	 * never reaches the Back branch below, which serves states 2, 3, 4 and 6.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (screenState==0) {
			if (command==menuCommand) {
				screenState=1;
				removeCommand(menuCommand);
				addCommand(selectCommand);
			}
		} else if (screenState==5) {
			if (command==selectCommand) {
				removeCommand(backCommand);
				removeCommand(selectCommand);
				// Pausing stops the menu thread from repainting while the midlet switches to the
				// game.
				paused=true;
				midlet.setDifficulty(levelIndex);
			} else if (command==backCommand) {
				screenState=1;
				removeCommand(backCommand);
			}
		} else if (screenState==1) {
			if (command==selectCommand) {
				switch (menuIndex) {
					case 0: // Continue
						paused=true;
						removeCommand(selectCommand);
						midlet.restartGame();
						break;

					case 1: // New
						addCommand(backCommand);
						screenState=5;
						repaint();
						serviceRepaints();
						break;

					case 2: // Scores
						screenState=4;
						optionIndex=0;
						removeCommand(selectCommand);
						addCommand(defaultCommand);
						addCommand(backCommand);
						repaint();
						serviceRepaints();
						break;

					case 3: // Help
						// The Help form is built lazily and set to null again on Back, so each
						// visit builds a fresh one.
						screenState=6;
						paused=true;
						if (helpForm==null) {
							helpForm=new Form("Help");
							helpForm.append("Keys:\n\nMove Log Down - 8\nMove Log Up - 2\nMove Log Left - 4\nMove Log Right - 6\n\nInstructions:\nHelp Billy Bob clear the waterfall of logs.  Use the manipulator to move logs from one pile to the other.  Match four logs of the same color in a row to have them removed from the water.  These logs can be matched horizontally, vertically, and diagonally.  Don't let the piles stack too high or the game will end!\n\nHelp:\nFor additional help please contact: support@publisher.example .");
							helpForm.addCommand(defaultCommand);
							helpForm.addCommand(backCommand);
							helpForm.setCommandListener(this);
						}
						Display.getDisplay(midlet).setCurrent(helpForm);
						break;

					case 4: // About
						screenState=2;
						paused=true;
						Display.getDisplay(midlet).setCurrent(aboutForm);
						break;

					case 5: // Exit
						// Clearing running lets run() leave its loop before the midlet quits.
						running=false;
						midlet.quitApp();
						break;
				}
			}
		} else if (command==backCommand) {
			// Leaving a Form needs the canvas shown again and the paused thread woken; leaving the
			// score screen only swaps commands back.
			if (displayable==helpForm||displayable==aboutForm) {
				helpForm=null;
				Display.getDisplay(midlet).setCurrent(this);
				resume();
			} else {
				removeCommand(backCommand);
				removeCommand(defaultCommand);
				addCommand(selectCommand);
			}
			screenState=1;
		} else if (screenState==3&&command==exitCommand) {
			running=false;
			midlet.quitApp();
		}
	}

	/**
	 * Sets state 1 and adds Select because every screen that pauses the thread comes back here
	 * through the main menu.
	 */
	public final void resume() {
		paused=false;
		screenState=1;
		addCommand(selectCommand);
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Keeps the raw codes for 2 and 8 so keyPressed can match them next to Canvas.UP and DOWN;
	 * their values differ from those game actions, so the case labels do not collide.
	 */
	public final int getGameAction(int keyCode) {
		switch (keyCode) {
			case KEY_NUM8:
			case KEY_NUM2:
				return keyCode;
		}
		return super.getGameAction(keyCode);
	}

	public final void keyPressed(int keyCode) {
		int action=getGameAction(keyCode);
		if (screenState==5) {
			switch (action) {
				case Canvas.UP:
				case KEY_NUM2:
					if (levelIndex>0) {
						levelIndex--;
					}
					repaint();
					serviceRepaints();
					break;
				case Canvas.DOWN:
				case KEY_NUM8:
					// Limits levelIndex to 0..2, the rows drawn by drawLevelSelect.
					if (levelIndex<2) {
						levelIndex++;
					}
					repaint();
					serviceRepaints();
					break;
			}
		} else if (screenState==4) {
			switch (action) {
				case Canvas.UP:
				case KEY_NUM2:
					if (optionIndex>0) {
						optionIndex--;
					}
					repaint();
					serviceRepaints();
					break;
				case Canvas.DOWN:
				case KEY_NUM8:
					// optionIndex stays within 0..3 and is passed to drawHiscores.
					if (optionIndex<3) {
						optionIndex++;
					}
					repaint();
					serviceRepaints();
					break;
			}
		} else if (screenState==1) {
			switch (action) {
				case Canvas.UP:
				case KEY_NUM2:
					// The upper limit depends on hasSave so Continue cannot be selected without a
					// save; the cursor moves up a row or the list scrolls when already on the top
					// row.
					if (hasSave&&menuIndex>0||!hasSave&&menuIndex>1) {
						menuIndex--;
						if (cursorRow>0) {
							cursorRow--;
						} else {
							scrollOffset--;
						}
					}
					repaint();
					serviceRepaints();
					break;

				case Canvas.DOWN:
				case KEY_NUM8:
					// Index 5 is the last entry; past visible row 5 the list scrolls, which keeps
					// menuIndex equal to scrollOffset plus cursorRow.
					if (menuIndex<5) {
						menuIndex++;
						if (cursorRow<5) {
							cursorRow++;
						} else {
							scrollOffset++;
						}
					}
					repaint();
					serviceRepaints();
					break;
			}
		}
	}
}

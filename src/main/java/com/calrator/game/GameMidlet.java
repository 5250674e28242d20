/*
 * Runs the application's lifecycle and all soft key commands around the game canvas. On the first
 * start a stored settings flag decides whether to build the display, commands, canvas and high
 * score form at once, or to show an agreement screen first. commandAction dispatches on the
 * displayable and the command, and swaps the canvas commands to match its state: PAUSE while
 * playing, SELECT on the pause menu, and SELECT on the confirmation. The paused field records a
 * pause made by the user, and wasPausedBySystem records one made by pauseApp, so returning from
 * the system resumes play only when the user had not paused it.
 */
package com.calrator.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BoardGame;
import unnamed.EulaScreen;
import unnamed.MenuCanvas;
import unnamed.Settings;

public class GameMidlet
    extends  MIDlet 
    implements  CommandListener        
{   
    
    public Display display;    
    public GameCanvas gameCanvas;
    public Command pauseCommand;        
    public Command menuCommand;        
    public Command replayCommand; 
    public Command confirmCommand;        
    public Command blankCommand;        
    public Command doneCommand;        
    public Command startCommand;  
    public Command resumeCommand;  
    public Command helpDoneCommand;  
    public Form hiscoreForm;
    /**
     * True while the user has paused from the menu or is in the quit confirmation; startAppEULA
     * checks it before resuming after a system pause.
     */
    public boolean paused;
    public boolean wasPausedBySystem;
    public MenuCanvas menuScreen;
    
    /**
     * Read by the canvas when painting to pick a white or black fill.
     */
    public static boolean colorDisplay;

    
    /**
     * Pauses only when the game canvas is showing, opening the pause menu without the
     * confirmation, and records that the system caused the pause.
     */
    public void pauseApp()
    {
        if(display != null && display.getCurrent() != null && 
            display.getCurrent() == gameCanvas && gameCanvas != null)
        {
            gameCanvas.setPaused(false);
            wasPausedBySystem = true;
        }
    }
    
    /**
     * When the canvas is showing, play resumes only after a system pause that was not preceded by
     * a user pause. If display is still null, neither branch runs.
     */
    public void startAppEULA()
    {
        if(display != null && display.getCurrent() != null && 
            display.getCurrent() == gameCanvas && gameCanvas != null)
        {
            if(wasPausedBySystem)
            {
                wasPausedBySystem = false;
                if(!paused)
                    resumeGame(true);
            }            
        }     
        else if(menuScreen == null && display != null) // First load
        {
            // No menu screen exists yet, so it is created and starts loading. display is set only
            // once the agreement is accepted, so a resume on the agreement form waits for YES.
            menuScreen = new MenuCanvas(this);
            display.setCurrent(menuScreen);  
            menuScreen.startLoading();
        }
    }

    /**
     * The game loop is told to stop and the canvas reference is dropped.
     */
    public void destroyApp(boolean unconditional) 
        throws MIDletStateChangeException
    {
        // The game canvas exists only once the agreement has been accepted.
        if(gameCanvas != null)
            gameCanvas.stop();
        gameCanvas = null;
    }

    /**
     * Commands are told apart by object identity rather than label, since several share a label
     * such as DONE or SELECT.
     */
    public void commandAction(Command command, Displayable displayable) 
    {   
        if(displayable == gameCanvas)
        {
            if (command == pauseCommand) 
            {
                pauseGame();
            }
            else if (command == resumeCommand)
            {                
                // The pause menu's SELECT acts on the canvas's highlighted entry: 0 resumes, 1
                // opens help, 2 asks for confirmation to quit the round.
                switch(gameCanvas.getSelectedIndex())
                {         
                    case 0:
                        paused = false;
                        gameCanvas.removeCommand(resumeCommand);
                        gameCanvas.addCommand(pauseCommand);       		
                    	// resumeGame adds pauseCommand again; adding a command already on a screen
                    	// has no effect in MIDP.
                    	resumeGame(true);  
                        break;
                    
                    case 1:
                        // The help form is built again on each selection; its DONE returns to the
                        // canvas, which is still paused and so shows the menu again.
                        StringBuffer help = new StringBuffer();
                        help.append("Keys:\n\n")
                            .append("Move Log Down - ")
                            .append("8").append("\n")
                            .append("Move Log Up - ")
                            .append("2").append("\n")
                            .append("Move Log Left - ")
                            .append("4").append("\n")
                            .append("Move Log Right - ")
                            .append("6").append("\n")
                            .append("\n")
                            .append("Instructions:\n")
                            .append("Help Billy Bob clear the waterfall of logs.  Use the manipulator to move logs from one pile to the other.") 
                            .append("  Match four logs of the same color in a row to have them removed from the water.  These logs can be matched") 
                            .append(" horizontally, vertically, and diagonally.  Don't let the piles stack too high or the game will end!")
                            .append("\n\n")
                            .append("Help:\n")
                            .append("For additional help please contact: support@studio.example .");
                        Form helpForm = new Form("Help");               
                        helpForm.append(help.toString());
                        helpForm.addCommand(helpDoneCommand);
                        helpForm.setCommandListener(this);
                        display.setCurrent(helpForm);
                        break;
                        
                    case 2:    
                        // The canvas enters its yes/no choice with the No side highlighted, and
                        // SELECT becomes confirmCommand.
                        paused = true;
                        gameCanvas.removeCommand(resumeCommand);
                        gameCanvas.addCommand(confirmCommand);        
                        gameCanvas.setPaused(true); 
                        break;
                }
            }
            else if (command == menuCommand) 
            {
                showMenu();                	
            }
            else if (command == replayCommand)
            {
                resumeGame(false);
            }
            else if(command == confirmCommand) 
            {
                // Down on the confirmation sets choiceSelected, ending the round and returning to
                // the menu; otherwise the pause menu comes back.
                if(gameCanvas.choiceSelected)
                    endRound();                             
                else                     
                    beginPlaying();
            }
            else if(command == startCommand) 
            {
                // After the start command the canvas shows MENU and REPLAY, and the engine ends
                // the game.
                gameCanvas.removeCommand(startCommand);
                gameCanvas.addCommand(menuCommand);    
                gameCanvas.addCommand(replayCommand);                  
                BoardGame.instance.endGame();
            }
        }
        else if(displayable == hiscoreForm)
        {
            if(command == doneCommand)
            {
                // Save
                String name = ((TextField)hiscoreForm.get(0)).getString();
                // The name comes from the form's only item, a text field limited to 3 characters.
                BoardGame.instance.saveHighScore(name);
                display.setCurrent(gameCanvas);
            }
        }
        else
        {   
            // Only the help form's DONE is handled here.
            if(command == helpDoneCommand)
            {   
                display.setCurrent(gameCanvas);
            }
        }
    }

    /**
     * Opens the pause menu without the confirmation and swaps PAUSE for the menu's SELECT.
     */
    public void pauseGame()
    {
        paused = true;
        gameCanvas.setPaused(false);
        gameCanvas.removeCommand(pauseCommand);
        gameCanvas.addCommand(resumeCommand);
    }
    
    /**
     * QUIT is created with exit priority 12 but kept only in a local variable; each of the others
     * is kept in a field for the commandAction comparisons.
     */
    public void createCommands()
    {
        pauseCommand = new Command("PAUSE", Command.SCREEN, 1);
        resumeCommand = new Command("RESUME", Command.SCREEN, 1);
        menuCommand = new Command("MENU", Command.SCREEN, 1);
        Command quitCommand = new Command("QUIT", Command.EXIT, 12);        
        replayCommand = new Command("REPLAY", Command.SCREEN, 1);
        confirmCommand = new Command("SELECT", Command.SCREEN, 1);
        resumeCommand = new Command("SELECT", Command.SCREEN, 1);
        blankCommand = new Command("", Command.SCREEN, 1);
        doneCommand = new Command("DONE", Command.SCREEN, 1);
        helpDoneCommand = new Command("DONE", Command.SCREEN, 1);
        startCommand = new Command("DONE", Command.SCREEN, 1);
    }
    
    /**
     * Gives the canvas the end-of-game commands MENU and REPLAY.
     */
    public void addGameCommands()
    {
        gameCanvas.addCommand(menuCommand);
        gameCanvas.addCommand(replayCommand);    	
    }
    
    public void removePauseCommand()
    {
        gameCanvas.removeCommand(pauseCommand);    	
    }
    
    public void showStartCommand()
    {
        gameCanvas.removeCommand(pauseCommand);
        gameCanvas.addCommand(startCommand);    	        
    }
    
    /**
     * The canvas must be created after createCommands, because the command methods here add and
     * remove those fields on it.
     */
    public void createGameCanvas()
    {
        gameCanvas = new GameCanvas(this);
        gameCanvas.setCommandListener(this);
    }
    
    /**
     * Marks the menu for re-initialisation, clears MENU and REPLAY from both screens before and
     * after switching to the menu, then resumes the menu.
     */
    public void showMenu()
    {
        menuScreen.needsInit = true;

        		                        
        menuScreen.removeCommand(replayCommand);
        menuScreen.removeCommand(menuCommand);
        gameCanvas.removeCommand(replayCommand);
        gameCanvas.removeCommand(menuCommand);

        display.setCurrent(menuScreen);
        
        menuScreen.removeCommand(replayCommand);
        menuScreen.removeCommand(menuCommand);
        gameCanvas.removeCommand(replayCommand);
        gameCanvas.removeCommand(menuCommand);
        menuScreen.resume();

    }

    
    /**
     * Empties the name field so each new high score starts blank, then shows the form.
     */
    public void clearNameForm()
    {
        ((TextField)hiscoreForm.get(0)).setString("");
        display.setCurrent(hiscoreForm);
    }
    

    /**
     * Passing false to resumeGame makes the canvas reset the level at the new difficulty.
     */
    public void setDifficulty(byte difficulty)
    {
        BoardGame.instance.setDifficulty(difficulty);
        resumeGame(false);
    }
    
    /**
     * Restores PAUSE as the only game command, shows the canvas and resumes its loop; true keeps
     * the current level, false resets it.
     */
    public void resumeGame(boolean playing)
    {
        gameCanvas.removeCommand(replayCommand);
        gameCanvas.removeCommand(menuCommand);
        gameCanvas.addCommand(pauseCommand);
        display.setCurrent(gameCanvas);
        gameCanvas.resume(playing);
    }
    
    
    /**
     * Like resumeGame, but the canvas reloads the game through restart.
     */
    public void restartGame()
    {
        gameCanvas.removeCommand(replayCommand);
        gameCanvas.removeCommand(menuCommand);
        gameCanvas.addCommand(pauseCommand);
        display.setCurrent(gameCanvas);
        gameCanvas.restart();
    }
    
    /**
     * Cancels the quit confirmation: the canvas stays paused, so clearing inChoice and repainting
     * brings back the pause menu with SELECT.
     */
    public void beginPlaying()
    {
        gameCanvas.removeCommand(confirmCommand);	
        gameCanvas.removeCommand(blankCommand);	
        gameCanvas.addCommand(resumeCommand);
        gameCanvas.inChoice = false;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }
    
    /**
     * Clears the choice state before saving, so the canvas is not left in its confirmation mode
     * once the menu takes over.
     */
    public void endRound()
    {
        gameCanvas.removeCommand(confirmCommand);
        gameCanvas.removeCommand(blankCommand);	        
        gameCanvas.inChoice = false;
        // The pause ends with the round, so a later system pause resumes the next game.
        paused = false;
        
        // Save game information.
        BoardGame.instance.saveGame();  

        showMenu();    
    }

    /**
     * Quits the application.
     */
    public void quitApp() 
    {
        try 
        {
            destroyApp(true); 
            notifyDestroyed();
        } 
        catch (MIDletStateChangeException ex) {}
    }

    /**
     * Runs once the agreement is accepted. It must run before startAppEULA, whose first-load
     * branch needs display to be set.
     */
    public void originalConstructorEULA() 
    {               
        try                         
        {
            String softKeyHeight = getAppProperty("softkey_height");
            if(softKeyHeight != null)
            {
                try
                {
                    // A non-numeric value is ignored and the height stays 0; the cast to byte
                    // wraps values above 127.
                    softkeyHeight = (byte)Integer.parseInt(softKeyHeight);
                }
                catch(Exception exception) {}
            }
            
            display = Display.getDisplay(this);
            colorDisplay = display.isColor();
            
            createCommands();
            createGameCanvas();
            
            hiscoreForm = new Form("New Hiscore");        
            // The single text field at index 0 is what commandAction and clearNameForm read and
            // clear.
            hiscoreForm.append(new TextField("Name (3 char max)", "", 3, TextField.ANY));
            hiscoreForm.setCommandListener(this);
            hiscoreForm.addCommand(doneCommand);     
            
            System.gc();   
        }
        catch(Exception ex)
        {
            System.out.println(ex.toString());
            ex.printStackTrace();
        }
    }
    

    /**
     * Guards the one-time setup, since startApp is called again each time the application returns
     * from a pause.
     */
    public boolean initialized = false;
    /**
     * On the first call the stored settings flag decides between setting up the game at once and
     * showing the agreement screen; later calls only resume through startAppEULA.
     */
    public void startApp()  
        throws MIDletStateChangeException
    {
        if(!initialized)
        {
            initialized = true;

            Settings settings = new Settings("License Agreement");
            //Check whether eula was accepted
            if (settings.soundOn)
            {
                //Take user to the next screen if the eula was previously accepted
                System.out.println("Eula was accepted");
                originalConstructorEULA();
                startAppEULA();        	
            }
            else
            {
                System.out.println("Eula not accepted yet");
                //Show eula screen when application is started for the first time
                EulaScreen screen = new EulaScreen(this, this, settings);
                screen.showAgreement("Prior to commencing this application, please confirm that you have read, and accepted, the terms of the end-user license agreement located at www.studio.example");

            }            
        }
        else
        {
            startAppEULA();
        }
    }

    /**
     * Subtracted by GameCanvas when centring the board vertically; stays 0 unless the
     * softkey_height property parses.
     */
    public static byte softkeyHeight = 0;
}

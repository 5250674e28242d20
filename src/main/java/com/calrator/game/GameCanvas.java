/*
 * Draws a fixed 120 by 146 board centred on the screen and drives the game engine from its own
 * thread. The run loop updates the engine, repaints while this canvas is on display and keeps each
 * pass to at least 100 ms. The paused and inChoice flags, set by the midlet through setPaused,
 * resume and restart, decide which overlay paint draws and where key presses go: to the
 * three-entry pause menu, to the yes/no confirmation, or to the engine. The loop blocks on this
 * object's monitor while paused, and resume or restart either notify it or start a new thread.
 */
package com.calrator.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BoardGame;
import unnamed.GameRenderer;

public class GameCanvas
    extends  Canvas
    implements  Runnable
{   
    
    /**
     * Owning midlet; the run loop reads its display so it repaints only while this canvas is the
     * current screen.
     */
    public GameMidlet midlet;
    public BoardGame engine;
    /**
     * Loop flag of the game thread; resume and restart set it before starting a thread, and stop
     * clears it so the loop ends after its current pass.
     */
    public boolean running;
    public Thread gameThread;
    /**
     * While true, the run loop waits on this object's monitor and only choice key handling reaches
     * the engine's screens.
     */
    public boolean paused;

    /**
     * When set together with paused, keys toggle choiceSelected instead of moving selectedIndex.
     */
    public boolean inChoice;
    public boolean choiceSelected; 
    
    /**
     * Set by paint and cleared by the run loop, so a pass whose frame has not yet been painted
     * sleeps an extra 50 ms.
     */
    public boolean frameReady;
    
    /**
     * Time of the last throttled pass; starting at 0 means the first pass never waits.
     */
    public long lastFrameTime;
    
    /**
     * Clears the background on the first paint.
     */
    public boolean firstPaint = true;
    
    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;        
        // The board size passed here must match the 120 by 146 used for centring and clipping in
        // paint and clearBackground.
        engine = new BoardGame(this, 120, 146);        
        // Only the exact property value "true" enables inverted keys; a missing property or any
        // other value leaves them off.
        BoardGame.invertedKeys = "true".equals(midlet.getAppProperty("InvertedKeys"));
    }
        
    /**
     * Highlighted pause menu entry, kept within 0 to 2 by keyPressed and reset to 0 by setPaused;
     * GameMidlet maps 0, 1 and 2 to resume, help and quit.
     */
    public byte selectedIndex;    
    public final void paint(Graphics g) 
    {         
        // Clear the background if necessary
        if(needsRedraw)
        {
            needsRedraw = false;
            clearBackground(g);
        }
        // The fill colour follows GameMidlet.colorDisplay: white on a colour display, black
        // otherwise.
        g.setColor(GameMidlet.colorDisplay?0xFFFFFF:0);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        // For a 176-wide screen the offset is (176 - 120) / 2 = 28; on a screen narrower than the
        // board Math.max keeps it at 0.
        int xOffset = Math.max(0, (getWidth() - 
                120) / 2);
        // The soft key height is subtracted after halving, so on a 208-high screen with a height
        // of 10 the offset is (208 - 146) / 2 - 10 = 21; it never goes below 0.
        int yOffset = Math.max(0, (getHeight() - 
                146) / 2 - 
                GameMidlet.softkeyHeight);
        
        g.translate(xOffset, yOffset);
        
        if(firstPaint)
        {
            clearBackground(g);
            
        	firstPaint = false;
        }
        // Marks that a frame has been painted, which lets the next run loop pass skip its 50 ms
        // wait.
        frameReady = true;

        // Drawing is clipped to the board rectangle in translated coordinates, so the engine and
        // overlays cannot paint outside it.
        g.setClip(0, 0,  120, 146);
        engine.render(g);   
        
        // The confirmation takes priority over the saving and pause screens; all overlays are
        // drawn at the same point 57, 73.
        if(inChoice)
        {
            drawChoice(g, 57, 73, choiceSelected);
        }
        else  
        {
            // Handle rendering special screens
            if(engine.isSaving())
            {
                // Saving state
                GameRenderer.drawMenu(g, (byte) 0);
                GameRenderer.drawSaving(g, 57, 73);
            }
            else if(paused)
            {                       
                drawOptions(g);                    
            }
        } 
        // Translate to the original point
        g.translate(-xOffset, -yOffset);
    }    

    private final void drawOptions(Graphics g)
    {                  
        GameRenderer.drawMenu(g, selectedIndex);
    }
    
    private final void drawChoice(Graphics g, int x, int y, boolean choiceSelected)
    {                  
        // Draw the confirmation choice
        GameRenderer.drawConfirm(g, x, y, choiceSelected);
    }

    /**
     * Each pass waits while paused, waits 50 ms if the previous frame was not painted, advances
     * the engine once, repaints synchronously if this canvas is showing and then throttles. Any
     * exception ends the loop and the thread, but running stays true.
     */
    public final void run() 
    {
        try
        {
            while(running) 
            {
                synchronized(this)
                {
                    // The wait is inside synchronized(this) because resume and restart, both
                    // synchronized, clear paused and call notify on the same monitor.
                    while(paused)
                    {                                        
                        wait();         
                    }
                }
                
                if(!frameReady)
                {
                    Thread.sleep(50);
                }else frameReady = false;
               
                // The engine is updated even when this canvas is not on display; only the repaint
                // is skipped.
                engine.update();                                                                                                   
                if(midlet.display.getCurrent() == this) 
                {
                    repaint();
                    serviceRepaints();                    
                } 
                  
                throttleFrame();
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Sleeps in 10 ms steps until 100 ms have passed since the previous pass, capping the loop at
     * about ten passes per second; a pass that took 30 ms waits about 70 ms more.
     */
    private final void throttleFrame()
    {
        try
        {
            // Wait if necessary
            while((System.currentTimeMillis() - lastFrameTime) < 100)
            {
                Thread.sleep(10);
            }
            // The time is taken after the wait, so the next 100 ms budget starts when this pass
            // ends.
            lastFrameTime = System.currentTimeMillis();
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }         	
    }

    /**
     * The argument selects the confirmation overlay, with the No side highlighted first; false
     * only pauses and shows the menu. The engine's timers are paused before the menu is painted.
     */
    public final void setPaused(boolean inChoice)
    {
        if(inChoice)
        {
            choiceSelected = false;
            this.inChoice = inChoice;
        }
        if(engine != null)
        	engine.pauseTimers();
		// Not synchronized: the run loop notices the flag at the start of its next pass and then
		// blocks in wait.
		paused = true;
        selectedIndex = 0;
        repaint();
        serviceRepaints();
        System.gc();
    }
    
    /**
     * Does not notify, so a loop already blocked in wait stays there.
     */
    public final void stop()
    {
        running = false;
    }    
    
    /**
     * With playing false the current level is reset first. If no loop is running a new thread is
     * started; otherwise the waiting loop is woken with notify.
     */
    public final synchronized void resume(boolean playing)
    {
        paused = false;
        inChoice = false;
        if(!playing)
        {
            choiceSelected = false; 
            engine.resetLevel();
        }
        if(engine != null)
        	engine.resumeTimers();
        // A thread is started only when running is false, so at most one loop is started by
        // repeated resumes.
        if(!running)
        {         	
            running = true;            
            gameThread = new Thread(this);
            gameThread.start();        	
        }
        else
        {
            notify();
        }
    }
    
    /**
     * Same as resume, except that the engine reloads the game instead of resetting the level and
     * its timers are not resumed here.
     */
    public final synchronized void restart()
    {
        paused = false;
        inChoice = false;
        choiceSelected = false;
        engine.loadGame();        
        if(!running)
        {         	
            running = true;
            gameThread = new Thread(this);
            gameThread.start();     	
        }
        else  
        {
            notify();        
        }        
    }

    /**
     * Passes the numeric key codes 1-9 through unchanged.
     * @return  the game action associated with the given key code of the device
     */
    public final int getGameAction(int key) 
    {
        // Key codes KEY_NUM1 to KEY_NUM9 are returned as is, so KEY_NUM2 and KEY_NUM8 match the
        // case labels in keyPressed.
        if(key >= KEY_NUM1 && key <= KEY_NUM9)
            return key;
        
        return super.getGameAction(key);
    }
    
    /**
     * Held keys produce no repeated input; only presses and releases are handled.
     */
    public final void keyRepeated(int keyCode)
    {
    }
    
    /**
     * Releases are forwarded to the engine only while the loop runs and the game is not paused;
     * exceptions are printed and dropped.
     */
    public final void keyReleased(int keyCode)
	{
        try 
        {   
            keyCode = getGameAction(keyCode);                
            if(!running) return;  
            if(paused)
                return;
            engine.onKeyReleased(keyCode);
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
	}    
    
    /**
     * Key handling has three modes. In the pause menu, up and down move selectedIndex between 0
     * and 2. In the confirmation, up selects false and down selects true. Otherwise the key goes
     * to the engine. The screen is repainted only when the selection actually changes.
     */
    public final void keyPressed(int keyCode)
	{
        try 
        {   
            keyCode = getGameAction(keyCode);                
            // Are we paused?
            if(paused && !inChoice)
            {                    
                switch(keyCode)
                {                
                    case UP:
                    case KEY_NUM2:
                    {
                        if(selectedIndex > 0)
                        {
                            selectedIndex--;                             
                            repaint();
                            serviceRepaints();
                        }
                    }
                    break;

                    case DOWN:
                    case KEY_NUM8:
                    {
                        if(selectedIndex < 2)
                        {
                            selectedIndex++;            
                            repaint();
                            serviceRepaints();
                        }
                    }
                    break;
                }                                
            }
            else if(inChoice)
            {
                switch(keyCode)
                {                
                    case UP:
                    case KEY_NUM2:
                    {
                        if(choiceSelected)                            
                        {
                            choiceSelected = false;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    break;

                    case DOWN:
                    case KEY_NUM8:
                    {                                                
                        if(!choiceSelected)
                        {
                            choiceSelected = true;
                            repaint();
                            serviceRepaints();
                        }
                    }
                    break;

                }
            }
            else
            {
                // Reached only when inChoice is false, so this drops keys while the game is paused
                // or before any loop has started.
                if(paused || !running) return;
                                
                engine.onKeyPressed(keyCode);
            }
        }
        catch(Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
		
	}
    
    public final byte getSelectedIndex()
    {
        return selectedIndex;
    }


    /**
     * Set by requestRedraw and cleared by the next paint, which then fills the board area white
     * before the translation is applied.
     */
    public boolean needsRedraw;
    
    /**
     * The repaint is serviced at once, so the clear takes effect before this method returns.
     */
    public final void requestRedraw()
    {
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Fills the board rectangle with white in the current coordinate system and restores the
     * caller's clip, so paint's later clip setup is unaffected.
     */
    public final void clearBackground(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Fill the screen area with white
        g.setColor(0xFFFFFF);
        g.setClip(0, 0,  120, 146);
        
        g.fillRect(0,0,120, 146);
        // Restore the original clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}

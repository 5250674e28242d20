/*
 * Shared drawing code for the game: static image fields filled by loadImages, and static helpers
 * that draw backgrounds, sprites, logs, digits, bitmap text, panels and dialogs. Most helpers clip
 * to one cell of a sprite sheet and shift the sheet so that cell lands at the target point, then
 * restore the caller's clip. Instances hold only a position and a layer, which subclasses such as
 * Log move, and which save and load write and read in a fixed order. loadImages must run before
 * any helper that draws an image, since those helpers read the static image fields and
 * backgroundLayers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameRenderer
{
	/**
	 * posX and posY change only through the setters below; layer is only written by save and read
	 * back by load here.
	 */
	public int posX, posY, layer;
	
	//IMAGES
	public static Image splashImage, backgroundImage, waterImage, mistImage, millImage, waterfallImage, riverImage, smokeImage, billyImage, grabberImage, logsImage, alertImage, logBackgroundImage, numbersImage, fontImage, arrowImage, selectorImage;
	
	//IMAGE LOADING
	public static int loadCount;
	
	public static Image[] backgroundLayers;
	
	/**
	 * Shared bobbing state for animateBilly: the frame to draw next, 0 to 2, and whether the frame
	 * count is rising.
	 */
	public static int bobFrame = 0;
	public static boolean bobUp = true;

	//------------------RENDERING UTILITY METHODS------------------
	public final void setPosition(final int x, final int y)
	{
		posX = x;
		posY = y;
	}
	
	public final void setX(final int x)
	{
		posX = x;
	}
	
	public final void setY(final int y)
	{
		posY = y;
	}
	
	public final int getX()
	{
		return posX;
	}
	
	public final int getY()
	{
		return posY;
	}

	public static final void loadImages(MenuCanvas menu)
	{
		//dummy
		drawWrappedText(null, "Move the grabber by pressing LEFT or RIGHT. " +
							  "Remove pieces by pressing DOWN. " +
							  "Add pieces by pressing UP.", 15, 15, 90, 116, 0, false);
		
		// Resets the counter so that progress starts again from 0 on each call. The results for
		// level_text and credits are not stored, but each load still advances loadCount.
		loadCount = 0;
		backgroundImage 	= loadImage(menu, "/bg.png");
		riverImage 			= loadImage(menu, "/river.png");
		waterfallImage 		= loadImage(menu, "/waterfall.png");
		mistImage 			= loadImage(menu, "/mist.png");
		waterImage 			= loadImage(menu, "/water.png");
		millImage 			= loadImage(menu, "/mill.png");
		smokeImage 			= loadImage(menu, "/smoke.png");
		billyImage 			= loadImage(menu, "/billy.png");
		grabberImage 		= loadImage(menu, "/grabber.png");
		logsImage 			= loadImage(menu, "/logs.png");
		alertImage 			= loadImage(menu, "/alert.png");
		logBackgroundImage 	= loadImage(menu, "/log_bg.png");
		loadImage(menu, "/level_text.png");
		loadImage(menu, "/credits.png");
		numbersImage  		= loadImage(menu, "/numbers.png");
		fontImage  			= loadImage(menu, "/font.png");
		arrowImage  		= loadImage(menu, "/arrow.png");
		selectorImage 		= loadImage(menu, "/selector.png");
		
		// Layer order is draw order, and the index also selects the matching
		// GameData.layerFrameCounts and GameData.frames entries.
		backgroundLayers = new Image[6];
		backgroundLayers[0] = riverImage;
		backgroundLayers[1] = waterfallImage;
		backgroundLayers[2] = mistImage;
		backgroundLayers[3] = waterImage;
		backgroundLayers[4] = millImage;
		backgroundLayers[5] = smokeImage;
	}

	public static final Image loadImage(MenuCanvas menu, final String path)
	{
		Image loadedImage = null;
		
		try
		{
			loadedImage = Image.createImage(path);
			// loadImages loads 18 images, so after the first one progress is 100 / 18 = 5. A failed
			// load is swallowed, returns null and leaves the count unchanged.
			menu.loadProgress = (++loadCount * 100) / 18;
		}
		catch(Exception e)
		{			
		}
		
		return loadedImage;
	}

	//------------------BILLY ANIMATION METHODS------------------
	public static final boolean animateBilly(final Graphics g)
	{
		// The current frame is drawn before the step, so the frames run 0, 1, 2, 1, 0, and so on.
		// Starting at 0 with bobUp true, the fourth call steps back to 0.
		drawSprite(g, billyImage, GameData.frameBounds, bobFrame);
	
		//advance the bobbing frame back and forth between 0 and 2
		if(bobUp)
			bobFrame++;
		else
			bobFrame--;
		
		if(bobFrame == 2)
			bobUp = false;
		else
		if(bobFrame == 0)
			bobUp = true;
		
		// Returns true on the call that brings the bob back to frame 0, which is once every four
		// calls after the first cycle.
		return (bobFrame == 0);
	}

	//------------------BACKGROUND RENDERING METHODS------------------
	public static final void drawSplash(final Graphics g)
	{
		g.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
	
	public static final void drawBackground(final Graphics g, final int animationCount)
	{
		g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		//draw background image layers
		for(int i = 0, fr; i < backgroundLayers.length; i++)
		{
			// Each layer cycles on its own period. A zero entry in GameData.layerFrameCounts would
			// throw ArithmeticException.
			fr = animationCount % GameData.layerFrameCounts[i];
			// With layerFrameCounts[i] of 4 and animationCount 10, frame 2 is drawn, and
			// drawSprite shifts the layer image left by two frame widths.
			drawSprite(g, backgroundLayers[i], GameData.frames[i], fr);
		}
	}
	
	public static final void drawNumber(final Graphics g, final int num, final int rightX, final int y, int space)
	{
		// Always uses ghost offset index 0.
		drawDigits(g, num, rightX, y, space, 0);
	}
	
	/**
	 * Draws num from its last digit leftwards, starting at rightX. Each digit is a 5 by 7 cell of
	 * numbersImage, with digit d at 5 * d pixels into the sheet.
	 */
	private static final void drawDigits(final Graphics g, int num, final int rightX, final int y, int space, final int ghostOffsetIndex)
	{
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		boolean first = true;
	
		//set props
		int x = rightX, clipWidth = 5, clipHeight = 7;
		// Extra horizontal shift into the numbers sheet, taken from GameData.offsets.
		short ghost = GameData.offsets[ghostOffsetIndex];
		
		// The first flag makes num 0 still draw a single 0 digit.
		while(num > 0 || first)
		{
			first = false;			
			g.setClip(x, y, clipWidth, clipHeight);
			// For a 7 digit, the sheet is drawn 35 pixels (plus ghost) left of x, so its eighth
			// cell falls inside the clip.
			g.drawImage(numbersImage, x - clipWidth * (num % 10) - ghost, y, Graphics.LEFT | Graphics.TOP);
			// With space 1, digits sit 6 pixels apart, so 120 draws 0 at rightX, 2 at rightX - 6
			// and 1 at rightX - 12.
			x -= space + clipWidth;
			num /= 10;
		}

		//reset
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	//------------------GAME ENGINE RENDERING METHODS------------------
	public static final void drawLog(final Graphics g, int ID, final int pos, final int x, final int y)
	{		
		//cache
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		//clip
		g.setClip(x, y, GameData.logSizes[pos][0], GameData.logSizes[pos][1]);
		
		// Some IDs use a different column of the log sheet: 1 to 4, 4 to 5, 5 to 2. Each break
		// stops the mapping from chaining. logSizes[pos] holds the cell width, the cell height and
		// the vertical offset into the sheet.
		switch(ID)
		{
			case 1:
				ID = 4;
				break;
				
			case 4:
				ID = 5;
				break;
				
			case 5:
				ID = 2;
				break;
		}
		
		//render
		g.drawImage(logsImage, x - GameData.logSizes[pos][0] * ID, y - GameData.logSizes[pos][2], Graphics.LEFT | Graphics.TOP);

		//reset
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static final void drawGrabber(final Graphics g, final int x, final int y)
	{		
		// Anchored at its bottom-left corner, so y is the grabber's bottom edge.
		g.drawImage(grabberImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
	}

	public static final void drawLogStrip(final Graphics g, final int x, final int y)
	{
		// Draws one frame of logsImage described by GameData.tileRect, relative to x and y.
		drawSpriteFrame(g, logsImage, x, y, new short[][] { GameData.tileRect }, 1);
	}
	
	public static final void drawAlertIcon(final Graphics g, final int column, final int animationCount)
	{
		// Blinks: drawn only while animationCount % 10 is 0 to 4, half of every ten counts.
		if(animationCount % 10 >= 5)
			return;
		
		//get position
		final int x = GameData.alertX + (column * GameData.cellWidth);
		
		// Only the column moves the icon; the row is fixed at y 35.
		g.drawImage(alertImage, x, 35, Graphics.LEFT | Graphics.TOP);
	}

	public static final void drawProgressBar(final Graphics g, final int numLogs, int reqNumLogs)
	{
		// remaining is taken from the original value, so a reqNumLogs of 0 gives remaining 0 or
		// less and an empty bar after the clamp below.
		int remaining = reqNumLogs - numLogs;
		
		if(reqNumLogs == 0)
			reqNumLogs = 10;

		if(remaining > reqNumLogs)
			remaining = reqNumLogs;
		
		//Show remaining logs
		g.setColor(0x6577BA);
		// With reqNumLogs 20 and numLogs 5, remaining is 15 and the bar is 15 * 35 / 20 = 26
		// pixels; it shrinks to 0 as numLogs reaches the target.
		final int barWidth = Math.max(0, Math.min(35, (remaining * 35) / reqNumLogs));
		
		//Draw bar fill
		g.fillRect(42, 138, barWidth, 6);
		
		//Outline
		g.setColor(0xA0AED9);
		// The outline sits inside the fill, 2 pixels narrower, and its width is clamped so an
		// empty bar gives no negative size.
		g.drawRect(42, 138, Math.max(0, barWidth - 2), 4);

		//Shadow
		g.setColor(0x485585);
		g.drawLine(42, 138, 42, 143);
		g.drawLine(42, 143, 42 + barWidth - 1, 143);
	}
	
	public static final void drawCombo(final Graphics g, final int combo, final int centerX, final int y)
	{
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		final int comboHack = 1;
		
		//render text: size = (5 x 7) [+ 1 connector] + space
		final int x = centerX - 5 - comboHack, glyphY = y - 4;
		// The unshifted sheet shows the first 5 by 7 cell of numbersImage, just left of centerX.
		g.setClip(x, glyphY, 5, 7);
		g.drawImage(numbersImage, x, glyphY, Graphics.LEFT | Graphics.TOP);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		
		// The combo text row is fixed at y 120; centerX and y place only the glyph above.
		drawCenteredText(g, "Combo: "+combo, 120);
	}
	
	//------------------MENU AND DIALOG RENDERING METHODS------------------
	public static final void drawStagesDialog(final Graphics g, final int width, final int height, final int level, final int numStages)
	{
		int spacing = 15, y = 64;
		
		//panel
		drawLevelDialog(g, 0, 39, level);
		
		int shownStages = numStages;
		
		// The count shown is capped at 5, even when numStages is larger.
		if(shownStages > 5)
			shownStages = 5;
		
		//text
		drawCenteredText(g, shownStages + " Stages", y);
	}
	
	public static final void drawLevelPassed(final Graphics g, final int width, final int height, int level)
	{
		//panel
		drawPanel(g, 0, 31, 120, 48);
		
		//text
		drawCenteredText(g, "level "+level, 46);
		drawCenteredText(g, "passed!", 56);
	}
	
	private static final void drawLevelDialog(final Graphics g, final int width, final int height, int level)
	{
		//panel
		drawPanel(g, 0, 39, 120, 48);
		
		//text
		g.setColor(0x4D3620);
		drawCenteredText(g, "level "+level, 54);
	}
	
	private static final void drawMessageBox(final Graphics g, final String message)
	{
		//panel
		drawPanel(g, 0, 39, 120, 48);
		
		//text
		drawCenteredText(g, message, 54);
	}
	
	public static final void drawStagePassed(final Graphics g, final int width, int stage)
	{
		//panel
		drawPanel(g, 0, 31, 120, 48);
		
		//text
		drawCenteredText(g, "stage "+stage, 46);
		drawCenteredText(g, "passed!", 56);
	}
	
	public static final void drawGameOver(final Graphics g, final int width, final int height)
	{
		//panel
		drawMessageBox(g, "Game Over");
	}
	
	public static final void drawLogjam(final Graphics g, final int width, final int height)
	{
		//panel
		drawMessageBox(g, "Logjam!");
	}
	
	public static final void drawMenu(final Graphics g, byte selection)
	{
		//dimensions
		int width = 120;
		int height = 71;
		
		//center
		int x = width / 2, y = 50, m = 2;
		
		//panel
		drawPanel(g, 0, y - 20, width, height);
		
		for(int i = 0; i < 3; i++)
		{
			//text
			String s = GameData.pauseMenuItems[i];
			// Centres on x 60 at 8 pixels per character: a 6-character item starts at 60 - 24 =
			// 36.
			int textX = x - (s.length() * 8 / 2);
			// Rows sit 10 pixels apart (8 for the glyph, 2 margin), at y 50, 60 and 70.
			y = 50 + (i * (8 + m));
			drawText(g, s, textX,  y);

			//selector 
			if(selection == i)
				drawSelector(g, 18, 94, y - 2);
		}
	}

	/**
	 * Leaves the clip set to the piece it drew; callers must restore the clip afterwards, as
	 * drawPanel does.
	 */
	private static final void drawLogBackground(final Graphics g, final int x, final int y, short[] bounds)
	{
		g.setClip(x, y, bounds[2], bounds[3]);		
		g.drawImage(logBackgroundImage, x - bounds[0], y - bounds[1],  Graphics.LEFT | Graphics.TOP);		
	}
	
	/**
	 * Fills the panel, draws the bottom edge pieces, tiles the side edges, then the left top and
	 * bottom corners over them. The panel always spans 120 pixels from x 0.
	 */
	public static final void drawPanel(final Graphics g, final int x, final int y, final int width, final int height)
	{		
		int panelWidth = 120;
		int leftX = 0;
		
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		//bg
		g.setColor(0xFFCC66);
		g.setClip(leftX, y, panelWidth, height);
		g.fillRect(leftX, y, panelWidth, height);

		//border
		final short cornerHeight = GameData.wallRects[0][3];
		final short edgeHeight = GameData.wallRects[2][3];
		
		int edgeY = y + cornerHeight;
		// The right edge starts wallRects[3][2] pixels before the panel's right side.
		int rightX = leftX + panelWidth - GameData.wallRects[3][2];
		
		drawLogBackground(g, leftX, y + height - GameData.wallRects[2][3], GameData.wallRects[2]);
		drawLogBackground(g, rightX, y + height - GameData.wallRects[3][3], GameData.wallRects[2]);
		
		// Edge tiles are added only while a whole tile fits, so any gap left above the bottom is
		// covered by the bottom pieces drawn earlier.
		while(edgeY + edgeHeight <= y + height)
		{
			drawLogBackground(g, leftX, edgeY, GameData.wallRects[2]);
			drawLogBackground(g, rightX, edgeY, GameData.wallRects[2]);
			edgeY += edgeHeight;
		}
		
		// Corners are drawn last so they cover the ends of the edge tiles.
		drawLogBackground(g, leftX, y, GameData.wallRects[0]);
		drawLogBackground(g, leftX, y + height - GameData.wallRects[1][3], GameData.wallRects[1]);

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static final void drawSaving(final Graphics g, final int width, final int height)
	{
		//panel
		drawMessageBox(g, "Saving...");
	}

	public static final void drawConfirm(final Graphics g, final int width, final int height, final boolean quitConfirmed)
	{
		//dimensions
		int m = 2;
		int menW = 120;
		int menH = 71;
		String[] menStr = { "no", "yes" };
		
		//center
		int x = menW / 2, y = 50;
		
		//panel
		drawPanel(g, 0, y - 20, menW, menH);
		
		//get selection
		int selection = quitConfirmed ? 1 : 0;
		
		//header
		drawCenteredText(g, "Confirm", y);
		
		//items
		y += 16;
		for(int i = 0; i < menStr.length; i++)
		{			
			//text
			String s = menStr[i];
			// y keeps its previous value, so "no" lands at y 66 and "yes" at 66 + 10 = 76.
			y = y + (i * (8 + m));
			drawCenteredText(g, s, y);

			//selector 
			if(selection == i)
				drawSelector(g, 30, 82, y - 2);
		}
	}

	/**
	 * Lists 7 entries from indexToDraw, so the hiscore arrays need at least indexToDraw + 7
	 * elements. Ranks are shown 1-based and the last column reads level.stage. The down arrow
	 * shows while indexToDraw is below 3, so a start of 3 ends at index 9.
	 */
	public static final void drawHiscores(final Graphics g, final int indexToDraw, HiScores hiScores)
	{
		int y = 0;
		
		drawPanel(g, 0, y, 120, 146);
		y += 20;
		
		Font font = GameData.plainFont;
		g.setColor(0x000000);
		g.setFont(font);
		
		g.drawString("HISCORES", 60, y, Graphics.HCENTER | Graphics.BASELINE);
		
		// Leaves one blank line between the title and the first entry.
		y += font.getHeight() + font.getHeight();

		int numberX = 23;
		int nameX = 26;
		int scoreX = 83;
		int levelX = 108;
	
		for(int i = indexToDraw; i < indexToDraw + 7; i++)
		{
			String name = hiScores.names[i];
			int score = hiScores.scores[i];
			byte level = hiScores.levels[i];
			byte stage = hiScores.stages[i];
			
			//number
			g.drawString((i + 1) +".", numberX, y, Graphics.RIGHT | Graphics.BASELINE);

			//name
			g.drawString(name, nameX, y, Graphics.LEFT | Graphics.BASELINE);

			//score
			g.drawString(score +"", scoreX, y, Graphics.RIGHT | Graphics.BASELINE);
			
			//level
			g.drawString(level +"."+ stage, levelX, y, Graphics.RIGHT | Graphics.BASELINE);
			y += font.getHeight();
		}
		
		//up arrow
		if(indexToDraw > 0)
			drawArrow(g, 60, 20 + (font.getHeight() / 2), true, true);

		//down arrow
		if(indexToDraw < 3)
			drawArrow(g, 60, y - (font.getHeight() / 2), false, true);
	}
	
	//------------------MENU/TEXT UTILITY METHODS------------------
	public static final void drawSelector(final Graphics g, final int leftX, final int rightX, final int y)
	{
		//cache
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		//image dimensions
		final int width = selectorImage.getWidth(), height = selectorImage.getHeight();
		
		//left selector
		g.setClip(leftX, y, width, height);		
		// The same selector image is drawn at both x positions, each clipped to its own size.
		g.drawImage(selectorImage, leftX, y, Graphics.LEFT | Graphics.TOP);
		
		//right selector
		g.setClip(rightX, y, width, height);	
		g.drawImage(selectorImage, rightX, y, Graphics.LEFT | Graphics.TOP);
		
	//reset
	g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static final void drawArrow(final Graphics g, final int x, final int y, final boolean up, final boolean drawCenter)
	{
		//cache
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		//dimensions
		final short w = GameData.bounds[0][4], h = GameData.bounds[0][5];

		g.setColor(0x000000);
		
		int arrowX = x;
		// Centring moves the arrow left by half its width, so x becomes its middle.
		if(drawCenter)
			arrowX = x - w / 2;
		
		if(up)
		{
			g.setClip(arrowX, y, w, h);
			g.drawImage(arrowImage, arrowX, y, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			g.setClip(arrowX, y, w, h);
			// The down arrow uses the sheet shifted up by h, so it shows rows h to 2h of
			// arrowImage inside the clip.
			g.drawImage(arrowImage, arrowX, y - h, Graphics.LEFT | Graphics.TOP);
		}
		
		//reset
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Greedy word wrap at 8 pixels per character: words are added to a row while the row fits
	 * width, otherwise the row is closed and the word starts a new one. Returns the number of
	 * rows. Drawing happens only when actual is true.
	 */
	public static final int drawWrappedText(final Graphics g, final String s, final int x, final int y, final int width, final int height, final int max, final boolean actual)
	{
		int numRows = 0, goodPos = 0, numChars = 1, ymargin = 2, rowY = y;
		String subString, temp = "", toDraw = "";
		boolean exit = false;
		
		int strLen = s.length();
		
		for(int i = 0; i < strLen; i++)
		{
			//check for boundary and stop the loop if we've exceeded the specified area
			if(rowY > y + height)
				break;
			
			//we reached a space or end of string
			if(s.charAt(i) == ' ' || i == strLen - 1)
			{
				if(i == strLen - 1)
				{
					subString = s.substring(goodPos, strLen);
					exit = true;
				}
				else
					subString = s.substring(goodPos, i);
				
				// store the new number of the last valid position
				goodPos = i + 1;
				
				// The row's length in characters after adding this word, including one joining
				// space when the row is not empty.
				if(temp.equals(""))
					numChars = subString.length();
				else
					numChars = temp.length() + 1 + subString.length();
				
				//enough room for new string to be added
				if(numChars * 8 <= width)
				{
					if (temp.equals(""))
						temp = subString;
					else
						temp = temp + " " + subString;
				}
				else
				{
					// Closed rows whose index is below max are counted but not drawn, and rowY
					// advances only for drawn rows.
					if (actual && numRows >= max)
					{
						drawText(g, temp, x, rowY);
						rowY +=  ymargin + 8;
					}
						
					temp = subString;
					numRows++;
				}
			}
		}
		
		if(exit && actual)
		{
			// The last row is drawn only if it still starts within the height limit.
			if(rowY > y + height)
			{
			}
			else
				drawText(g, temp, x, rowY);
		}
		
		// The current unfinished row counts as one more, so an empty string returns 1.
		return numRows + 1; // return no of rows
	}
	
	public static final void drawText(final Graphics g, final String s, final int x, final int y)
	{
		drawSmallText(g, s, x, y, 0);
	}
	
	public static final void drawSmallText(final Graphics g, final String s, final int x, final int y, final int cluster)
	{
		//cache
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		char c;
		// Lower-casing maps capitals onto the same glyphs as small letters.
		final String smallString = s.toLowerCase();
		
		int sLen = smallString.length();

		for(int i = 0; i < sLen; i++)
		{
			c = smallString.charAt(i);
			
			// A space draws nothing but still takes its 8-pixel slot, since glyphX is based on i.
			if(c == ' ')
				continue;
			
			//character positioning (8 pixels per character)
			int glyphX = 8 * i + x;
			g.setClip(glyphX, y, 8, 8);
				
			int glyphY = y;
			// A positive cluster draws the glyph from 24 pixels lower in font.png.
			if(cluster > 0) 
				glyphY -= 24;
			
			// Digit d comes from column d of the row at y 16: '3' draws the sheet 24 pixels left
			// of glyphX.
			if(c >= 48 && c <= 57)
			{
				//digits are in the row at y = 16 in font.png
				g.drawImage(fontImage, glyphX - (c - 48) * 8, glyphY - 16, Graphics.LEFT | Graphics.TOP);
			}
			else 
			if(c == 46) //Fullstop
			{
				g.drawImage(fontImage, glyphX - 80, glyphY - 16, Graphics.LEFT | Graphics.TOP);
			}
			else
			if(c == 44) //Comma
			{
				g.drawImage(fontImage, glyphX - 88, glyphY - 16, Graphics.LEFT | Graphics.TOP);
			}
			else
			if(c == 33) //Exclamation Mark
			{
				g.drawImage(fontImage, glyphX - 96, glyphY - 16, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				int cValue = c - 97;
				// Letters run 13 per row from 'a': 'n' gives cValue 13, which is column 0 of the
				// second row, 8 pixels down.
				g.drawImage(fontImage, glyphX - (cValue % 13) * 8, glyphY - (cValue / 13) * 8, Graphics.LEFT | Graphics.TOP);
			}
		}
		
		//reset clip
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static final void drawCenteredText(final Graphics g, final String text, final int y)
	{
		// Centres on a 120-pixel width: "stage 3" is 7 characters, 56 pixels, so it starts at x
		// 32.
		drawText(g, text, (120 - text.length() * 8) / 2, y);
	}
	
	//---------------------------------------SPRITE RENDERING HELPERS---------------------------------------
	public static void drawSprite(final Graphics g, final Image image, short[] rect, final int fr)
	{
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		// rect holds screen x and y, the frame's source x and y in the sheet, then frame width and
		// height.
		final int x = rect[0], y = rect[1], ox = rect[2], oy = rect[3], w = rect[4];
		
		g.setClip(x, y, w, rect[5]);
		// Frames lie side by side in the sheet: frame 2 shifts the image a further 2 * w pixels
		// left.
		g.drawImage(image, x - ox - w * fr, y - oy, Graphics.LEFT | Graphics.TOP);

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static void drawSpriteFrames(final Graphics g, final Image image, final int x, final int y, short[][] rect, final int from, final int numFrames)
	{
		//Cache
		final int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();
		
		for(int i = from; i < from + numFrames; i++)
		{
			// Each rect row holds source x and y, the offset from x and y, then width and height.
			// The image is shifted so the source point lands on the offset point.
			final int xx = rect[i][0], yy = rect[i][1], ox = rect[i][2], oy = rect[i][3];
			
			//CLIP
			g.setClip(x + ox, y + oy, rect[i][4], rect[i][5]);

			//RENDER
			g.drawImage(image, x + ox - xx, y + oy - yy, Graphics.LEFT | Graphics.TOP);
		}
		
		//reset
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	
	public static void drawSpriteFrame(final Graphics g, final Image image, final int x, final int y, short[][] rect, final int numFrames)
	{
		// Draws the first numFrames rects of the array.
		drawSpriteFrames(g, image, x, y, rect, 0, numFrames);
	}
	
	//------------------SAVE-LOAD METHODS------------------
	public void save(DataOutputStream os) throws IOException, Exception
	{
		// Subclasses write their own fields after these three, and load must read them back in the
		// same order.
		os.writeInt(posX);
		os.writeInt(posY);
		os.writeInt(layer);
	}
	
	public void load(DataInputStream is) throws IOException, Exception
	{
		posX = is.readInt();
		posY = is.readInt();
		layer = is.readInt();
	}
}

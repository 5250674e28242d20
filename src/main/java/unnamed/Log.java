/*
 * A falling log piece on the board. A log moves down its lane slot in two phases (a slope from y
 * 10 to 26, then straight down to 35), and states other than 0 and 1 keep it still. canStackOn
 * gives the matching rules by ID, and draw picks a smaller log size during the first phase and
 * flickers the combo ID. save and load add its fields after GameRenderer's position fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Log extends GameRenderer
{
	/**
	 * Static, so all logs in state 5 draw their strip on the same side.
	 */
	public static int direction;
	
	public static final int DIRECTION_LEFT = 0, DIRECTION_RIGHT = 1;
	
	public int ID;
	public boolean removed;	
	public byte state;
	public int weight, speed, slot;
	
	public Log(){}
	
	public Log(int ID, int gameSpeed, int slot)
	{
		this.ID = ID;
		this.speed = gameSpeed;
		this.slot = slot;
	}
	
	public final int getWeight()
	{
		return weight;
	}
	
	public final void setWeight(int weight)
	{
		this.weight = weight;
	}
	
	public final int getSlot()
	{
		return slot;
	}
	
	/**
	 * ID 5 never stacks and ID 6 stacks on any log; other IDs stack only on the same ID or on a 6.
	 * No log stacks on null.
	 */
	public final boolean canStackOn(Log nextUnderneath)
	{		
		if(nextUnderneath == null)
			return false;
				
		switch(getID())
		{
			case 5: //unstackable
				return false;
				
			case 6: //combo
				return true;
				
			default:
				return nextUnderneath.getID() == getID() || nextUnderneath.getID() == 6;
		}
	}
	
	public final void update()
	{				
		switch(state)
		{
			case 0:
				// With speed 4 a log drops 2 pixels per update; at y 12, x has moved 2/16 of the
				// way between the lane's two positions.
				setY(getY() + Math.max(1, speed / 2));
				// Moves x linearly from lanePositions[slot][0] at y 10 to [1] at y 26. At y 18, x
				// is halfway.
				setX(GameData.lanePositions[slot][0] + ((getY() - 10) * (GameData.lanePositions[slot][1] - GameData.lanePositions[slot][0])) / 16);
				
				if(getY() >= 26)
				{
					// Snaps the position to (lanePositions[slot][1], 26), so any overshoot is
					// discarded.
					setState((byte)1);
				}
				break;

			case 1:
				setY(getY() + speed);
				
				// The 35 limit is checked after moving, so y can pass 35 by up to speed - 1.
				if(getY() >= 35)
					setState((byte)2);
				break;

			default:
				break;
		}
	}
	
	public final void draw(final Graphics g)
	{	
		int index = 0;
		
		if(state == 0)
		{
			// During state 0, rows 0 to 5 use log size 2, rows 6 to 10 use size 1, and later rows
			// use size 0.
			int row = getY() - 10;
			if(row <= 10)
			{
				index = row > 5 ? 1 : 2;
			}
		}

		int drawnID = ID;
		if(ID == 6)
			drawnID = BoardGame.randomBelow(5);
		
		drawLog(g, drawnID, index, getX(), getY());
		
		//extra log
		if(ID == 6 && index != 2)
		{
			// Centres the extra log by half the size difference between log sizes 0 and 2.
			int extraX = getX() + (GameData.logSizes[0][0] - GameData.logSizes[2][0])/ 2;
			int extraY = getY() + (GameData.logSizes[0][1] - GameData.logSizes[2][1]) / 2;
			
			// The extra log uses size 2 and another random ID, and is not drawn while the main log
			// already uses size 2.
			drawLog(g, BoardGame.randomBelow(5), 2, extraX, extraY);
		}
		
		if(state == 5)
		{
			// A removed log adds a strip 2 pixels to the left or right, following the shared
			// direction.
			switch(direction)
			{
				case DIRECTION_LEFT: drawLogStrip(g, getX() - 2, getY());break;
				case DIRECTION_RIGHT: drawLogStrip(g, getX() + 2, getY());break;
			}
		}
	}
	
	public final void setState(byte k)
	{
		state = k;
		
		switch(k)
		{
			case 0:
				// Entering states 0 or 1 snaps the log to the start of that phase on its lane.
				super.setPosition(GameData.lanePositions[ slot ][0], 10);
				break;

			case 1:
				super.setPosition(GameData.lanePositions[ slot ][1], 26);
				break;

			default:
				break;
		}
	}

	public final void markRemoved()
	{
		removed = true;
		// State 5 is not moved by update, so a removed log stays where it was.
		setState((byte)5);
	}
	
	//------------------GETTERS------------------
	public final int getID()
	{
		return ID;
	}
	
	public final byte getState()
	{
		return state;
	}
	
	public final boolean isRemoved()
	{
		return removed;
	}

	//------------------LOAD-SAVE METHODS------------------
	public final void save(DataOutputStream os) throws IOException, Exception
    {
		// Log fields follow the three base fields and must be read back in the same order in load.
		super.save(os);
		
		os.writeInt(ID);
		os.writeBoolean(removed);
		os.writeByte(state);
		os.writeInt(weight);
		os.writeInt(speed);
		os.writeInt(slot);
	}
	
	public final void load(DataInputStream is) throws IOException, Exception
	{
		super.load(is);
		
		ID = is.readInt();
		removed = is.readBoolean();
		state = is.readByte();
		weight = is.readInt();
		speed = is.readInt();
		slot = is.readInt();
	}
}

/*
 * Shows the user agreement as a form with YES and NO commands and handles the choice itself as the
 * form's listener. YES sets soundOn in the shared Settings, saves it, and then runs the game's
 * deferred construction and start calls in that order. NO ends the MIDlet.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class EulaScreen implements CommandListener
{
	public MIDlet midlet;
	public Command yesCommand, noCommand;
	public Settings eulaState;
	
	public final GameMidlet gameMidlet;
	
	public EulaScreen(GameMidlet gm, MIDlet p, Settings eulaState)
	{
		gameMidlet = gm;
		midlet = p;
		this.eulaState = eulaState;
		
		yesCommand = new Command("YES", Command.OK, 1);
		noCommand = new Command("NO", Command.EXIT, 1);
	}
	
	public final void showAgreement(String text)
	{
		Form form = new Form("User Agreement");
		form.append(text);
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		form.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if(c == yesCommand)
		{
			// The flag is saved before the game setup calls run, so the stored settings already
			// hold the accepted state when the game starts.
			eulaState.soundOn = true;
			eulaState.save();
			gameMidlet.originalConstructorEULA();
			gameMidlet.startAppEULA();
		}
		else
		if(c == noCommand)
		{
			midlet.notifyDestroyed();
		}
	}
}

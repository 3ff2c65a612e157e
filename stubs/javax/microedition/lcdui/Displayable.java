/*
 * Stand-in for the J2ME-to-Android bridge: a screen that Display can show, backed by an Android
 * view, with the members this app calls.
 */
package javax.microedition.lcdui;

import android.view.View;

import java.util.Vector;

/**
 * The anchor values differ from MIDP, where HCENTER is 1, VCENTER 2 and BOTTOM 32.
 */
public abstract class Displayable {
	Vector commands = new Vector();
	CommandListener listener;

	abstract View getView();

	public void addCommand(Command cmd) {
		if (!commands.contains(cmd))
			commands.addElement(cmd);
	}

	public void removeCommand(Command cmd) {
		commands.removeElement(cmd);
	}

	public void setCommandListener(CommandListener l) {
		listener = l;
	}
}

/*
 * Stand-in for the J2ME-to-Android bridge: one Display per MIDlet, showing its current Displayable
 * as the activity's content; vibrate uses Android's Vibrator.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.os.Vibrator;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class Display {
	private static final Hashtable displays = new Hashtable();

	private final MIDlet midlet;
	private Displayable current;

	private Display(MIDlet m) {
		midlet = m;
	}

	public static synchronized Display getDisplay(MIDlet m) {
		Display d = (Display) displays.get(m);
		if (d == null) {
			d = new Display(m);
			displays.put(m, d);
		}
		return d;
	}

	public Displayable getCurrent() {
		return current;
	}

	public void setCurrent(Displayable d) {
		current = d;
		Activity a = midlet.getActivity();
		a.setContentView(d.getView());
		d.getView().requestFocus();
	}

	/** Bridge glue: the activity came to the front (true) or went to the background (false). */
	public void setShown(boolean shown) {
		if (current instanceof Canvas) {
			if (shown)
				((Canvas) current).showNotify();
			else
				((Canvas) current).hideNotify();
		}
	}

	public boolean vibrate(int duration) {
		Vibrator v = (Vibrator) midlet.getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
		if (v == null)
			return false;
		v.vibrate(duration);
		return true;
	}
}

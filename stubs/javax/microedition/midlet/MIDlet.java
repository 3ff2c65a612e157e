/*
 * Stand-in for the J2ME-to-Android bridge (not the real bridge): the MIDlet base class on an
 * Android activity, with the members this app calls.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import javax.microedition.io.ConnectionNotFoundException;

public abstract class MIDlet {
	/** The running MIDlet, set by the launcher activity before startApp. */
	public static MIDlet DEFAULT_MIDLET;

	private Activity activity;

	/**
	 * These are public and throw nothing here; MIDP makes them protected and lets them throw
	 * MIDletStateChangeException.
	 */
	public abstract void startApp();

	public abstract void pauseApp();

	public abstract void destroyApp(boolean unconditional);

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity a) {
		activity = a;
	}

	/** Hands the URL to Android as an ACTION_VIEW intent (tel: for a call). */
	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			throw new ConnectionNotFoundException(url);
		}
		return false;
	}

	/** The launcher activity's meta-data value of that name, or null. */
	public final String getAppProperty(String key) {
		try {
			Bundle meta = activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
			Object value = meta != null ? meta.get(key) : null;
			return value != null ? value.toString() : null;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public final void notifyDestroyed() {
		activity.finish();
	}
}

/*
 * Stand-in for the J2ME-to-Android bridge: the launcher activity. It creates the MIDlet class that
 * the manifest's "MIDlet-Class" meta-data names, makes it MIDlet.DEFAULT_MIDLET and starts it;
 * Android's pause and resume reach pauseApp/startApp and the canvas's hideNotify/showNotify. The
 * Menu key opens and closes the app's options menu; Back goes to the canvas as a key.
 */
package j2ab.android.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class J2ABMIDletActivity extends Activity {
	/** The user agent that the app sends with its requests. */
	public static String m_sUA;

	private MIDlet midlet;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_sUA = "J2AB/1.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		try {
			midlet = (MIDlet) Class.forName(getAppClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create the MIDlet", e);
		}
		midlet.setActivity(this);
		MIDlet.DEFAULT_MIDLET = midlet;
	}

	private String getAppClassName() throws Exception {
		return getPackageManager().getActivityInfo(getComponentName(),
				android.content.pm.PackageManager.GET_META_DATA).metaData.getString("MIDlet-Class");
	}

	protected void onResume() {
		super.onResume();
		midlet.startApp();
		Display.getDisplay(midlet).setShown(true);
	}

	protected void onPause() {
		Display.getDisplay(midlet).setShown(false);
		midlet.pauseApp();
		super.onPause();
	}

	protected void onDestroy() {
		midlet.destroyApp(true);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			App.androidPressMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_MENU || super.onKeyUp(keyCode, event);
	}
}

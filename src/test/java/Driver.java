import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.sound.PharoSoundImpl;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the real launcher activity the way a person would, for Play and the tests. */
public class Driver {
	ActivityController<J2ABMIDletActivity> controller;
	String lastUrl = "none";

	public Driver boot() {
		// A device decodes the sound files; here the host is told about them.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).setup();
		waitFor(() -> App.getCurrentView() == App.getGlobalValueInt("view.main") && !App.isLoading(), 20000);
		waitMs(300);
		return this;
	}

	public J2ABMIDletActivity activity() {
		return controller.get();
	}

	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			waitMs(20);
		}
		return true;
	}

	/** Waits until a view change has gone through and the new view has been painted. */
	public boolean waitView(int view) {
		boolean ok = waitFor(() -> App.getCurrentView() == view && !App.isLoading() && !App.isEffectOn(), 20000);
		waitMs(250);
		return ok;
	}

	public void key(int code) {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		waitMs(150);
	}

	public void menu() {
		key(KeyEvent.KEYCODE_MENU);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	private void touch(int action, long down, int x, int y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity().dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		waitMs(60);
		touch(MotionEvent.ACTION_UP, down, x, y);
		waitMs(150);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x1, y1);
		for (int i = 1; i <= 8; i++) {
			waitMs(30);
			touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
		}
		touch(MotionEvent.ACTION_UP, down, x2, y2);
		waitMs(150);
	}

	/** Sends the activity to the background (pause) or brings it back (resume). */
	public void pause() {
		controller.pause();
		waitMs(300);
	}

	public void resume() {
		controller.resume();
		waitMs(300);
	}

	/** Ends the activity as the system does when it kills the app, then starts a new one. */
	public void restart() {
		stop();
		boot();
	}

	public void stop() {
		controller.destroy();
		waitMs(500);
	}

	public Bitmap shot() {
		View v = ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bmp = Bitmap.createBitmap(App.DISPLAYWIDTH, App.DISPLAYHEIGHT, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	public void shot(String name) throws Exception {
		File dir = new File("target/play");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		shot().compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	public String lastUrl() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			lastUrl = String.valueOf(i.getData());
		return lastUrl;
	}

	public String lastSms() {
		var sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		return sms == null ? "none" : sms.getDestinationAddress() + " \"" + sms.getText() + "\"";
	}

	public long lastVibration() {
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
		return shadowOf(v).getMilliseconds();
	}

	/** The asset that the app's player plays, with " looped" or " once", or "none". */
	public String sound() throws Exception {
		Field f = PharoSoundImpl.class.getDeclaredField("m_Mp");
		f.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) f.get(null);
		if (mp == null || !mp.isPlaying())
			return "none";
		Field fd = java.io.FileDescriptor.class.getDeclaredField("fd");
		fd.setAccessible(true);
		String path = new File("/proc/self/fd/" + fd.getInt(PharoSoundImpl.l_fd.getFileDescriptor()))
				.getCanonicalPath();
		return path.substring(path.lastIndexOf("assets/") + 7) + (mp.isLooping() ? " looped" : " once");
	}

	public String status() throws Exception {
		return "view " + App.getCurrentView() + ", url " + lastUrl() + ", sms " + lastSms() + ", vibration "
				+ lastVibration() + " ms, sound " + sound();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

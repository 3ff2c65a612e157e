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
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.sound.PharoSoundImpl;

import j2ab.android.app.J2ABMIDletActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import diamond.Grid;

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
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(J2ABMIDletActivity.class).setup();
		// The result is not checked, so after 20 s boot goes on anyway.
		waitFor(() -> App.getCurrentView() == App.getGlobalValueInt("view.main") && !App.isLoading(), 20000);
		waitMs(300);
		return this;
	}

	/** The port of the highscore server that global.prop names. */
	public static int serverPort() throws Exception {
		for (String line : java.nio.file.Files.readAllLines(new File("src/main/assets/global.prop").toPath()))
			if (line.startsWith("hs.server:"))
				return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
		throw new IllegalStateException("no hs.server in global.prop");
	}

	public J2ABMIDletActivity activity() {
		return controller.get();
	}

	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		// Runs at least once, so even 0 ms drains the main looper's queue.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Returns false after the timeout. A condition that is already true returns at once, without
	 * idling.
	 */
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
		// This runs even after a timeout, so callers must assert the result.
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
		// Every event of one gesture carries the same down time; the event time is now.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		activity().dispatchTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		// Down and up are 60 ms apart.
		waitMs(60);
		touch(MotionEvent.ACTION_UP, down, x, y);
		waitMs(150);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x1, y1);
		// Eight moves at eighths of the way, rounded down: from x 0 to 100 they go 12, 25, 37, 50,
		// 62, 75, 87, 100.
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
		// boot builds a new controller and drops the destroyed one.
		boot();
	}

	public void stop() {
		controller.destroy();
		waitMs(500);
	}

	public Bitmap shot() {
		View v = ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
		// Sized by App.DISPLAYWIDTH and DISPLAYHEIGHT, not by the view.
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
		// Drains every started activity and keeps the data of the last one. The value lasts across
		// calls and is "none" before any. An intent without data gives "null".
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
		// The player reads the asset out of the resource package: find the asset with those bytes.
		byte[] playing = new byte[(int) PharoSoundImpl.l_fd.getLength()];
		// Needs the package built at target/bezombied.apk.
		try (java.io.RandomAccessFile apk = new java.io.RandomAccessFile("target/bezombied.apk", "r")) {
			apk.seek(PharoSoundImpl.l_fd.getStartOffset());
			apk.readFully(playing);
		}
		// The first asset with equal bytes wins; no match gives "unknown".
		for (File a : new File("src/main/assets/snd").listFiles())
			if (java.util.Arrays.equals(playing, java.nio.file.Files.readAllBytes(a.toPath())))
				return "snd/" + a.getName() + (mp.isLooping() ? " looped" : " once");
		return "unknown";
	}

	/** The sound that plays, once it is the expected one or 3 s have passed. */
	public String sound(String expected) throws Exception {
		// A failing check counts as not yet. After the wait the actual sound is returned, so an
		// assertEquals shows what played.
		waitFor(() -> {
			try {
				return expected.equals(sound());
			} catch (Exception e) {
				return false;
			}
		}, 3000);
		return sound();
	}

	public String status() throws Exception {
		return (activity().isFinishing() ? "app ended, " : "") + "view " + App.getCurrentView() + ", url " + lastUrl() + ", sms " + lastSms() + ", vibration "
				+ lastVibration() + " ms, sound " + sound();
	}

	/** The board of the game view that is showing, or null. */
	public Grid grid() throws Exception {
		Field view = App.class.getDeclaredField("m_viewRef");
		view.setAccessible(true);
		IView v = (IView) view.get(App.theApp);
		if (!(v instanceof diamond.GridView))
			return null;
		Field grid = v.getClass().getDeclaredField("grid");
		grid.setAccessible(true);
		return (Grid) grid.get(v);
	}

	public static int field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	public static void setField(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(o, value);
	}

	/** Waits until the board has settled and takes input. */
	public void settle() throws Exception {
		Grid g = grid();
		// A null board ends the wait at once.
		waitFor(() -> g == null || !g.inCellEffect() && !g.isUIBlocked(), 20000);
		waitMs(300);
	}

	/**
	 * Indexed by part type: 1 is legs, 3 body and 4 head, as zombies below uses them.
	 */
	static final String[] COUNTS = { "count_left", "count_legs", "count_right", "count_body", "count_head" };

	/**
	 * A swap of two neighbouring body parts that makes a run of three, as {from, to}, or null.
	 * Among those it picks a part whose kills are furthest along, and builds no zombie, as a
	 * player who doesn't aim at finishing the level would.
	 */
	public int[] findSwap() throws Exception {
		Grid g = grid();
		// Cells are row-major: index = row * n + column.
		int n = Grid.HCELLS, best = -1;
		int[] found = null;
		if (g == null)
			return null;
		int[] t = new int[g.getCellCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = g.getCell(i).isEmpty() ? -1 : g.getCell(i).getType();
		for (int a = 0; a < t.length; a++) {
			// Only the right and lower neighbours are tried, so each pair comes up once. The right
			// one is used only outside the last column.
			for (int b : new int[] { a % n < n - 1 ? a + 1 : -1, a + n < t.length ? a + n : -1 }) {
				// Types 5 and up have no count and are skipped; swapping equal types changes
				// nothing.
				if (b < 0 || t[a] < 0 || t[b] < 0 || t[a] >= 5 || t[b] >= 5 || t[a] == t[b])
					continue;
				int[] s = t.clone();
				s[a] = t[b];
				s[b] = t[a];
				// A swap that adds a head-body-legs stack is skipped.
				if (zombies(s, n) > zombies(t, n))
					continue;
				for (int c : new int[] { a, b }) {
					// The comparison is strictly greater and best starts at -1, so the first swap
					// found wins a tie.
					if (run(s, c, n) && field(g, COUNTS[s[c]]) > best) {
						best = field(g, COUNTS[s[c]]);
						// In {from, to}, to is the cell where the run forms.
						found = new int[] { c == a ? b : a, c };
					}
				}
			}
		}
		return found;
	}

	/** Heads with a body and legs below them. */
	private static int zombies(int[] s, int n) {
		int z = 0;
		// A head needs two rows below it.
		for (int c = 0; c + 2 * n < s.length; c++)
			if (s[c] == 4 && s[c + n] == 3 && s[c + 2 * n] == 1)
				z++;
		return z;
	}

	private static boolean run(int[] s, int c, int n) {
		int h = 1, v = 1;
		// x / n == c / n keeps the horizontal scan in c's row.
		for (int x = c - 1; x >= 0 && x / n == c / n && s[x] == s[c]; x--)
			h++;
		for (int x = c + 1; x < s.length && x / n == c / n && s[x] == s[c]; x++)
			h++;
		for (int x = c - n; x >= 0 && s[x] == s[c]; x -= n)
			v++;
		for (int x = c + n; x < s.length && s[x] == s[c]; x += n)
			v++;
		// The run counts c itself.
		return h >= 3 || v >= 3;
	}

	/** Makes a scoring swap on the board with the keys, two taps or a drag; returns it, or null. */
	public int[] move(String how) throws Exception {
		if (grid() == null)
			return null;
		settle();
		int[] m = findSwap();
		if (m == null)
			return null;
		// The board is read again after settle, which may have waited through a view change.
		Grid g = grid();
		if (g == null)
			return null;
		// Input goes to the centre of each cell.
		int x0 = g.getCellLeft(m[0]) + Grid.CELLWIDTH / 2, y0 = g.getCellTop(m[0]) + Grid.CELLHEIGHT / 2;
		int x1 = g.getCellLeft(m[1]) + Grid.CELLWIDTH / 2, y1 = g.getCellTop(m[1]) + Grid.CELLHEIGHT / 2;
		if (how.equals("tap")) {
			tap(x0, y0);
			tap(x1, y1);
		} else if (how.equals("drag")) {
			drag(x0, y0, x1, y1);
		} else {
			// walk needs a cell under the cursor, because -1 % n is -1 in Java and would throw off
			// the column walk.
			if (g.getHoverId() == -1)
				key(KeyEvent.KEYCODE_DPAD_DOWN);
			walk(g, m[0]);
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			walk(g, m[1]);
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		return m;
	}

	private void walk(Grid g, int to) {
		// Column first; once it matches, the id differs from to by whole rows.
		while (g.getHoverId() % Grid.HCELLS < to % Grid.HCELLS)
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		while (g.getHoverId() % Grid.HCELLS > to % Grid.HCELLS)
			key(KeyEvent.KEYCODE_DPAD_LEFT);
		while (g.getHoverId() < to)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		while (g.getHoverId() > to)
			key(KeyEvent.KEYCODE_DPAD_UP);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}

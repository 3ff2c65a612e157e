/*
 * Checks the options view, the in-game menu, pause and resume, and the exit entry by driving keys
 * and taps. The sound is read through Driver.sound, which finds the asset whose bytes are playing
 * and reports whether it loops. Settings are checked in globals, in the stored settings record and
 * after a restart. Each test boots by itself, and the activity is destroyed afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.Menu;
import com.norbetor.pharo.sound.PharoSoundImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testing.AppRunner;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
	static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN, LEFT = KeyEvent.KEYCODE_DPAD_LEFT,
			RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
	Driver d = new Driver();

	@After
	public void end() {
		d.stop();
	}

	/**
	 * Down then fire on the main menu opens the options view, 3.
	 */
	void options() {
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(3));
	}

	@Test
	public void soundAndVibrationAreSavedInOrderAndKeptAfterARestart() throws Exception {
		d.boot();
		// Waits up to 3 s for the menu music to start.
		assertEquals("snd/menu.wav looped", d.sound("snd/menu.wav looped"));
		// The player has its own copy of the asset's descriptor, so that one is closed.
		assertTrue(d.waitFor(() -> !PharoSoundImpl.l_fd.getFileDescriptor().valid(), 1000));
		options();
		// Right then fire on the first option turns the sound off.
		d.key(RIGHT);
		d.key(FIRE);
		d.waitMs(500);
		assertEquals("none", d.sound("none"));
		// The same steps on the next row turn the vibration off.
		d.key(DOWN);
		d.key(RIGHT);
		d.key(FIRE);
		// The record holds four UTF strings in this order: the UID, the language, then sound and
		// vibration.
		DataInputStream stored = new DataInputStream(
				new ByteArrayInputStream(App.loadData(App.APPID + "_syspharo")));
		assertEquals(App.getUID(), stored.readUTF());
		assertEquals("en", stored.readUTF());
		assertEquals("off", stored.readUTF());
		assertEquals("off", stored.readUTF());
		// After the restart, both settings are read back as "off" and no music plays.
		d.restart();
		assertEquals("off", App.getGlobalValue("sys.sound"));
		assertEquals("off", App.getGlobalValue("sys.vibration"));
		assertEquals("none", d.sound("none"));
		options();
		// Left then fire on the vibration row turns it back on, and a 1000 ms vibration is then
		// expected.
		d.key(DOWN);
		d.key(LEFT);
		d.key(FIRE);
		assertEquals(1000, d.lastVibration());
		// A tap at these coordinates turns the sound back on, and the menu music starts again.
		d.tap(100, 165);
		d.waitMs(500);
		assertEquals("on", App.getGlobalValue("sys.sound"));
		assertEquals("snd/menu.wav looped", d.sound("snd/menu.wav looped"));
	}

	@Test
	public void theGroupSelectorChoosesTheGameMusic() throws Exception {
		d.boot();
		options();
		d.key(DOWN);
		d.key(DOWN);
		// Two rights on the group selector give "3"; the tap at (70, 285) picks "2".
		d.key(RIGHT);
		d.key(RIGHT);
		assertEquals("3", App.getGlobalValue("input.music"));
		d.tap(70, 285);
		assertEquals("2", App.getGlobalValue("input.music"));
		d.back();
		assertTrue(d.waitView(0));
		d.key(FIRE);
		assertTrue(d.waitView(1));
		d.waitMs(500);
		// The chosen group decides which game track plays in view 1.
		assertEquals("snd/game2.wav looped", d.sound("snd/game2.wav looped"));
	}

	@Test
	public void theMenuKeyOpensTheOptionsMenuAndBackOrMenuClosesIt() throws Exception {
		d.boot();
		d.key(FIRE);
		assertTrue(d.waitView(1));
		Menu menu = (Menu) App.getMenu();
		// The menu key opens the menu. Down then fire picks its second entry, which turns the
		// sound off.
		d.menu();
		assertTrue(menu.isShowing());
		d.key(DOWN);
		d.key(FIRE);
		d.waitMs(500);
		assertFalse(menu.isShowing());
		assertEquals("off", App.getGlobalValue("sys.sound"));
		assertEquals("none", d.sound("none"));
		d.menu();
		// Back closes the menu but stays in the game view.
		d.back();
		assertFalse(menu.isShowing());
		assertEquals(1, App.getCurrentView());
		d.menu();
		assertTrue(menu.isShowing());
		d.menu();
		assertFalse(menu.isShowing());
	}

	@Test
	public void aPausedAppResumesOnFireOrATapOnly() throws Exception {
		d.boot();
		// A pause followed by a resume still leaves the app paused and silent.
		d.pause();
		d.resume();
		assertTrue(App.isPaused());
		assertEquals("none", d.sound("none"));
		// Down does not unpause, and it leaves the main menu's hover unchanged, as checked below.
		d.key(DOWN);
		assertTrue(App.isPaused());
		d.key(FIRE);
		d.waitMs(500);
		assertFalse(App.isPaused());
		assertEquals("snd/menu.wav looped", d.sound("snd/menu.wav looped"));
		assertEquals("0", App.getGlobalValue("sys.menu.hover"));
		d.pause();
		d.resume();
		// A tap also ends the pause.
		d.tap(160, 300);
		d.waitMs(300);
		assertFalse(App.isPaused());
	}

	@Test
	public void theExitEntryEndsTheApp() {
		d.boot();
		// Five downs reach the exit entry.
		for (int i = 0; i < 5; i++)
			d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitFor(() -> d.activity().isFinishing(), 5000));
	}
}

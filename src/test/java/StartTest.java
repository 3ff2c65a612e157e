import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	static final int HIGHLIGHT = 0xFFFFD700;
	Driver d = new Driver();

	@After
	public void end() {
		d.stop();
	}

	@Test
	public void bootsToTheMainMenuAndTheKeysMoveTheHighlight() {
		d.boot();
		assertEquals(0, App.getCurrentView());
		int top = App.getGlobalValueInt("sz-menu-y"), left = App.getGlobalValueInt("sz-menu-x");
		int itemH = App.getGlobalValueInt("sz-menu-h");
		Bitmap shot = d.shot();
		assertEquals(0xFF78141E, shot.getPixel(3, 3));
		assertEquals(HIGHLIGHT, shot.getPixel(left, top));
		d.key(KeyEvent.KEYCODE_DPAD_DOWN);
		d.key(KeyEvent.KEYCODE_DPAD_DOWN);
		d.key(KeyEvent.KEYCODE_DPAD_UP);
		d.waitMs(300);
		shot = d.shot();
		assertEquals("1", App.getGlobalValue("sys.menu.hover"));
		assertEquals(HIGHLIGHT, shot.getPixel(left, top + itemH));
		assertEquals(0xFF3C3C46, shot.getPixel(left + 20, top + 5));
	}

	@Test
	public void aSaveReplacesTheStoreAndTheDataOutlastsARestart() throws Exception {
		d.boot();
		assertNull(App.loadData("test_store"));
		App.saveData("test_store", new byte[] { 1, 2 });
		App.saveData("test_store", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, App.loadData("test_store"));
		assertNull(App.loadData("test_store", 2));
		d.restart();
		assertArrayEquals(new byte[] { 3 }, App.loadData("test_store"));
	}
}

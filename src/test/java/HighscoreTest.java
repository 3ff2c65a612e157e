/*
 * Checks highscore submission, fetching and caching against a HighscoreServer running in the test
 * process. Each test boots the app and then points hs.server at the local server, so every request
 * goes there. row reads a field of a ranked entry through a "dat:" global key. One test submits a
 * typed nickname after a game over; another fills the list by direct requests and then stops the
 * server to see the cached copy; the last checks by screen pixels that scrolling stops at the last
 * row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import diamond.Grid;

import highscores.HighscoreServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testing.AppRunner;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighscoreTest {
	static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN, UP = KeyEvent.KEYCODE_DPAD_UP,
			RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
	Driver d = new Driver();
	HighscoreServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, which port() reports.
		server = new HighscoreServer(0);
		d.boot();
		App.setGlobalValue("hs.server", "http://localhost:" + server.port(), false);
	}

	@After
	public void end() {
		d.stop();
		server.stop();
	}

	/**
	 * row(1, "nick") is the nickname in the top row.
	 */
	String row(int rank, String attribute) {
		return App.getGlobalValue("dat:highscores/entry." + attribute + "#1," + rank);
	}

	@Test
	public void aScoreIsSubmittedUnderTheTypedNicknameAndListed() throws Exception {
		d.key(FIRE);
		assertTrue(d.waitView(1));
		d.settle();
		Grid g = d.grid();
		// With the move counter at 19, one swap ends the game and leads to view 2.
		Driver.setField(g, "move", 19);
		assertNotNull(d.move("tap"));
		assertTrue(d.waitView(2));
		String score = App.getGlobalValue("hs.score");
		// Fire leads to view 6. The key sequence after it types the nickname "AB" and submits it,
		// reaching view 5.
		d.key(FIRE);
		assertTrue(d.waitView(6));
		d.key(FIRE);
		d.key(RIGHT);
		d.key(FIRE);
		d.key(UP);
		d.key(FIRE);
		assertTrue(d.waitView(5));
		assertEquals("AB", App.getGlobalValue("hs.nickname"));
		assertEquals("AB", row(1, "nick"));
		assertEquals(score, row(1, "score"));
		// Cache record 1 holds the fetched list text, and record 2 starts with the int 0.
		assertTrue(new String(App.loadData("sys_cache_highscores", 1)).contains("nick=\"AB\""));
		assertEquals(0, new DataInputStream(new ByteArrayInputStream(App.loadData("sys_cache_highscores", 2))).readInt());
		// The nickname must survive a restart of the activity.
		d.restart();
		assertEquals("AB", App.getGlobalValue("hs.nickname"));
	}

	@Test
	public void theMenuFetchesTheListEmptyOrFullAndTheCacheShowsItWhenTheServerIsDown() throws Exception {
		d.key(DOWN);
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(5));
		d.back();
		assertTrue(d.waitView(0));
		// These two requests go straight to the server, bypassing the app; the list then ranks
		// them by score, so TOP comes first.
		String url = "http://localhost:" + server.port() + "/highscores?group=137&nick=";
		new URL(url + "LOW&score=10").openStream().close();
		new URL(url + "TOP&score=900").openStream().close();
		d.key(DOWN);
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(5));
		assertEquals("TOP", row(1, "nick"));
		assertEquals("LOW", row(2, "nick"));
		assertEquals("2", row(2, "rank"));
		// With the server down, opening the list shows view 9 first. Fire then goes on to view 5,
		// which shows the rows cached from the last fetch.
		server.stop();
		d.back();
		assertTrue(d.waitView(0));
		d.key(DOWN);
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(9));
		d.key(FIRE);
		assertTrue(d.waitView(5));
		assertEquals("TOP", row(1, "nick"));
		assertEquals("900", row(1, "score"));
	}

	/** Whether the gold rank of a row shows in the list's slot (0 = its top slot). */
	boolean rankShows(int slot) {
		Bitmap shot = d.shot();
		for (int x = 10; x < 40; x++)
			for (int y = 120 + slot * 30; y < 150 + slot * 30; y++)
				if (shot.getPixel(x, y) == 0xFFFFD700)
					return true;
		return false;
	}

	@Test
	public void theListScrollsDownToItsLastRowAndNoFurther() throws Exception {
		for (int i = 1; i <= 15; i++)
			new URL("http://localhost:" + server.port() + "/highscores?group=137&nick=P" + i + "&score=" + i).openStream().close();
		d.key(DOWN);
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(5));
		// The number of whole 30-pixel rows in the list's height, minus one; for example, a height
		// of 300 gives slot 9. Fifteen rows need more than that, so the list has to scroll.
		int last = App.getGlobalValueInt("sz-hs-h") / 30 - 1;
		assertTrue(last < 14 && rankShows(last));
		// Twenty downs are more than the rows, yet the last row's rank must still show in the
		// bottom slot.
		for (int i = 0; i < 20; i++)
			d.key(DOWN);
		d.waitMs(1500);
		assertTrue(rankShows(last));
	}
}

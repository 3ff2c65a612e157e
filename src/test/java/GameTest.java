/*
 * Plays the real game through Driver and checks the board, the score, the move counter and the
 * level. Each test boots the app, starts a game with fire on the main menu, and gets back the live
 * Grid. The tests read and patch private counters on that Grid by reflection. The activity is
 * destroyed after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norbetor.pharo.core.App;

import diamond.Grid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testing.AppRunner;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	Driver d = new Driver();

	@After
	public void end() {
		d.stop();
	}

	/**
	 * This is the same Grid object the tests later read and patch, so it must be fetched only
	 * after settle.
	 */
	Grid newGame() throws Exception {
		d.boot();
		d.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(d.waitView(1));
		d.settle();
		return d.grid();
	}

	/**
	 * A snapshot of each cell's type, so that a board can be compared after it is saved and
	 * restored.
	 */
	int[] types(Grid g) {
		int[] t = new int[g.getCellCount()];
		for (int i = 0; i < t.length; i++)
			t[i] = g.getCell(i).getType();
		return t;
	}

	@Test
	public void aNewGameScoresASwapAndEndsWhenTheMovesRunOut() throws Exception {
		Grid g = newGame();
		assertEquals(64, g.getCellCount());
		// A fresh board holds no run of three in either direction, and only the five part types
		// counted in Driver.COUNTS.
		for (int i = 0; i < 64; i++) {
			assertTrue(g.findMatchHor(i).length < 3 && g.findMatchVer(i).length < 3);
			assertTrue(g.getCell(i).getType() < 5);
		}
		assertNotNull(d.move("tap"));
		d.settle();
		assertTrue(g.getScore() > 0);
		assertEquals(1, Driver.field(g, "move"));
		// With the counter at 19, the next scoring swap must lead to the game-over view.
		Driver.setField(g, "move", 19);
		assertNotNull(d.move("drag"));
		assertTrue(d.waitView(App.getGlobalValueInt("view.gameover")));
		assertEquals("" + g.getScore(), App.getGlobalValue("hs.score"));
		// A finished game leaves no saved game to resume.
		assertNull(App.getGlobalValue("game.resume"));
	}

	@Test
	public void backSavesTheBoardAndResumeRestoresIt() throws Exception {
		Grid g = newGame();
		assertNotNull(d.move("keys"));
		d.settle();
		int[] before = types(g);
		int score = g.getScore();
		d.back();
		assertTrue(d.waitView(0));
		assertEquals("true", App.getGlobalValue("game.resume"));
		// From the main menu, down then fire picks the resume entry.
		d.key(KeyEvent.KEYCODE_DPAD_DOWN);
		d.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(d.waitView(1));
		g = d.grid();
		assertArrayEquals(before, types(g));
		assertEquals(score, g.getScore());
		assertEquals(1, Driver.field(g, "move"));
	}

	@Test
	public void killingTheLevelsCountOfEachPartStartsTheNextLevel() throws Exception {
		Grid g = newGame();
		// Setting every part's kill count to 5 is what this test relies on to start the next
		// level. Level 2 is then expected to come with a score of 2000, a count of 10 to kill, and
		// the move counter reset to 0.
		for (String part : Driver.COUNTS)
			Driver.setField(g, part, 5);
		assertTrue(d.waitFor(() -> {
			try {
				return Driver.field(g, "level") == 2;
			} catch (Exception e) {
				return false;
			}
		}, 30000));
		assertEquals(2000, g.getScore());
		assertEquals(10, Driver.field(g, "count_tokill"));
		assertEquals(0, Driver.field(g, "move"));
	}
}

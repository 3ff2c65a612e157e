package implementations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;

import diamond.Cell;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testing.AppRunner;

/** The board rules, on a board of known parts (no activity: nothing else samples it). */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridRulesTest {
	static final int LA = 0, LG = 1, RA = 2, BD = 3, HD = 4, GUN = 5, SAW = 6, BOMB = 7;
	BeZombiedGrid g = new BeZombiedGrid();

	@Before
	public void board() throws Exception {
		App.theApp = new App();
		Field random = App.class.getDeclaredField("m_random");
		random.setAccessible(true);
		random.set(null, new Random(7));
		App.setGlobalValue("sys.sound", "on", false);
		g.systemInit();
		g.init();
		// No run of three and no zombie: each row steps by 1, each column by 2 (mod 5).
		for (int i = 0; i < 64; i++)
			g.getCell(i).setType((i % 8 + 2 * (i / 8)) % 5);
		settle();
	}

	void set(int col, int row, int type) {
		g.getCell(col, row).setType(type);
	}

	int id(int col, int row) {
		return row * 8 + col;
	}

	void sample(int times) {
		for (int i = 0; i < times; i++) {
			g.sample();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	void settle() {
		do
			sample(2);
		while (g.inCellEffect());
	}

	void click(int id) {
		g.uiClick(g.getCell(id), false);
		sample(2);
	}

	@Test
	public void runsAreFoundAcrossAndDown() {
		set(2, 0, HD);
		set(3, 0, HD);
		set(4, 0, HD);
		set(6, 2, LA);
		set(6, 3, LA);
		set(6, 4, LA);
		set(6, 5, LA);
		assertEquals(3, g.findMatchHor(id(3, 0)).length);
		assertEquals(id(2, 0), g.findMatchHor(id(3, 0))[0]);
		assertEquals(4, g.findMatchVer(id(6, 4)).length);
		assertEquals(id(6, 2), g.findMatchVer(id(6, 4))[0]);
		assertEquals(0, g.findMatchVer(id(3, 0)).length);
		int score = g.getScore();
		sample(1);
		assertTrue(g.getScore() > score);
		assertEquals(Cell.EFFECT_DELETE, g.getCell(id(6, 5)).getEffectState());
	}

	@Test
	public void aSwapThatMakesNothingIsRefused() {
		int a = g.getCell(id(1, 1)).getType(), b = g.getCell(id(2, 1)).getType();
		App.m_sSoundToPlay = null;
		click(id(1, 1));
		click(id(2, 1));
		assertEquals("snd.error", App.m_sSoundToPlay);
		assertEquals(a, g.getCell(id(1, 1)).getType());
		assertEquals(b, g.getCell(id(2, 1)).getType());
		assertEquals(0, g.move);
	}

	@Test
	public void aSwapThatMakesARunScoresAndUsesAMove() {
		// 3,0 and 4,0 are heads; swapping 2,1 (a head) up makes a run of three.
		set(3, 0, HD);
		set(4, 0, HD);
		set(2, 1, HD);
		click(id(2, 1));
		click(id(2, 0));
		assertEquals(HD, g.getCell(id(2, 0)).getType());
		assertEquals(1, g.move);
		settle();
		assertTrue(g.getScore() >= 6);
		assertEquals(3, g.count_head);
	}

	BeZombiedGrid.ZombieCell zombie(boolean left, boolean right) {
		set(3, 2, HD);
		set(3, 3, BD);
		set(3, 4, LG);
		if (left)
			set(2, 3, LA);
		if (right)
			set(4, 3, RA);
		return (BeZombiedGrid.ZombieCell) g.getCell(3, 3);
	}

	@Test
	public void aHalfZombieLeavesASaw() {
		BeZombiedGrid.ZombieCell body = zombie(false, false);
		assertTrue(g.checkZombieMatchFromHead(id(3, 2)));
		assertEquals(100, g.getScore());
		assertEquals(BeZombiedGrid.POWER_SAW, body.createPowerUp);
		assertEquals(Cell.EFFECT_DELETE, g.getCell(id(3, 4)).getEffectState());
		settle();
		assertEquals(SAW, body.getType());
		assertFalse(body.isEmpty());
	}

	@Test
	public void aZombieWithOneArmLeavesABombAndWithBothAGun() {
		BeZombiedGrid.ZombieCell body = zombie(true, false);
		assertTrue(g.checkZombieMatchFromHead(id(3, 2)));
		assertEquals(200, g.getScore());
		assertEquals(BeZombiedGrid.POWER_BOMB, body.createPowerUp);
		assertEquals(Cell.EFFECT_DELETE, g.getCell(id(2, 3)).getEffectState());
		settle();
		body = zombie(true, true);
		int score = g.getScore();
		g.score_power = 1;
		assertTrue(g.checkZombieMatchFromHead(id(3, 2)));
		assertEquals(1000, g.getScore() - score);
		assertEquals(BeZombiedGrid.POWER_GUN, body.createPowerUp);
		assertEquals(Cell.EFFECT_DELETE, g.getCell(id(4, 3)).getEffectState());
	}

	@Test
	public void runningOutOfMovesStartsTheGameOverOnce() throws Exception {
		g.move = g.max_moves;
		sample(5);
		assertTrue(g.gameOver);
		Field effects = diamond.Grid.class.getDeclaredField("vecEffects");
		effects.setAccessible(true);
		assertEquals(1, ((java.util.Vector<?>) effects.get(g)).size());
		assertEquals(null, App.getGlobalValue("game.resume"));
	}

	@Test
	public void theGunKillsEveryCellOfItsPartnersType() {
		set(5, 5, GUN);
		int type = g.getCell(id(4, 5)).getType();
		int same = 0;
		for (int i = 0; i < 64; i++)
			if (g.getCell(i).getType() == type)
				same++;
		click(id(5, 5));
		g.uiClick(g.getCell(id(4, 5)), false);
		assertEquals(0, g.move);
		g.sample();
		int dying = 0;
		for (int i = 0; i < 64; i++)
			if (g.getCell(i).getEffectState() == Cell.EFFECT_DELETE)
				dying++;
		assertEquals(same + 1, dying);
	}

	@Test
	public void aSawThatReachesABombFiresItOnce() {
		set(0, 6, SAW);
		set(4, 6, BOMB);
		Cell bomb = g.getCell(id(4, 6));
		click(id(0, 6));
		g.uiClick(g.getCell(id(1, 6)), false);
		for (int i = 0; i < 400 && bomb.getEffectState() != Cell.EFFECT_DELETE; i++) {
			int awards = g.score_power;
			sample(1);
			// The seven parts around the bomb (the eighth is the saw) are scored once each.
			if (bomb.getEffectState() == Cell.EFFECT_DELETE)
				assertEquals(7, g.score_power - awards);
		}
		assertEquals(Cell.EFFECT_DELETE, bomb.getEffectState());
	}

	@Test
	public void theBombKillsTheBlockAroundIt() {
		set(3, 3, BOMB);
		click(id(3, 3));
		g.uiClick(g.getCell(id(4, 3)), false);
		g.sample();
		for (int i = 0; i < 64; i++) {
			boolean inBlock = Math.abs(i % 8 - 4) <= 1 && Math.abs(i / 8 - 3) <= 1;
			assertEquals("cell " + i, inBlock, g.getCell(i).getEffectState() == Cell.EFFECT_DELETE);
		}
	}

	@Test
	public void theSawCutsItsLineAwayFromItsPartner() {
		set(0, 6, SAW);
		Set<Cell> ahead = new HashSet<>();
		for (int col = 2; col < 8; col++)
			ahead.add(g.getCell(col, 6));
		click(id(0, 6));
		g.uiClick(g.getCell(id(1, 6)), false);
		Set<Cell> cut = new HashSet<>();
		for (int i = 0; i < 400 && cut.size() < ahead.size(); i++) {
			sample(1);
			for (int c = 0; c < 64; c++)
				if (ahead.contains(g.getCell(c)) && g.getCell(c).getEffectState() == Cell.EFFECT_DELETE)
					cut.add(g.getCell(c));
		}
		assertEquals(ahead, cut);
	}
}

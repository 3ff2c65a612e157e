/*
 * Wraps a grid game as a view. The position given to initPosition is copied into the grid only
 * when init runs, so initPosition must be called first. frame, paint and every key and pointer
 * event are passed straight to the grid. On close, the grid's score and a group number are stored
 * as app global values before the grid is closed. The static helpers later either add a hash of
 * the score and nickname for submitting, or reset the score and hash for an update.
 */
package diamond;

import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import implementations.BeZombiedGrid;

import javax.microedition.lcdui.Graphics;

public class GridView implements IView {

	/**
	 * Prefix that calcHashCode puts in front of the score and nickname before hashing.
	 */
	static private String HSHASH = "HSHASH_SALT_PLACEHOLDER"; //hash combined
	public static int HSGROUP =  137;

	int x, y, w, h;

	private Grid grid = new BeZombiedGrid();

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#init(int, int, com.solreto.xml.Node, boolean)
	 */
	public void init(int id, int fromId, Node xmlData,  boolean isTopLevel) {
		grid.x = x;
		grid.y = y;
		grid.h = h;
		grid.w = w;

		grid.systemInit();
		grid.init();
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#initPosition(int, int, int, int)
	 */
	public void initPosition(int x, int y, int width, int height) {
		// Only stored here; the grid receives these values when init copies them.
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	public void close(boolean isTopLevel) {
		// The score is read before grid.close so that the final value is the one published.
		App.setGlobalValue("hs.group", ""+HSGROUP);
		App.setGlobalValue("hs.score", ""+grid.getScore());
		grid.close();
	}

	public static void initGlobalsForHighscoreSubmit() {		
		// Reads the hs.score value that close stored, so close must run before this for the hash
		// to match the submitted score.
		App.setGlobalValue("hs.hash", ""+calcHashCode(App.getGlobalValueInt("hs.score"), App.getGlobalValue("hs.nickname")));
	}

	public static void initGlobalsForHighscoreUpdate() {
		App.setGlobalValue("hs.group", ""+HSGROUP);
		App.setGlobalValue("hs.score", "");
		App.setGlobalValue("hs.hash", "");
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#frame()
	 */
	public void frame() {
		// Each frame advances the grid's game logic and effects.
		grid.sample();
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#move(int, int)
	 */
	public void move(int xo, int yo) {
		x += xo;
		y += yo;
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		g.setColor(0xDE25A3);
		// Fills the view's own area first, so the grid paints over this background.
		g.fillRect(x, y, w, h);

		grid.paint(g);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#pause()
	 */
	public void pause() {
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#keyPressed(int, int)
	 */
	public void keyPressed(int keycode, int action) {
		grid.keyPressed(keycode, action);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#keyReleased(int, int)
	 */
	public void keyReleased(int keycode, int action) {
		grid.keyReleased(keycode, action);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#pointerDragged(int, int)
	 */
	public void pointerDragged(int x, int y) {
		grid.pointerDragged(x, y);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#pointerPressed(int, int)
	 */
	public void pointerPressed(int x, int y) {
		grid.pointerPressed(x, y);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#pointerReleased(int, int)
	 */
	public void pointerReleased(int x, int y) {
		grid.pointerReleased(x, y);
	}

	/* (non-Javadoc)
	 * @see com.norbetor.pharo.core.IView#resume()
	 */
	public void resume() {
	}

	private static long SDBMHash(final String str) {
		int hash = 0;

		for (int i = 0; i < str.length(); i++) {
			// The shifts add up to hash * 65599 + char in wrapping int arithmetic; for "ab" the
			// hash is 97 after the first character, then 98 + 97 * 65599 = 6363201.
			hash = str.charAt(i) + (hash << 6) + (hash << 16) - hash;
		}

		// Clearing the sign bit keeps the result non-negative before it widens to long.
		return hash & 0x7FFFFFFF;
	}

	private static String calcHashCode(int score, String nick) {
		String hex = HSHASH;

		// Hashes the salt, the score in decimal and the nickname, joined in that order, so
		// changing any of them or their order changes the result.
		long hash = SDBMHash(hex+score+nick);
		return ""+hash;
	}
}

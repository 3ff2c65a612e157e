/*
 * Runs a timed match-three game on the grid. The player picks a cell and then an adjacent one, and
 * the swap goes ahead only when checkSwap finds that it forms a run of three. Each sample, once no
 * cell animation is running, every run of three or more is scored and deleted, and chained matches
 * raise a score multiplier. A repeating timer effect drains the remaining time while the board is
 * idle and refills it during cell animations, ending the game at zero. close saves the board and
 * sets game.resume, which makes the next init load it.
 */
package implementations;

import com.norbetor.pharo.core.App;

import diamond.Cell;
import diamond.Effect;
import diamond.Grid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TestGrid extends Grid {

	int score_show;
	/**
	 * Id of the selected cell, or -1 when none is selected.
	 */
	int select = -1;
	/**
	 * Multiplier for the next scored cell; it grows by one per scored cell and goes back to 1 on a
	 * swap made while no cell animation runs.
	 */
	int score_power = 1;
	int time = MAXTIME;
	int timeAdd = 100;
	int timeOff = 100;

	static int MAXTIME = 30000;
	static int DROPSPEED = 4;

	boolean gameOver;

	Image[] imgStars = new Image[2];
	Image imgBar;

	public Cell createCell() {
		return new TestCell();
	}

	public void init() {
		int hcells;

		// shift the grid down by the height left over below the last full row
		hcells = 8; 
		// With eight columns and w = 240, cells are 30 high; for h = 320 that gives 10 rows using
		// 300 pixels, so y moves down by 20.
		int cellheight = w / hcells;  
		int vcells = h / cellheight;  
 		int hd;
		hd = vcells * cellheight; 
		hd = h - hd;
		y += hd;

		setScore(0);
		score_show = getScore();

		gameOver = false;
		imgBar = App.loadImage("/scorebar.png");
		imgStars[0] = App.loadImage("/select_0.png");
		imgStars[1] = App.loadImage("/select_1.png");
		new TimerEffect().initStart();

		if (App.getGlobalValue("game.resume", "").length() > 0) loadGame(); else {
			initByDimension(8);
		}
		// Computed after the board is built or loaded; for a cell height of 30, falling cells move
		// 10 pixels per step.
		DROPSPEED = (CELLHEIGHT / 3);
	}

	public void close() {
		if (!gameOver) {
			saveGame();
			App.setGlobalValue("game.resume", "true");
		}
	}


	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);

		super.paint(g);
		
		//cursor
		Cell cHover = getCell(getHoverId());
		if (cHover != null) {
			g.setColor(0xffffff);
			g.drawRect(getCellLeft(cHover.getId()), getCellTop(cHover.getId()), CELLWIDTH - 1, CELLHEIGHT - 1);
		}

		// Counts the shown score up toward the real score; from 0 toward 250 it shows 110, 220,
		// 230, 240, then rises by 1 per frame.
		if (score_show < getScore()) {
			if (score_show + 100 < getScore()) score_show += 100;
			if (score_show + 10 < getScore()) score_show += 10; else score_show++;
		}

		if (select != -1) {
			int i = App.isFlashed() ? 0 : 1;
			int xs = getCell(select).getCenterX();
			int ys = getCell(select).getCenterY();
			g.drawImage(imgStars[i], xs, ys, 96);
		}
		int x = 0;
		int y = 0;
		
		// For time 15000 the bar is 50 percent full, so black covers 100 of its 200 pixels,
		// starting at x = 103.
		int timepct = time * 100 / MAXTIME;
		int blackoutx = timepct * 2;
		int blackoutwidth = (100-timepct) * 2;
		g.drawImage(imgBar, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.fillRect(x + 3+blackoutx, y + 3, blackoutwidth, 9);
		
		drawNumber(g, score_show, x+w-2, 2, Graphics.TOP | Graphics.RIGHT);
	}

	public void uiHover(Cell c, boolean state) {
	}
	
	private boolean checkSwap(int id1, int id2) {
		boolean ret = false;
		if (areAdjacentCells(id1, id2)) {
			// Swaps for the test and swaps back, so the board ends unchanged; non-adjacent cells
			// always return false.
			swapCells(id1, id2);
			if (findMatchHor(id1).length >= 3) ret = true; else if (findMatchVer(id1).length >= 3) ret = true; else
			if (findMatchHor(id2).length >= 3) ret = true; else if (findMatchVer(id2).length >= 3) ret = true;
			swapCells(id1, id2);
		}
		return ret;
	}

	
	public void uiClick(Cell c, boolean state) {
		
		// Acts only when state is false.
		if (!state)
		if (select!=-1) {
			if (select==c.getId()) {
				ceSelect(c.getId(), false);
				select = -1;
			} else {
				getCell(select).select(false);
				if (checkSwap(select, c.getId())) {
					// A swap made during a running cell animation keeps the current multiplier, so
					// chained matches keep building it.
					if (!inCellEffect()) score_power = 1;
					ceSwap(select, c.getId());
				} else App.playSound("snd.error");
				select = -1;
			}
		} else {
			select = c.getId();
			ceSelect(c.getId(), true);
		}
	}

	/**
	 * Each cell in a run of three or more that is not already in an effect scores 2 times the
	 * multiplier, and the multiplier rises after each one; with the multiplier at 1, three cells
	 * give 2 + 4 + 6 = 12 and leave it at 4.
	 */
	private void addScore(int[] hids, int[] vids) {
		int s = 2;
		if (hids.length >= 3) {
			for (int i=0;i<hids.length;i++) if (!getCell(hids[i]).inEffect()) addScore(s, (TestCell)getCell(hids[i]));
		}
		if (vids.length >= 3) {
			for (int i=0;i<vids.length;i++) if (!getCell(vids[i]).inEffect()) addScore(s, (TestCell)getCell(vids[i]));
		}
	}

	private void addScore(int s, TestCell c) {
		int i = s * score_power;
		int vibtime = i;
		// Vibration length follows the points but is capped at 100.
		if (vibtime > 100) vibtime = 100;
		App.vibrate(vibtime);
		ScoreEffect e = new ScoreEffect();
		e.initStart(i,c);
		addScore(i);
		score_power++;
	}
	
	public void sample() {
		super.sample();

		// Matching waits until all cell animations end, so cells still moving are not matched.
		if (!inCellEffect())
		{
			int[] vmatch;
			int[] hmatch;

			for (int i=0;i<getCellCount();i++) {
				vmatch = findMatchVer(i);
				hmatch = findMatchHor(i);
				addScore(hmatch, vmatch);
				if (vmatch.length >= 3) {
					ceDelete(vmatch);
					App.vibrate(20);
				}
				if (hmatch.length >= 3) {
					ceDelete(hmatch);
					App.vibrate(20);
				}
			}
		}
	}

	void gameOver() {
		// Clearing game.resume makes the next init build a new board, and gameOver = true stops
		// close from saving this one.
		App.setGlobalValue("game.resume", "");
		App.setGlobalValue("game.no-resume", "true");
		gameOver = true;
		score_show = getScore();
		new StartAndExitEffect().initStart();
	}
	


	class TestCell extends Cell {

		int frame = 0;
		Image img;
		
		Effect timer = new Effect();

		public void paint(Graphics g) {
			if (type==0) g.setColor(0xff0000);
			if (type==1) g.setColor(0xffff00);
			if (type==2) g.setColor(0x00ff00);
			if (type==3) g.setColor(0x0000ff);
			if (type==4) g.setColor(0xff00ff);
			if (!isEmpty()) {
				// A positive frame shrinks the clip by frame on every side, so the cell image
				// appears to shrink from the edges.
				if (frame > 0) {
					App.pushClip(g, getLeft()+frame, getTop()+frame, getWidth()-frame*2, getHeight()-frame*2);
				}				
				if (img!= null) g.drawImage(img, getLeft(), getTop(), Graphics.TOP | Graphics.LEFT);
				if (frame > 0) {
					App.popClip(g);
				}				
			}
		}

		public void effectStart(int ceid) {
			super.effectStart(ceid);
			
			frame = 0;
			paint_offset_y = 0;
			// For effect ids 6 and 3, the cell starts one cell height above its place and falls
			// into it.
			if (ceid == 6 || ceid == 3) {
				paint_offset_y -= Grid.CELLHEIGHT;
				timer.setTime(100);
				timer.start();
			}
		}

		public boolean effectSample(int ceid) {
			boolean ret = super.effectSample(ceid);
			
			if (ceid == 6 || ceid == 3) {
				if (timer.isDone()) {
					paint_offset_y += DROPSPEED;
					if (paint_offset_y >= 0) {
						paint_offset_y = 0;
						return ret;
					}
					timer.setTime(100);
					timer.start();
				}
				// Returning false keeps the effect running; the superclass result is returned only
				// once the animation reaches its end.
				ret = false;
			} else 
			if (ceid == 1) {
				if (timer.isDone()) {
					// Every 100 ms the clip inset grows by 3 until it reaches half the cell width;
					// with a width of 30 that takes five steps.
					frame += 3;
					if (frame >= CELLWIDTH >> 1) {
						frame = CELLWIDTH >> 1;
						return ret;
					}
					timer.setTime(100);
					timer.start();
				}
				ret = false;
			}
			
			return ret;
		}
		
		public void reset() {
			init();
		}


		public void init() {
			frame = 0;
			setType(-1);
			state = STATE_ACTIVE;
			// Draws random types from 0 to 4 until the cell does not complete a run of three, so a
			// new cell never creates a match on its own.
			while (getType()==-1) {
				setType(App.getRandom(5));
				int[] match = findMatchHor(getId());
				if (match.length >= 3) setType(-1); else {
					int[] match2 = findMatchVer(getId());
					if (match2.length >= 3) setType(-1);
				}
			}
			img = App.loadImage("/cube_"+getType()+".png");
		}
		public void persist(java.io.DataOutputStream dout) throws java.io.IOException {
			super.persist(dout);
			// Written after the superclass data; reading must follow the same order.
			dout.writeInt(frame);
		}
		
		public void persist(java.io.DataInputStream din) throws java.io.IOException {
			super.persist(din);
			frame = din.readInt();
			// Image and timer are not stored, so they are rebuilt from the restored type.
			img = App.loadImage("/cube_"+getType()+".png");
			timer = new Effect();
		}
	}

	class StartAndExitEffect extends Effect {
		Image imgE;
		StartAndExitEffect() {}

		void initStart() {
			setTime(3000);
			blockUI(true);
			TestGrid.this.startEffect(this);
			imgE = App.loadImage("/gameover.png");
		}

		public boolean isDone() {
			boolean ret = super.isDone();
			// The game-over view opens once the 3-second display ends.
			if (ret) App.activateView(App.getGlobalValueInt("view.gameover"));
			return ret;
		}

		public void paint(Graphics g) {
			g.drawImage(imgE, TestGrid.this.w>>1, TestGrid.this.h >> 1, 96);
		}
	}

	class ScoreEffect extends Effect {
		int score_effect;
		ScoreEffect() {
		}

		void initStart(int s, TestCell c) {
			score_effect = s;
			setTime(2000);
			setX(c.getCenterX());
			setY(c.getCenterY());
			TestGrid.this.startEffect(this);
		}

		public void paint(Graphics g) {
			TestGrid.this.drawNumber(g, score_effect, getX(), getY(), 96);
			// The number moves one pixel up and left on each paint.
			move(-1, -1);
		}
	}

	class TimerEffect extends Effect
	{
		int lastFrame;

		TimerEffect() {
		}

		void initStart() {
			setTime(10000);
			// 100 frames over 10 seconds means time changes every 100 ms; at the starting timeOff
			// of 100, a full 30000 drains in 30 seconds of idle play.
			setFrames(100);
			lastFrame = -1;
			TestGrid.this.startEffect(this);
		}

		public boolean isDone() {
			if (getFrame() != lastFrame) {
				if (TestGrid.this.inCellEffect()) {
					TestGrid.this.time += TestGrid.this.timeAdd;
					if (TestGrid.this.time> MAXTIME) TestGrid.this.time = MAXTIME;
				} else {
					TestGrid.this.time -= TestGrid.this.timeOff;
					// The gameOver flag makes sure gameOver runs only once.
					if (TestGrid.this.time <= 0 && !TestGrid.this.gameOver) TestGrid.this.gameOver();
				}
				lastFrame = getFrame();
			}
			if (super.isDone()) {
				// Each 10-second period increases the drain by 10 (up to half of MAXTIME) and
				// decreases the refill by 1 (down to 1), then restarts the effect.
				TestGrid.this.timeOff += 10;
				if (TestGrid.this.timeOff > MAXTIME/2) TestGrid.this.timeOff = MAXTIME/2;
				TestGrid.this.timeAdd--;
				if (TestGrid.this.timeAdd <= 0) TestGrid.this.timeAdd = 1;
				start();
			}
			// Never reports done, so the timer runs for the whole game.
			return false;
		}
	}

    public void persist(java.io.DataOutputStream dout) throws java.io.IOException {
		super.persist(dout);
		// Written after the superclass data in this order; the reading persist must match it.
		dout.writeInt(select);
		dout.writeInt(score_power);
		dout.writeInt(time);
		dout.writeInt(timeAdd);
		dout.writeInt(timeOff);
    }
	
    public void persist(java.io.DataInputStream din) throws java.io.IOException {
		super.persist(din);
		select = din.readInt();
		score_power = din.readInt();
		time = din.readInt();
		timeAdd = din.readInt();
		timeOff = din.readInt();
		// Starts the shown score at the restored value so it does not count up from zero.
		score_show = getScore();
    }
}

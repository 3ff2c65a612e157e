/*
 * Runs a match-three zombie board on top of Grid, where cells hold five body parts (types 0–4) or
 * three power-ups (gun, saw, bomb). A player swap, by click or drag, is tested in checkSwap, then
 * animated with ceSwap. Each settled frame, sample() clears runs of three and
 * head-over-body-over-legs zombies, scores them with the chaining multiplier score_power, and lets
 * cellEffect_done count each deleted part. The level is won when every part count reaches
 * count_tokill, and lost when the moves run out first. Inner Effect classes draw score pop-ups,
 * kill banners and the level-complete and game-over sequences, and persist saves this state for
 * resume.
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
import javax.microedition.media.Player;

public class BeZombiedGrid extends Grid{

	/**
	 * Kill severity, in rising order, that picks the text-box image in sample(); DIE_NONE shows
	 * the default box.
	 */
	static final int DIE_NONE = -1;
	static final int DIE_HALF = 1;
	static final int DIE_PART = 2;
	static final int DIE_FULL = 3;
	/**
	 * Part types 0–4 are the values init draws with App.getRandom(5); types 5–7 are power-ups, and
	 * every "type >= POWER_GUN" test treats all power-ups alike, so any new part type must stay
	 * below 5.
	 */
	static final int LEFTARM = 0;
	static final int LEGS = 1;
	static final int RIGHTARM = 2;
	static final int BODY = 3;
	static final int HEAD = 4;
	static final int POWER_GUN = 5;
	static final int POWER_SAW = 6;
	static final int POWER_BOMB = 7;
	/**
	 * Stored as a cell's effect param to choose the death animation in effectSample: burn frames,
	 * shot frames, or dissolve when neither is set.
	 */
	static final int PARAM_DIE_BURN = 1;
	static final int PARAM_DIE_SHOT = 2;
	/**
	 * SCORE_MOVE is paid per unused move during the level-complete sequence; the others are
	 * multiplied by score_power in addScore.
	 */
	static final int SCORE_MOVE = 100;
	static final int SCORE_HALF = 100;
	static final int SCORE_PART = 200;
	static final int SCORE_FULL = 1000;
	static final int SCORE_POWER = 20;
	/**
	 * Mapped to App sound keys by playSound.
	 */
	static final int SOUND_SAW = 1;
	static final int SOUND_GUN = 2;
	static final int SOUND_EXPLOSION = 3;
	static final int SOUND_ZOMBIE = 4;
	static final int SOUND_BONUS = 5;
	/**
	 * Recomputed in init as CELLHEIGHT/3, so a dropping cell covers one row in about three 50 ms
	 * steps, e.g. 60 px cells fall 20 px per step.
	 */
	static int DROPSPEED = 4;
	/**
	 * Pixels a running saw moves per sample.
	 */
	static int SAWSPEED = 4;
	static int MAXTIME = 40000;
	
	/**
	 * Vibration lengths passed to App.vibrate for plain matches, saw ticks, zombie kills and
	 * explosions.
	 */
	int VIBRA_BASIC = 40;
	int VIBRA_SAW = 20;
	int VIBRA_GHOST = 100;	
	int VIBRA_BIG = 200;	
	
	int dieType;
	/**
	 * -1 means nothing is selected, a value of 0 or more is the selected cell id, and -2 marks a
	 * drag swap whose button release uiClick must swallow.
	 */
	int select = -1;
	/**
	 * Displayed score; paint moves it toward getScore() a little each frame so the counter rolls
	 * up.
	 */
	int score_show;
	/**
	 * Chain multiplier: reset to 1 on each accepted swap and raised by one after every scored
	 * item, so later items in a cascade pay more.
	 */
	int score_power = 1;
	/**
	 * Kills of each part needed this level, from getKillsForLevel: 5 at level 1.
	 */
	int count_tokill = 5;
	/**
	 * Deleted cells of each part this level, raised in cellEffect_done and reset by nextLevel.
	 */
	int count_legs, count_head, count_left, count_right, count_body;
	/**
	 * Screen positions of the HUD; init replaces each default with a global value when one is set.
	 */
	int x_chead = 90, y_chead = 506;
	int x_cleft = 47, y_cleft = 533;
	int x_cright = 133, y_cright = 533;
	int x_cbody = 47, y_cbody = 578;
	int x_clegs = 133, y_clegs = 578;	
	int x_score = 317, y_score = 522;
	int x_level = 317, y_level = 575;
	int x_move = 26, y_move = 446, w_move = 307, h_move = 15;
	int y_levelcompletebox = 157;
	int x_nextkill = 180, y_nextkill = y_levelcompletebox + 116;
	/**
	 * The board is square by default: its height equals the display width.
	 */
	int x_grid = 0, y_grid = 73, w_grid = App.DISPLAYWIDTH, h_grid = w_grid;
	int level = 1;
	int move = 0;
	int max_moves = 20;
	/**
	 * Set by checkSwap to 0 or 1 and added to move after an accepted swap.
	 */
	int swapConsumption;
	int lastSound;
	/**
	 * True while LevelCompleteEffect runs; it hides the hover box and makes the moves bar flicker.
	 */
	boolean levelCompleteSequence;
	boolean gameOver;
	Image bg;
	Image imgBar;
	Image imgDieBox;
	Image imgOverlay;
	/**
	 * Number of times paint tiles imgOverlay per frame; each extra layer of the fade image darkens
	 * the board more.
	 */
	int overlayDepth;
	int x_textbox = 180, y_textbox = 37;
	boolean flashTextBox;
	/**
	 * The saw cell now running, painted again above all cells; effectStart sets it and effectDone
	 * clears it.
	 */
	ZombieCell cellTop = null;
	/**
	 * Written by ShowKillZombieEffect and copied into dieType at the start of each sample().
	 */
	int dieEffect = DIE_NONE;
	boolean blockReentry = false;
	Player plr = null;
	
	@Override
	public Cell createCell() {
		return new ZombieCell();
	}	

	public boolean setNumberStyle(String style) {
		return super.setNumberStyle(style);
	}		
	
	/**
	 * Reads the layout overrides, sizes the Grid to them, then either restores a saved game or
	 * builds a fresh 8×8 board.
	 */
	public void init(){
		
		imgDieBox = App.loadImage("/die_bezombied.png");
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;
		levelCompleteSequence = false;
		
		App.setSK2("$menu");
		App.setSK2TargetView(App.getGlobalValueInt("view.main"));
		
		x_textbox = App.getGlobalValueInt("x.textbox", x_textbox);
		y_textbox = App.getGlobalValueInt("y.textbox", y_textbox);
		
		x_chead = App.getGlobalValueInt("x.chead", x_chead);
		y_chead = App.getGlobalValueInt("y.chead", y_chead);
		x_cleft = App.getGlobalValueInt("x.cleft", x_cleft);
		y_cleft = App.getGlobalValueInt("y.cleft", y_cleft);
		x_cright = App.getGlobalValueInt("x.cright", x_cright);
		y_cright = App.getGlobalValueInt("y.cright", y_cright);
		x_cbody = App.getGlobalValueInt("x.cbody", x_cbody);
		y_cbody = App.getGlobalValueInt("y.cbody", y_cbody);
		x_clegs = App.getGlobalValueInt("x.clegs", x_clegs);
		y_clegs = App.getGlobalValueInt("y.clegs", y_clegs);
		x_score = App.getGlobalValueInt("x.score", x_score);
		y_score = App.getGlobalValueInt("y.score", y_score);		
		x_level = App.getGlobalValueInt("x.level", x_level);
		y_level = App.getGlobalValueInt("y.level", y_level);		
		x_move = App.getGlobalValueInt("x.move", x_move);
		y_move = App.getGlobalValueInt("y.move", y_move);
		w_move = App.getGlobalValueInt("w.move", w_move);
		h_move = App.getGlobalValueInt("h.move", h_move);
		y_levelcompletebox = App.getGlobalValueInt("y.levelcompletebox", y_levelcompletebox);
		x_nextkill = App.getGlobalValueInt("x.nextkill", x_nextkill);
		y_nextkill = App.getGlobalValueInt("y.nextkill", y_nextkill);
		
		x_grid = App.getGlobalValueInt("x.grid", x_grid);
		y_grid = App.getGlobalValueInt("y.grid", y_grid);
		w_grid = App.getGlobalValueInt("w.grid",w_grid);
		h_grid = App.getGlobalValueInt("h.grid", h_grid);
		
		// Grid's own bounds, used for cell placement and hit testing.
		x = x_grid;
		y = y_grid;
		w = w_grid;
		h = h_grid;
		
		// One eighth of the board width, e.g. a 360 px board gives 45 px cells.
		int cellSize = w/8;

		setScore(0);
		score_show = getScore();
		gameOver = false;

		// close() writes a non-empty "game.resume" value only when it saved an unfinished game.
		if (App.getGlobalValue("game.resume","").length() > 0){
			loadGame();
		}else{
			initByDimension(8, 8, cellSize);
		}
		
		// Set after the board is built or loaded, using the cell height then in effect.
		DROPSPEED = Grid.CELLHEIGHT/3;
		bg = App.loadImage("/gamebg.png");
		preloadImages();
	}

	void preloadImages() {
		setNumberStyle("numf"); //Must load anyway, fetch the image for the first time
		
		App.loadImage("/die_half.png"); //preload image for first use
		App.loadImage("/die_part.png");
		App.loadImage("/die_full.png");

		App.loadImage("/level_3.png");
		App.loadImage("/level_2.png");
		App.loadImage("/level_1.png");	
		
		App.loadImage("/white1.png");
		App.loadImage("/white2.png");
		App.loadImage("/white3.png");
		App.loadImage("/white4.png");	
		
		App.loadImage("/explode1.png");
		App.loadImage("/explode2.png");
		App.loadImage("/explode3.png");
		App.loadImage("/explode4.png");	
		
		App.loadImage("/power_saw.png");
		App.loadImage("/power_bomb.png");
		App.loadImage("/power_gun.png");		

		App.loadImage("/dissolve1.png");
		App.loadImage("/dissolve2.png");
		App.loadImage("/dissolve3.png");
		App.loadImage("/dissolve4.png");		
	}
	
	/**
	 * Saves only an unfinished game; gameOver() has already cleared the resume flag, so a lost
	 * game is never restored.
	 */
	public void close() {
		if (! gameOver) {
			saveGame();
			App.setGlobalValue("game.resume", "true");
		}
	}
	
	/**
	 * e.g. level 3 needs 15 of each part.
	 */
	int getKillsForLevel(int lvl) {
		return (lvl)*5;
	}

	/**
	 * Clears the overlay and per-part counts and restarts the move count; score, level-up target
	 * and max_moves carry over.
	 */
	void nextLevel(){
		imgOverlay = null;
		flashTextBox = false;
		overlayDepth = 1;		
		gameOver = false;
		level++;
		count_tokill = getKillsForLevel(level);
		count_body = 0;
		count_legs = 0;
		count_left = 0;
		count_right = 0;
		count_head = 0;
		move = 0;
	}

	// Main Grid Paint
	public void paint(Graphics g) {
		// Drawing order sets stacking: background, cells, running saw, hover and selection boxes,
		// counters, moves bar, overlay, then the text box on top.
		g.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		//Cells + Animations
		super.paint(g);

		
//      Paint the running saw over everything
		if (cellTop != null)
			cellTop.repaintTop(g);
		
//        Draw hover position
		
		Cell cHover = getCell(getHoverId());
		// The white hover box is hidden while a level-complete or game-over sequence plays.
		if (cHover != null && ! levelCompleteSequence && ! gameOver) {
			g.setColor(0xFFFFFFFF);
			g.drawRect(getCellLeft(cHover.getId()), getCellTop(cHover.getId()), CELLWIDTH-1, CELLHEIGHT-1);
		}
		
		// Closes the gap by 110 per frame while it exceeds 110, then 10, then 1, e.g. from 0
		// toward 250 it shows 110, 220, 230, 240, then counts up by one.
		if (score_show  < getScore()){
			if (score_show+100 < getScore()){
				score_show += 100;} //SLOW DOWN SCORE COUNT
			if (score_show+10 < getScore()){
				score_show += 10;
			}
			else{
				score_show += 1;
			}
		}

        // Only a real cell id draws the red box; -1 and -2 draw nothing.
        if (select > -1){
        	g.setColor(255, 0, 0);
			g.drawRect(getCellLeft(getCell(select).getId()), getCellTop(getCell(select).getId()), CELLWIDTH-1, CELLHEIGHT-1);
        }
        
		setNumberStyle("small");
		
//		Limit zombie parts count to toKill count, so it doesn't show that you killed more zombies than needed)
		if (count_head > count_tokill)
			count_head = count_tokill;
		
		if (count_body > count_tokill)
			count_body = count_tokill;
		
		if (count_left > count_tokill)
			count_left = count_tokill;
		
		if (count_right > count_tokill)
			count_right = count_tokill;
		
		if (count_legs > count_tokill)
			count_legs = count_tokill;
				
        // Each HUD number is the parts of that kind still needed, never below 0 thanks to the
        // clamps above.
        drawNumber(g, count_tokill-count_head, x_chead, y_chead, 96);
        drawNumber(g, count_tokill-count_left, x_cleft, y_cleft, 96);
        drawNumber(g, count_tokill-count_right, x_cright, y_cright, 96);
        drawNumber(g, count_tokill-count_body, x_cbody, y_cbody, 96);
        drawNumber(g, count_tokill-count_legs, x_clegs, y_clegs, 96);

        setNumberStyle("green");
        drawNumber(g, score_show,x_score, y_score, 10);
        drawNumber(g, level, x_level, y_level, 10);
        
        setNumberStyleDefault();
        
//        Moves Bar      
        
        float movewidth = (float) w_move/max_moves;
        float movenext = move*movewidth+movewidth;
        movewidth = move*movewidth;
        
        int barx = x_move;
        int bary = y_move;
        int barwidth = w_move;
        int barheight = h_move;
        
        // Clip is inset one pixel so both fills stay inside the bar frame; popClip restores the
        // previous clip.
        App.pushClip(g, barx+1, bary+1, barwidth-2, barheight-2);
        
        if (!levelCompleteSequence){
        	// With one move left, the segment for that move blinks red instead of showing dark
        	// green.
        	if (move == max_moves-1){
		        if (App.isFlashed()){
		            g.setColor(255, 0, 0);
		            g.fillRect(barx, bary, (int) movenext, barheight); //One move left.
		        }
        	}else{
	            g.setColor(0x24581F);
	            g.fillRect(barx, bary, (int) movenext, barheight);
        	}
        }
        
		if (levelCompleteSequence)
			//Color flash
			g.setColor(0x2CFE16 + (App.getRandom(100)));
		else
            g.setColor(0x2CFE16);

		g.fillRect(barx, bary, (int) movewidth, barheight);

        App.popClip(g);
        
		// Tiling the same fade image several times darkens the board; StartAndExitEffect raises
		// the depth to 3.
		if (imgOverlay != null){
			for (int i=0; i< overlayDepth; i++)
				fillTiles(g,imgOverlay);
		}
		
        // Reuses imgDieBox for the banner; sample() loads the kill box again once nextLevel has
        // cleared the counts.
        if (levelCompleteSequence){
	        if (App.isFlashed()){
	    		imgDieBox = App.loadImage("/levelcomplete.png");
	    		g.drawImage(imgDieBox, x_textbox, y_textbox, 96);	        	
	        }
		}else
		if ((dieType == DIE_NONE || App.isFlashed()) && (imgDieBox != null) && ((! flashTextBox) || App.isFlashed()))
			g.drawImage(imgDieBox, x_textbox, y_textbox, 96);
		
	}
	
	//UI METHODS
	
	boolean hoverSwapDone = false;
	/**
	 * When true, checkZombieMatchFromHead only detects a zombie and deletes nothing; checkSwap and
	 * ZombieCell.init use it for trial checks.
	 */
	boolean blockZombieCheckDie = false;
	
	@Override
	public void uiHover(Cell hoverCell, boolean hoverOn) {
		if (inCellEffect())
			return;
		int hid = getHoverId();
		
		if (! hoverSwapDone && hid != -1 && hoverCell.getId() != hid ) {
			hoverSwapDone = true;
			getCell(hid).select(false);
			hoverCell.select(false);
			if (checkSwap(hid, hoverCell.getId())){
		        score_power = 1;
		        // A saw dropped on a power-up combines with it; dropped on a part, it removes that
		        // part at once, calling cellEffect_done first so the kill still counts.
		        if (getCell(hid).getType() == POWER_SAW) {
		        	if (hoverCell.getType() >= POWER_GUN) {
		        		executeSuperPower(getCell(hid), hoverCell);
		        	}else{
		        		cellEffect_done(Cell.EFFECT_DELETE, hoverCell);
		        		deleteCell(hoverCell.getId());		        		
		        	}
				}
		        if (! inCellEffect())
		        	score_power = 1;
		        
	        	// The animated swap; when it ends, cellEffect_done fires any power-up that took
	        	// part.
	        	ceSwap(hid, hoverCell.getId());
	        	move += swapConsumption;
			} else
				App.playSound("snd.error");
			select = -2;
		}
	}
	
	/**
	 * Decides whether two cells may swap: they must be adjacent and not both power-ups. A power-up
	 * in the first slot is always allowed for free. Otherwise the cells are swapped on trial,
	 * checked for a zombie or a run of three at either spot, and swapped back, leaving the real
	 * move to ceSwap.
	 */
	private boolean checkSwap(int id1, int id2){
		boolean ret = false;
		if (areAdjacentCells(id1, id2)) {
        	swapConsumption = 0;
    		// Try not consume a move
        	if (getCell(id1).getType() >= POWER_GUN && getCell(id2).getType() >= POWER_GUN) {
            	ret = false;
        	} else {
        		if (getCell(id1).getType() >= POWER_GUN) {
                	ret = true;
            	}else{
	    			swapCells(id1, id2);
	    			
					// Detection only, so the trial layout does not delete a zombie.
					blockZombieCheckDie = true;
					if (checkZombieMatch(id1) || checkZombieMatch(id2)){
						ret = true;
					}else{
		    			ret = false;	            	
					}
					blockZombieCheckDie = false;
					if (! ret) {
						if (findMatchHor(id1).length >= 3)
			    			ret = true;
						else
						if (findMatchVer(id1).length >= 3)
			    			ret = true;
						else
						if (findMatchHor(id2).length >= 3)
			    			ret = true;
						else
						if (findMatchVer(id2).length >= 3)
			    			ret = true;
	        			// Reached whenever no zombie formed, so a swap that completes a zombie
	        			// costs no move while one that only makes a run costs one.
	        			swapConsumption = 1;
					}
	    			// Undoes the trial swap before the caller starts the animated swap.
	    			swapCells(id1, id2);
            	}
	    	}
		}
		
		return ret;
	}
	
	@Override
	public void uiClick(Cell clickCell, boolean pressed) {
		if (inCellEffect())
			return;
		
		if (select == -2){
			select = -1;
			hoverSwapDone = false;
		}else
		if (! pressed) {
			hoverSwapDone = false;
			if (select != -1) {
				if (select == clickCell.getId() ) {
					ceSelect(clickCell.getId(), false);
					select = -1;
	        	}
	        	else {
					getCell(select).select(false);
					if (checkSwap(select, clickCell.getId())) {
				        score_power = 1;
				        if (getCell(select).getType() == POWER_SAW) {
				        	if (clickCell.getType() >= POWER_GUN) {
				        		executeSuperPower(getCell(select), clickCell);
				        	}else{
				        		cellEffect_done(Cell.EFFECT_DELETE, clickCell);
				        		deleteCell(clickCell.getId());		        		
				        	}
						}
				        if (! inCellEffect())
				        	score_power = 1;
				        
			        	ceSwap(select, clickCell.getId());
			        	move += swapConsumption;
	    			} else
	    				App.playSound("snd.error");
					select = -1;
	        	}
			}
			else {
				select = clickCell.getId(); 
				ceSelect(clickCell.getId(), true);
			}
		}
	}
	
	/**
	 * Scores a row run and a column run found from one cell, each cell paying 2 × score_power,
	 * e.g. a run of three at multiplier 1 pays 2 + 4 + 6 = 12. Cells already in an effect are
	 * skipped, because sample() finds the same run again from each of its cells after the first
	 * has started deleting it.
	 */
	private void addScore(int[] hids, int[] vids) {
		int s = 2; // Base score
		
		if (hids.length >= 3) {
			for (int i = 0; i < hids.length; i++) {
				if (getCell(hids[i]).inEffect() == false)
					addScore(s, (ZombieCell) getCell(hids[i]));
			}
		}
		if (vids.length >= 3) {
			for (int i = 0; i < vids.length; i++) {
				// The cell on the row run's line was scored with that run.
				if (getCell(vids[i]).inEffect() == false && (hids.length < 3 || getCellGridY(vids[i]) != getCellGridY(hids[0])))
					addScore(s, (ZombieCell) getCell(vids[i]));
			}
		}
	}
	
	/**
	 * Starts a floating pop-up at the cell, adds the points, then raises the multiplier, e.g.
	 * SCORE_FULL at multiplier 1 pays 1000 and leaves score_power at 2.
	 */
	private void addScore(int s, ZombieCell c) {
			int i = s * score_power;
			ScoreEffect e = new ScoreEffect();
			e.initStart(i, c);
			addScore(i);
			score_power++;
	}	
	
	/**
	 * From any part, walks to the square where this zombie's head would sit (one row above the
	 * body) and delegates to checkZombieMatchFromHead. Arms look sideways for the body and legs
	 * look up for it. Power-up types match no branch and return false.
	 */
	boolean checkZombieMatch(int cellId) {
		Cell c = getCell(cellId);
		if (c.getType() == HEAD)
			return checkZombieMatchFromHead(cellId);
		
		if (c.getType() == LEFTARM) {
			Cell cellnav = getAdjacentCellRight(cellId);
			if (cellnav != null) {
				if (cellnav.getType() == BODY) {
					cellnav = getAdjacentCellTop(cellnav.getId());
					if (cellnav != null) {
						if (cellnav.getType() == HEAD)
							return checkZombieMatchFromHead(cellnav.getId());
					}
				}
			}
		}
		if (c.getType() == RIGHTARM) {
			Cell cellnav = getAdjacentCellLeft(cellId);
			if (cellnav != null) {
				if (cellnav.getType() == BODY) {
					cellnav = getAdjacentCellTop(cellnav.getId());
					if (cellnav != null) {
						if (cellnav.getType() == HEAD)
							return checkZombieMatchFromHead(cellnav.getId());
					}
				}
			}
		}
		if (c.getType() == LEGS) {
			Cell cellnav = getAdjacentCellTop(cellId);
			if (cellnav != null) {
				if (cellnav.getType() == BODY) {
					cellnav = getAdjacentCellTop(cellnav.getId());
					if (cellnav != null) {
						if (cellnav.getType() == HEAD)
							return checkZombieMatchFromHead(cellnav.getId());
					}
				}
			}
		}
		if (c.getType() == BODY) {
			Cell cellnav = getAdjacentCellTop(cellId);
			if (cellnav != null) {
				if (cellnav.getType() == HEAD)
					return checkZombieMatchFromHead(cellnav.getId());
			}
		}
		return false;
	}
	
	/**
	 * A zombie needs head, body and legs stacked in one column (half); one arm beside the body
	 * makes it part, both arms make it full. Unless blockZombieCheckDie is set, it deletes all
	 * pieces, marks them with the kill kind, scores once at the body, and returns whether a half
	 * zombie or better was found.
	 */
	boolean checkZombieMatchFromHead(int cellId) {
		boolean halfZombie = false;
		boolean partZombie = false;
		boolean fullZombie = false;
		
		Cell c = getCell(cellId);

		Cell body = null;
		Cell legs = null;
		Cell leftArm = null;
		Cell rightArm = null;
		
		if (c.getType() == HEAD) {
			body = getAdjacentCellBottom(cellId);
			if (body != null) {
				if (body.getType() == BODY) {
					legs = getAdjacentCellBottom(body.getId());
					if (legs != null) {
						if (legs.getType() == LEGS) {
							halfZombie = true;
							leftArm = getAdjacentCellLeft(body.getId());
							if (leftArm != null) {
								if (leftArm.getType() != LEFTARM) {
									leftArm = null;
								}
							}
							rightArm = getAdjacentCellRight(body.getId());
							if (rightArm != null) {
								if (rightArm.getType() != RIGHTARM) {
									rightArm = null;
								}
							}
							
							if (rightArm == null && leftArm == null) {
								partZombie = false;
							}else{
								partZombie = true;
							}
							
							if (rightArm != null && leftArm != null) {
								fullZombie = true;
							}else{
								fullZombie = false;
							}
						}
					}
				}
			}
		}
		
		if (halfZombie && ! blockZombieCheckDie) {
			App.vibrate(VIBRA_GHOST);
			
			// Delete the parts
			ceDelete(cellId);
			((ZombieCell) c).dieHalfZombie = halfZombie;
			((ZombieCell) c).diePartZombie = partZombie;
			((ZombieCell) c).dieFullZombie = fullZombie;
			
			ceDelete(body.getId());
			((ZombieCell) body).dieHalfZombie = halfZombie;
			((ZombieCell) body).diePartZombie = partZombie;
			((ZombieCell) body).dieFullZombie = fullZombie;
			((ZombieCell) body).createPowerUp = POWER_SAW;
			if (partZombie)
				((ZombieCell) body).createPowerUp = POWER_BOMB;
			if (fullZombie)
				((ZombieCell) body).createPowerUp = POWER_GUN;
			ceDelete(legs.getId());
			((ZombieCell) legs).dieHalfZombie = halfZombie;
			((ZombieCell) legs).diePartZombie = partZombie;
			((ZombieCell) legs).dieFullZombie = fullZombie;
			
			if (leftArm != null) {
				ceDelete(leftArm.getId());
				((ZombieCell) leftArm).dieHalfZombie = halfZombie;
				((ZombieCell) leftArm).diePartZombie = partZombie;
				((ZombieCell) leftArm).dieFullZombie = fullZombie;
			}
			if (rightArm != null) {
				ceDelete(rightArm.getId());
				((ZombieCell) rightArm).dieHalfZombie = halfZombie;
				((ZombieCell) rightArm).diePartZombie = partZombie;
				((ZombieCell) rightArm).dieFullZombie = fullZombie;
			}
			// Only the highest kill kind is paid, e.g. a full zombie pays 1000 × score_power
			// rather than 1000 + 200 + 100.
			if (fullZombie) {
				addScore(SCORE_FULL, (ZombieCell) body);
			}else
			if (partZombie) {
				addScore(SCORE_PART, (ZombieCell) body);
			}else
			if (halfZombie) {
				addScore(SCORE_HALF, (ZombieCell) body);
			}
			
			playSound(SOUND_ZOMBIE);
		}
		
		
		return halfZombie;
	}
	
	/**
	 * Runs once per frame. It takes the current kill banner type, updates the Grid, and picks the
	 * text-box image. Once all animations have stopped, it clears every zombie and run on the
	 * board, then checks for win or loss.
	 */
	public void sample() {
		dieType = dieEffect;
		super.sample();
		// After the objectives are met the level-complete banner owns the text box, so this image
		// is left alone.
		if (! areObjectivesDone() && ! gameOver){
			if (dieType == DIE_NONE)
				imgDieBox = App.loadImage("/die_bezombied.png");
			else
			if (dieType == DIE_HALF)
				imgDieBox = App.loadImage("/die_half.png");
			else
			if (dieType == DIE_PART)
				imgDieBox = App.loadImage("/die_part.png");
			else
			if (dieType == DIE_FULL)
				imgDieBox = App.loadImage("/die_full.png");
		}
		
		// Matches are only looked for on a settled board, so falling cells are never cleared
		// halfway through a drop.
		if (! inCellEffect()) {
			for (int i = 0; i < getCellCount(); i++) {
				
				int[] vmatch = findMatchVer(i);
				int[] hmatch = findMatchHor(i);

				// When cell i heads a zombie, that zombie is deleted and i's runs are not handled
				// in this pass; they are found again, if still present, once the board settles.
				if (! checkZombieMatchFromHead(i)) {
					addScore(hmatch, vmatch);
					if (vmatch.length >= 3) {
						ceDelete(vmatch);
						App.vibrate(VIBRA_BASIC);
					}

					if (hmatch.length >= 3) {
						ceDelete(hmatch);
						App.vibrate(VIBRA_BASIC);
					}
				}
			}
			//Check objective
			if (! inCellEffect() && areObjectivesDone() && ! isUIBlocked()){
				levelComplete();
			}
			// Game over is checked only after all effects end, so a cascade on the last move may
			// still complete the level. It starts once, not again on every following frame.
			if (! inCellEffect() && move >= max_moves && ! areObjectivesDone() && ! gameOver){
				gameOver();
			}
		}
	}
	

	/**
	 * Clears the resume flag so neither close() nor the next init restores the lost game, then
	 * runs the game-over sequence.
	 */
	void gameOver(){
		App.setGlobalValue("game.resume","");
		App.setGlobalValue("game.no-resume", "true");
		gameOver = true;
		score_show = getScore();
		new StartAndExitEffect().initStart();
	}
	

	/**
	 * Every one of the five parts must reach the target; extra kills of one part do not make up
	 * for another.
	 */
	boolean areObjectivesDone(){
		return (count_body >= count_tokill && count_legs >= count_tokill && count_left >= count_tokill && count_right >= count_tokill && count_head >= count_tokill);
	}
	
	
	void levelComplete(){
		new LevelCompleteEffect().initStart();
	}
	
	@Override
	public void persist(DataOutputStream dout) throws IOException {
		super.persist(dout);
		dout.writeInt(select);
		dout.writeInt(score_power);
		dout.writeInt(dieType);
		dout.writeBoolean(flashTextBox);
		dout.writeInt(level);
		dout.writeInt(move);
		dout.writeInt(max_moves);
		dout.writeInt(overlayDepth);
		dout.writeBoolean(levelCompleteSequence);
		dout.writeInt(count_legs);
		dout.writeInt(count_head);
		dout.writeInt(count_left);
		dout.writeInt(count_right);
		dout.writeInt(count_body);
		dout.writeInt(count_tokill);
	}
	
	@Override
	public void persist(DataInputStream din) throws IOException {
		super.persist(din);
		select = din.readInt();
		score_power = din.readInt();
		// The restored score is shown as-is instead of rolling up from zero.
		score_show = getScore();
		dieType = din.readInt();
		flashTextBox = din.readBoolean();
		level = din.readInt();
		move = din.readInt();
		max_moves = din.readInt();
		overlayDepth = din.readInt();
		levelCompleteSequence = din.readBoolean();
		count_legs = din.readInt();
		count_head = din.readInt();
		count_left = din.readInt();
		count_right = din.readInt();
		count_body = din.readInt();
		count_tokill = din.readInt();
	}

	/**
	 * Game-over sequence: blocks input for 4 s, blinks the game-over box over a darkening fade,
	 * then switches to the game-over view.
	 */
	class StartAndExitEffect extends Effect {
		Image imgE;
		
		void initStart(){
			setTime(4000);
			blockUI(true);
			startEffect(this);
			imgDieBox = App.loadImage("/gameover.png");
			imgOverlay = App.loadImage("/fadeblack.png");
			flashTextBox = true;
			overlayDepth = 1;
		}
		
		public boolean isDone(){
			boolean ret = super.isDone();
			if (ret){
				App.activateView(App.getGlobalValueInt("view.gameover"));
			}
			return ret;
		}
		
		public void paint(Graphics g){
			// Overlay layers grow 1 → 2 → 3 over the first paints, then stay at 3.
			overlayDepth++;
			if (overlayDepth > 3)
				overlayDepth = 3;
		}
	}
	
	/**
	 * A points pop-up that drifts one pixel up and left per paint across 10 frames in 2 s, drawn
	 * in the "numf" style for its last two frames.
	 */
	class ScoreEffect extends Effect{

		int score_effect;

		void initStart(int s, ZombieCell c){
			score_effect = s;
			setTime(2000);
			setFrames(10);
			setX(c.getCenterX());
			setY(c.getCenterY());
			startEffect(this);
		}

		public void paint(Graphics g) {
			if (getFrame() >= 8)
				setNumberStyle("numf");
			drawNumber(g, score_effect, getX(), getY(), 96);
			move(-1, -1);
			if (getFrame() >= 8)
				setNumberStyleDefault();
		}
	}

	public void cellEffect_done(int effect, Cell c){
		super.cellEffect_done(effect, c);
		
		// A swap on a power-up fires it. A delete is a cell's death and advances that part's kill
		// count.
		if (effect == Cell.EFFECT_SWAP && c.getType() >= POWER_GUN){
			executePowerUp(c);
		}
		
		if (effect == Cell.EFFECT_DELETE) {
			// Counts may run past count_tokill; paint clamps them for display.
			if (c.getType() == HEAD)
				count_head++;
			if (c.getType() == LEFTARM)
				count_left++;
			if (c.getType() == RIGHTARM)
				count_right++;
			if (c.getType() == LEGS)
				count_legs++;
			if (c.getType() == BODY)
				count_body++;
		}
	}
	
	/**
	 * Combines a power-up with another. A saw target is simply removed; any other target is fired.
	 * If the first is a running saw, it then turns: a sideways saw turns down, or reverses on the
	 * bottom row, and an upright saw turns right in columns 0–4 and left beyond.
	 */
	private void executeSuperPower(Cell power, Cell targetPower) {
		if (power == null || targetPower == null)
			return;
		
		// A bomb sets its param to 1 before it explodes, so this stops a neighbour from setting it
		// off a second time.
		if (targetPower.getEffectParam() != 0)
			return;
			
		if (targetPower.getType() == POWER_SAW)
			ceDelete(targetPower.getId());
		else
			executePowerUp(targetPower);
		
		if (power.getType() == POWER_SAW) {
			if (power.getEffectState() == ZombieCell.EFFECT_SAW_LEFT || power.getEffectState() ==ZombieCell.EFFECT_SAW_RIGHT){
				int direction = power.getEffectState();
				// The running effect is cleared so the new saw direction can start.
				power.clearEffect();
				if (getCellGridY(power.getId()) == 7) {
					if (direction == ZombieCell.EFFECT_SAW_LEFT) {
						ceCustom(power.getId(), ZombieCell.EFFECT_SAW_RIGHT);
					} else {
						ceCustom(power.getId(), ZombieCell.EFFECT_SAW_LEFT);
					}
				} else {
					ceCustom(power.getId(), ZombieCell.EFFECT_SAW_DOWN);
				}
			}else if (power.getEffectState() == ZombieCell.EFFECT_SAW_UP || power.getEffectState() ==ZombieCell.EFFECT_SAW_DOWN){
				power.clearEffect();
				if (getCellGridX(power.getId()) <= 4)
					ceCustom(power.getId(), ZombieCell.EFFECT_SAW_RIGHT);
				else
					ceCustom(power.getId(), ZombieCell.EFFECT_SAW_LEFT);
			}
		}
	}
	
	/**
	 * Fires a power-up. The gun shoots every cell of the type it was swapped with. The saw cuts
	 * away from the cell it was swapped with. The bomb burns the cells around it and chains into
	 * any power-ups among them.
	 */
	private void executePowerUp(Cell c) {
		if (c.getType() == POWER_GUN) {
			App.vibrate(VIBRA_BIG);
			int lastSwap = c.getLastSwap();
			int typeToKill = HEAD;
			if (lastSwap > -1) {
				typeToKill = getCell(c.getLastSwap()).getType();
			}
			
			// A gun swapped with another power-up fires that one too, then shoots heads.
			if (typeToKill >= POWER_GUN) {
				typeToKill = HEAD;
				executeSuperPower(c, getCell(c.getLastSwap()));
			}
			
			for (int i = 0; i < getCellCount(); i++) {
				Cell ic = getCell(i);

				if (ic.getType() == typeToKill) {
					// PARAM_DIE_SHOT makes these cells play the shot animation in effectSample.
					ic.setEffectParam(PARAM_DIE_SHOT);
					ceDelete(ic.getId());					
					addScore(SCORE_POWER, (ZombieCell) ic);						
				}
			}
			// The gun's running effect is cleared so its own delete animation can start.
			c.clearEffect();
			ceDelete(c.getId());
			playSound(SOUND_GUN);
		}
		if (c.getType() == POWER_SAW) {
			// Saw away from the cell it was swapped with
        	int efx = ZombieCell.EFFECT_SAW_RIGHT;
        	int swapId = c.getLastSwap();
        	if (swapId != -1) {
				Cell sc = getAdjacentCellLeft(c.getId());
				if (sc != null) {
					if (sc.getId() == swapId)
						efx = ZombieCell.EFFECT_SAW_RIGHT;
				}
				sc = getAdjacentCellRight(c.getId());
				if (sc != null) {
					if (sc.getId() == swapId)
						efx = ZombieCell.EFFECT_SAW_LEFT;
				}
				sc = getAdjacentCellBottom(c.getId());
				if (sc != null) {
					if (sc.getId() == swapId)
						efx = ZombieCell.EFFECT_SAW_UP;
				}
				sc = getAdjacentCellTop(c.getId());
				if (sc != null) {
					if (sc.getId() == swapId)
						efx = ZombieCell.EFFECT_SAW_DOWN;
				}
        	}
			ceCustom(c.getId(), efx);
		}
		// Burns the 3×3 block around the bomb: three cells above, three below, and one on each
		// side. Parts are deleted with PARAM_DIE_BURN and score SCORE_POWER each; power-ups are
		// chained through executeSuperPower.
		if (c.getType() == POWER_BOMB) {
			c.setEffectParam(1);
			c.clearEffect();
			ceDelete(c.getId());
			
			// The bomb's id still locates its neighbours after its own ceDelete has started.
			Cell ac = getAdjacentCellTop(c.getId());
			Cell l;
			Cell r;
			if (ac != null) {
				l = getAdjacentCellLeft(ac.getId());
				r = getAdjacentCellRight(ac.getId());
				if (ac.getType() < POWER_GUN) {
					addScore(SCORE_POWER, (ZombieCell) ac);					
					ac.setEffectParam(PARAM_DIE_BURN);
					ac.clearEffect();
					ceDelete(ac.getId());
				} else {
					executeSuperPower(c, ac);
				}
				if (l != null){
					if (l != null && l.getType() < POWER_GUN) {
						addScore(SCORE_POWER, (ZombieCell) l);
						l.setEffectParam(PARAM_DIE_BURN);
						l.clearEffect();
						ceDelete(l.getId());
					} else {
						executeSuperPower(c, l);
					}
				}
				if (r != null){
					if (r.getType() < POWER_GUN) {
						addScore(SCORE_POWER, (ZombieCell) r);
						r.setEffectParam(PARAM_DIE_BURN);
						r.clearEffect();
						ceDelete(r.getId());
					} else {
						executeSuperPower(c, r);			}
				}
			}
			ac = getAdjacentCellBottom(c.getId());
			if (ac != null) {
				l = getAdjacentCellLeft(ac.getId());
				r = getAdjacentCellRight(ac.getId());
				if (ac.getType() < POWER_GUN) {
					addScore(SCORE_POWER, (ZombieCell) ac);						
					ac.setEffectParam(PARAM_DIE_BURN);
					ac.clearEffect();
					ceDelete(ac.getId());
				} else {
					executeSuperPower(c, ac);
				}
				if (l != null) {
					if (l.getType() < POWER_GUN) {
						addScore(SCORE_POWER, (ZombieCell) l);
						l.setEffectParam(PARAM_DIE_BURN);
						l.clearEffect();
						ceDelete(l.getId());
					} else {
						executeSuperPower(c, l);						
					}
				}
				if (r != null){
					if (r.getType() < POWER_GUN) {
						addScore(SCORE_POWER, (ZombieCell) r);						
						r.setEffectParam(PARAM_DIE_BURN);
						r.clearEffect();
						ceDelete(r.getId());
					} else {
						executeSuperPower(c, r);						
					}
				}
			}
			ac = getAdjacentCellLeft(c.getId());
			if (ac != null){
				if (ac.getType() < POWER_GUN) {
					ac.setEffectParam(PARAM_DIE_BURN);
					ac.clearEffect();
					ceDelete(ac.getId());
					addScore(SCORE_POWER, (ZombieCell) ac);					
				} else {
					executeSuperPower(c, ac);					
				}
			}
			ac = getAdjacentCellRight(c.getId());
			if (ac != null){
				if (ac.getType() < POWER_GUN) {
					ac.setEffectParam(PARAM_DIE_BURN);
					ac.clearEffect();
					ceDelete(ac.getId());
					addScore(SCORE_POWER, (ZombieCell) ac);								
				} else {
					executeSuperPower(c, ac);
				}
			}
			playSound(SOUND_EXPLOSION);
		}
	}
	

	@Override
	public void keyPressed(int key, int action) {
		super.keyPressed(key, action);
	}	
	
	/**
	 * Does nothing while sound is off, and only the four handled constants play anything.
	 */
	void playSound(int snd){
			if (App.isSoundOn()){
				if (snd == SOUND_SAW)
					App.playSound("snd.chainsaw");
				if (snd == SOUND_GUN)
					App.playSound("snd.shotgun");
				if (snd == SOUND_EXPLOSION)
					App.playSound("snd.dynamite");
				if (snd == SOUND_ZOMBIE)
					App.playSound("snd.zombie");
			}
	}
	
	/**
	 * Grid cell that draws a part or power-up image and runs the drop, death and saw animations.
	 * effectStart and effectSample treat any effect above EFFECT_CUSTOM as a saw, so the four saw
	 * ids depend on being greater than it.
	 */
	class ZombieCell extends Cell {		
		static final int EFFECT_SAW_DOWN = 101;
		static final int EFFECT_SAW_UP = 102;
		static final int EFFECT_SAW_RIGHT = 103;
		static final int EFFECT_SAW_LEFT = 104;		
		
		/**
		 * Current death-animation frame, advanced every 100 ms in effectSample.
		 */
		int frame = 0;
		/**
		 * Paces the drop steps (50 ms) and the death frames (100 ms).
		 */
		Effect timer = new Effect();
		/**
		 * Death animations draw at the centre taken when deletion began.
		 */
		int x_effect;
		int y_effect;
		/**
		 * Power-up type this cell turns into when emptied, or -1 for none.
		 */
		int createPowerUp; 
		boolean dieHalfZombie;
		boolean dieFullZombie;
		boolean diePartZombie;
		Image img;
		Image imgFrame;

		/**
		 * During a death animation, draws the frame over the part image. A zombie piece shows its
		 * part only for the first four white-flash frames, and the explosion frames after that
		 * alone.
		 */
		public void paint(Graphics g) {		
			if (! isEmpty()) {
				if (imgFrame != null) {
					if (dieHalfZombie) {
				 		if (frame <= 3 && img != null)
					 			g.drawImage(img, x_effect, y_effect, 96);
					}else
						if (img != null)
							g.drawImage(img, x_effect, y_effect, 96);
				 	g.drawImage(imgFrame, x_effect, y_effect, 96);
				}else{
					if (getEffectState() != 8 || App.isFlashed()) {
						if (img != null)
							g.drawImage(img, getCenterX(), getCenterY(), 96);
					}	//Blink while in effect state 8
				}
			}
		}
		
		/**
		 * Paints this running saw again with its offset applied by translating the Graphics, so it
		 * shows above the neighbour it is cutting; the translation is undone afterwards.
		 */
		public void repaintTop(Graphics g) {
			int tx = this.paint_offset_x;
			int ty = this.paint_offset_y;
			if (tx != 0 || ty != 0) 
				g.translate(tx, ty);
			paint(g);
			if (tx != 0 || ty != 0) 
				g.translate(-tx, -ty);
		}

		public void effectDone(int effect) {
			super.effectDone(effect);
			// Saw effects (above EFFECT_CUSTOM) end by removing the saw itself and turning auto-drop
			// back on.
			if (effect > EFFECT_CUSTOM) {
				cellTop = null;
				ceDelete(getId());
				autoDrop(true);
			}
		}
		
		/**
		 * Resets the frame and vertical offset. Delete starts a white flash for zombie pieces or
		 * an explosion for others. A saw becomes cellTop, and an upward saw pauses auto-drop until
		 * effectDone turns it back on.
		 */
		public void effectStart(int effect) {
			super.effectStart(effect);
			frame = 0;
			paint_offset_y = 0;
			// Drop and new start the cell one row higher and slide it down DROPSPEED px every
			// 50 ms until its offset reaches 0.
			if (effect == EFFECT_DROP || effect == EFFECT_NEW) {
				paint_offset_y = paint_offset_y - Grid.CELLHEIGHT;
				timer.setTime(50);
				timer.start();
			}else
			if (effect == EFFECT_DELETE) {
				// Fixed here so the death animation stays put even if the cell is later moved.
				x_effect = getCenterX();
				y_effect = getCenterY();
				if (dieHalfZombie) {
					imgFrame = App.loadImage("/white1.png");
				}else{
					imgFrame = App.loadImage("/explode1.png");
				}
			}else
			if (effect > EFFECT_CUSTOM) {
				cellTop = this;
				if (effect==EFFECT_SAW_UP)
					autoDrop(false);
				playSound(SOUND_SAW);
			}
		}
		
		/**
		 * Advances a saw SAWSPEED px per call toward its neighbour. On reaching a new cell (offset
		 * 0), it destroys that neighbour or combines with it if it is a power-up. Once the offset
		 * reaches the image size it swaps into that spot and starts over, e.g. 4 px steps cross a
		 * 45 px cell in 12 calls. At the board edge it deletes itself. Returns false while still
		 * cutting.
		 */
		private boolean sampleSaw(int effect) {
			App.vibrate(VIBRA_SAW);

			boolean ret = true;
			if (effect == EFFECT_SAW_RIGHT) {
				Cell r = getAdjacentCellRight(getId());
				if (r != null) {
					if (paint_offset_x == 0) {
						if (r.getType() >= POWER_GUN) {
				    		executeSuperPower(this, r);
				    	}else{
				    		ceDelete(r.getId());
				    		addScore(SCORE_POWER, (ZombieCell) r);							
				    	}
					}
					
					paint_offset_x += SAWSPEED;
					paint_offset_y = 0;
					// A one-pixel jitter on the other axis makes the saw shake.
					paint_offset_y = 1-App.getRandom(2);
					if (paint_offset_x >= img.getWidth()) {
						swapCells(getId(), r.getId());
						paint_offset_x = 0;
					}
					ret = false;
				} else {
					ceDelete(getId());
				}
			}else
			if (effect == EFFECT_SAW_LEFT) {
				Cell l = getAdjacentCellLeft(getId());
				if (l != null) {
					if (paint_offset_x == 0) {
						if (l.getType() >= POWER_GUN) {
				    		executeSuperPower(this, l);
				    	}else{
				    		ceDelete(l.getId());
				    		addScore(SCORE_POWER, (ZombieCell) l);				    		
				    	}					
					}
					paint_offset_x -= SAWSPEED;
					paint_offset_y = 0;
					paint_offset_y = 1-App.getRandom(2);
					if (-paint_offset_x >= img.getWidth()) {
						swapCells(getId(), l.getId());
						paint_offset_x = 0;
					}
					ret = false;
				} else {
					ceDelete(getId());
				}
			}else 
				if (effect == EFFECT_SAW_UP) {
				Cell t = getAdjacentCellTop(getId());
				if (t != null) {
					if (paint_offset_y == 0) {
						if (t.getType() >= POWER_GUN) {
				    		executeSuperPower(this, t);
						}else{
							ceDelete(t.getId());
							addScore(SCORE_POWER, (ZombieCell) t);								
						}
					}
					paint_offset_y -= SAWSPEED;
					paint_offset_x = 0;
					paint_offset_x = 1-App.getRandom(2);
					if (-paint_offset_y >= img.getHeight()) {
						swapCells(getId(), t.getId());
						paint_offset_y = 0;
					}
					ret = false;
				} else {
					ceDelete(getId());
				}
			}else 
				if (effect == EFFECT_SAW_DOWN) {
				Cell b = getAdjacentCellBottom(getId());
				if (b != null) {
					if (paint_offset_y == 0) {
						if (b.getType() >= POWER_GUN) {
				    		executeSuperPower(this, b);
						}else{
							ceDelete(b.getId());
							addScore(SCORE_POWER, (ZombieCell) b);
						}
					}
					
					paint_offset_y += SAWSPEED;
					paint_offset_x = 0;
					paint_offset_x = 1-App.getRandom(2);
					if (paint_offset_y >= img.getWidth()) {
						swapCells(getId(), b.getId());
						paint_offset_y = 0;
					}
					ret = false;
				} else {
					ceDelete(getId());
				}
			}
			return ret;
		}
		
		/**
		 * Returns false to keep the effect running. Drop and new cells slide DROPSPEED px every 50
		 * ms until their offset reaches 0. Delete steps a death animation every 100 ms until the
		 * last frame is held.
		 */
		public boolean effectSample(int effect) {			
			boolean ret = super.effectSample(effect);

			if (effect > EFFECT_CUSTOM) {
				ret = sampleSaw(effect) && ret;
			}else
			if (effect == EFFECT_DROP || effect == EFFECT_NEW) {					
				if (timer.isDone()){
					paint_offset_y = paint_offset_y + DROPSPEED;
					if (paint_offset_y >= 0){
						paint_offset_y = 0;
					}else {
						timer.setTime(50);
						timer.start();
						ret = false;
					}
				}else
					ret = false;
			}else
			if (effect == EFFECT_DELETE) {
				
				// The kill kind only rises: none or half takes this cell's kind, and part can
				// still become full, so the banner shows the worst kill among the dying cells.
				if (dieType == DIE_NONE || dieType == DIE_HALF) {
					if (dieHalfZombie)
						dieType = DIE_HALF;
					if (diePartZombie)
						dieType = DIE_PART;
					if (dieFullZombie)
						dieType = DIE_FULL;
				}
				if (dieType == DIE_PART && dieFullZombie)
					dieType = DIE_FULL;				
				if (timer.isDone()) {
					// Each frame step starts a 3 s banner carrying the current kill kind.
					ShowKillZombieEffect sk = new ShowKillZombieEffect();
					sk.dieTypeEffect = dieType;
					sk.initStart();					
					frame++;
					// Zombie pieces play white2–white4 for frames 1–3 and explode1–explode4 for
					// frames 4–7, then hold at 7. Other cells play burn, shot or dissolve images
					// 2–5 for frames 1–4, then hold at 4.
					if (dieHalfZombie) {
						if (frame >= 8) {
							frame = 7;
							return ret;
						}
						if (frame <= 3) {
							imgFrame = App.loadImage("/white" + (frame + 1)
								+ ".png");
						} else {
							imgFrame = App.loadImage("/explode" + (frame -3)
								+ ".png");
						}
					} else {
						if (frame >= 5) {
							frame = 4;
							return ret;
						}else {
							if (getEffectParam() == PARAM_DIE_BURN){
								if (frame == 1) {
									App.vibrate(VIBRA_BIG);
								}
								imgFrame = App.loadImage("/burn" + (frame + 1)
										+ ".png");							
							}else
							if (getEffectParam() == PARAM_DIE_SHOT)
								imgFrame = App.loadImage("/shot" + (frame + 1)
										+ ".png");
							else
								imgFrame = App.loadImage("/dissolve" + (frame + 1)
										+ ".png");
						}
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
		
		/**
		 * Power-ups never match anything, so they never form runs.
		 */
		public boolean isMatch(Cell checkCell) {
			return (getType()<POWER_GUN)? super.isMatch(checkCell):false;
		}

		/**
		 * Clears death and power-up state, then draws random part types until one is found that
		 * forms neither a zombie nor a run of three where it sits. The check runs with
		 * blockZombieCheckDie set, so nothing is deleted.
		 */
		public void init() {
			this.createPowerUp = -1;
			this.dieHalfZombie = false;
			this.dieFullZombie = false;
			this.diePartZombie = false;
			imgFrame = null;
			frame = 0;
			setType(-1);
			state = STATE_ACTIVE;
			// Pick a random part that doesn't already form a match
			while (getType() == -1) {
				setType(App.getRandom(5));
				
				blockZombieCheckDie = true;
				if (! checkZombieMatch(getId())){
					int[] match = findMatchHor(getId());
					if (match.length >= 3)
						setType(-1);
					else {
						match = findMatchVer(getId());
						if (match.length >= 3)
							setType(-1);
					}
				}else{
					setType(-1);
				}
				blockZombieCheckDie = false;
			}
			this.img = App.loadImage("/cube_" + getType() + ".png");
		}
		
		@Override
		public void persist(DataOutputStream dout) throws IOException {
			super.persist(dout);
			dout.writeInt(frame);
			dout.writeBoolean(dieHalfZombie);
			dout.writeBoolean(diePartZombie);
			dout.writeBoolean(dieFullZombie);
			dout.writeInt(createPowerUp);
			dout.writeInt(x_effect);
			dout.writeInt(y_effect);
		}
		
		/**
		 * Power-ups get their own image, because cube images exist per part type. A new timer is
		 * made so a restored cell starts with fresh timing.
		 */
		@Override
		public void persist(DataInputStream din) throws IOException {
			super.persist(din);
			frame = din.readInt();
			dieHalfZombie = din.readBoolean();
			diePartZombie = din.readBoolean();
			dieFullZombie = din.readBoolean();
			createPowerUp = din.readInt();
			x_effect = din.readInt();
			y_effect = din.readInt();
			if (getType() == POWER_GUN){
				img = App.loadImage("/power_gun.png");
			}else
			if (getType() == POWER_BOMB){
				img = App.loadImage("/power_bomb.png");
			}else
			if (getType() == POWER_SAW){
				img = App.loadImage("/power_saw.png");
			}else{
				img = App.loadImage("/cube_" + getType() + ".png");
			}
			timer = new Effect();
		}
		
		/**
		 * An emptied zombie body comes back at once as its power-up. The type is set after newCell
		 * so the power-up type is kept, and the image is switched to match.
		 */
		public void setEmpty() {
			super.setEmpty();
			if(createPowerUp >= POWER_GUN) {
				int power = createPowerUp;
				BeZombiedGrid.this.newCell(getId());
				setType(power);
				if (getType() == POWER_GUN){
					img = App.loadImage("/power_gun.png");
				}
				if (getType() == POWER_BOMB){
					img = App.loadImage("/power_bomb.png");
				}
				if (getType() == POWER_SAW){
					img = App.loadImage("/power_saw.png");
				}
			}
			
		}
	}
	
	/**
	 * Carries a kill kind into dieEffect for 3 s, which paint uses to blink the matching text box.
	 */
	class ShowKillZombieEffect extends Effect {
		int dieTypeEffect;
		
		void initStart() {
			setTime(3000);
			startEffect(this);
		}
		
		/**
		 * Keeps dieEffect at this kill type while the banner runs and resets it to DIE_NONE when
		 * it ends.
		 */
		public void sample() {
			super.sample();
			dieEffect = dieTypeEffect;
		}
		
		public boolean isDone() {
			boolean ret = false;
			if (super.isDone()) {
				dieEffect = DIE_NONE;
				ret = true;
			}
			return ret;
		}
	}
	
	/**
	 * Level-complete sequence. Banner images slide in, and each frame turns one unused move into
	 * SCORE_MOVE points while filling the bar. The images then slide out, and only after they have
	 * gone does the next level start.
	 */
	class LevelCompleteEffect extends Effect {
		Image imgTop;
		Image imgDestroy;
		Image imgBox;
		/**
		 * Copied from the layout value when the effect is created.
		 */
		int y_box = y_levelcompletebox;
		int xanim;
		int yanim;
		int remainingMoves;
		int lastFrame;
		boolean animIn;
		boolean animActive;
		
		void initStart(){
			App.setSK2("");
			App.setSK2TargetView(App.SYSTEMVIEW_NONE);
			imgTop = App.loadImage("/level_3.png");			
			imgDestroy = App.loadImage("/level_2.png");			
			imgBox = App.loadImage("/level_1.png");			
			// Both animated images start half their size off-screen.
			xanim = -(imgBox.getWidth() / 2 );
			yanim = -(imgTop.getHeight() / 2 );
			animIn = true;
			animActive = true;
			levelCompleteSequence = true;
			remainingMoves = max_moves-move;
			int framesInit = remainingMoves;
			// 250 ms per remaining move plus one, but at least 5 s, e.g. 8 moves left gives 2250
			// ms, raised to 5000, over 10 frames.
			int time = (remainingMoves + 1) * 250;
			if (time < 5000)
				time = 5000;
			setTime(time);
			setFrames(framesInit + 2);
			blockUI(true);
			startEffect(this);
		}
		
		/**
		 * Slides the box toward the centre and the top image toward its row by w/5 per call; once
		 * animIn is cleared both slide back up and left.
		 */
		public void sample(){
			if (animIn){
				if (xanim < w /2)
					xanim += w / 5;
				else{
					xanim = w / 2;
					animActive = false;
				}
				if (yanim < y_levelcompletebox - imgTop.getHeight()/2)
					yanim += w / 5;
				else
					yanim = y_levelcompletebox - imgTop.getHeight()/2;
			}else{
				animActive = true;
				xanim -= w / 5;
				yanim -= w / 5;
			}
			int tf = getFrame(); 
			
			super.sample();

			// On each new frame from frame 1 on, one unused move is paid out with a bonus sound,
			// silent for the last. Once moves reach max_moves, the next frame starts the
			// slide-out.
			if (tf != getFrame() && getFrame() >= 1){
				if (move < max_moves){
					move++;
					addScore(SCORE_MOVE);
					if (move < max_moves)
						App.playSound("snd.bonus");
				}
				else{
					animIn = false;
				}
			}
			
		}
		
		/**
		 * Draws into the grid area only: a dimming layer, the banner images, and the next level's
		 * number. The next kill target appears once the slide-in has stopped.
		 */
		public void paint(Graphics g){
			super.paint(g);
			g.setClip(x_grid, y_grid, w_grid, h_grid);
			fillTiles(g, App.loadImage("/fadeblack.png"));
			setNumberStyle("green");
			g.drawImage(imgTop, w / 2 + imgTop.getWidth()/3, yanim, 40);
			g.drawImage(imgBox, xanim, y_box, 80);
			g.drawImage(imgDestroy, w - xanim, y_box, 80);
			drawNumber(g, level+1, w / 2 + imgTop.getWidth()/3+4 , yanim, 36);
			if (! animActive)
				drawNumber(g, getKillsForLevel(level+1), x_nextkill, y_nextkill, 96);
			setNumberStyleDefault();
			
			App.resetCurrentClip(g);
		}
		
		/**
		 * After the time runs out, keeps the effect alive until the box has slid fully off the
		 * left edge, then starts the next level and restores the menu soft key.
		 */
		public boolean isDone(){
			boolean ret = super.isDone();
			if (ret){
				if (xanim < -(imgBox.getWidth() / 2 )){
					levelCompleteSequence = false;
					nextLevel();
					App.setSK2("$menu");
					App.setSK2TargetView(App.getGlobalValueInt("view.main"));
					ret = true;
				}else
					ret = false;
			}
			return ret;
		}
	}
	
}

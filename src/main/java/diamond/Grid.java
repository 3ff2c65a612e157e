/*
 * Runs a square-celled puzzle board held in one row-major array, where a cell's id is
 * row*HCELLS+col and always matches its array slot. Each frame, sample() advances the cell effects
 * (select, swap, drop, new, delete and custom ones), drops cells into empty slots below them and
 * refills the top row; paint() then draws the cells and the board-wide effects. Key and pointer
 * input move a hover id and call the uiHover and uiClick hooks, and all input is ignored while a
 * UI-blocking effect is running. Call systemInit and set x, y, w and h before any initBy method,
 * because those methods build the cells. persist, saveGame and loadGame write the board to the App
 * data store and read it back.
 */
package diamond;

import com.norbetor.pharo.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the cells through createCell and their own setup through init; the ce* methods
 * only start an effect when the cell is idle, and sample() finishes it.
 */
public abstract class Grid {
	//GRID
	public static int HCELLS =10,VCELLS=10;//Number of cells horizontally and vertically
	/**
	 * The sizes are static, so every Grid instance shares one set of dimensions; all three initBy
	 * methods make cells square.
	 */
	public static int CELLHEIGHT = 0;
	public static int CELLWIDTH = 0;
	
	//NUMBERS DISPLAY
	//Caches the loaded number image sets by style name
	Hashtable numberSets = new Hashtable();
	static final String DEFAULT_NUMSET = "num";
	String imageSet = "num";
	/**
	 * Null when the chosen style failed to load, and then drawNumber draws nothing.
	 */
	Image imgNumbers[] = null;
	/**
	 * Taken from the image for digit 0, so every digit is placed on a grid of that width.
	 */
	private int NUMIMG_WIDTH = 0,NUMIMG_HEIGHT = 0;
	
	Cell cells[];
	Vector vecEffects = new Vector();
	/**
	 * Counts the blocking effects that are still running; paintEffects lowers it when one
	 * finishes.
	 */
	private int blockUI = 0;//Blocks all UI while > 0
	int gamescore;
	protected int x,y,w,h;
	/**
	 * Holds the id of the focused cell; key, pointer and hover handling all read it.
	 */
	int hover;//-1 if undefined
	abstract public Cell createCell();
	abstract public void init();
	/**
	 * Cleared at the start of each sample() and set again by any effect that is started or
	 * sampled, so it tells whether any cell animated in the last pass.
	 */
	private boolean cell_effects;
	private boolean setting_drop = true;
	private boolean setting_topfill = true;
	public void close(){}
	public void autoDrop(boolean auto){setting_drop = auto;}
	public void autoFill(boolean auto){setting_topfill = auto;}
	private void loadImages(){
		setNumberStyleDefault();
	}
	/**
	 * Loads "/<style>_0.png" through "/<style>_9.png"; if any one is missing it returns null, so a
	 * partial set is never kept.
	 */
	private Image[] loadNumImages(String style){
		Image[] iset = new Image[10];
		for(int i=0;i<10;i++){
			iset[i] = App.loadImage("/"+style+"_"+i+".png");
			if (iset[i] == null){
				iset = null;
				break;
			}
		}
		return iset;
	}
	public boolean setNumberStyleDefault(){//Returns false when the images could not be loaded
		return setNumberStyle(DEFAULT_NUMSET);
	}
	/**
	 * A cached set is reused without reloading. A failed set is not cached, so a later call tries
	 * to load it again; the style name is recorded even on failure.
	 */
	public boolean setNumberStyle(String style){//Returns false when the images could not be loaded
		boolean ret;
		Object obj = numberSets.get(style);
		if (obj!=null){
			imgNumbers = (Image[]) obj;
			NUMIMG_WIDTH = imgNumbers[0].getWidth();
			NUMIMG_HEIGHT = imgNumbers[0].getHeight();
			imageSet = style;
			ret = true;
		}else{
			Image[] imgset = loadNumImages(style);
			if (imgset!=null){
				numberSets.put(style, imgset);
				imageSet = style;
				imgNumbers = imgset;
				NUMIMG_WIDTH = imgNumbers[0].getWidth();
				NUMIMG_HEIGHT = imgNumbers[0].getHeight();
				ret = true;
			}else{
				imageSet = style;
				imgNumbers = null;
				ret = false;
			}
		}
		return ret;
	}
	/**
	 * Counts every character of the number, so a minus sign takes one digit width, matching the
	 * gap drawNumber leaves for it.
	 */
	public int getNumberWidth(int num){
		String val = String.valueOf(num);
		return val.length() * NUMIMG_WIDTH;
	}
	public void drawNumber(Graphics g,int num,int xpos,int ypos,int align){
		if (imgNumbers!=null){
			String val = String.valueOf(num);
			int numwidth = (val.length() * NUMIMG_WIDTH);
			int numheight = NUMIMG_HEIGHT;
			// Anchor bits as in Graphics; without LEFT or TOP the number is right/bottom aligned.
			// E.g. value 123 with 8px digits and HCENTER starts 12px left of xpos.
			if ((align & Graphics.HCENTER)!=0)numwidth/= 2;
			if ((align & Graphics.VCENTER)!=0)numheight/= 2;
			// LEFT and TOP win over centring because they are applied after it.
			if ((align & Graphics.LEFT)!=0)numwidth=0;
			if ((align & Graphics.TOP)!=0)numheight=0;
			xpos -= numwidth;
			ypos -= numheight;
			// 20 is Graphics.TOP|LEFT (16+4), so each digit is placed by its top-left corner.
			int ANCHOR = 20;
			for(int index = 0;index<val.length();index++){
				switch(val.charAt(index)){
					case '0':g.drawImage(imgNumbers[0], xpos, ypos, ANCHOR);break;
					case '1':g.drawImage(imgNumbers[1], xpos, ypos, ANCHOR);break;
					case '2':g.drawImage(imgNumbers[2], xpos, ypos, ANCHOR);break;
					case '3':g.drawImage(imgNumbers[3], xpos, ypos, ANCHOR);break;
					case '4':g.drawImage(imgNumbers[4], xpos, ypos, ANCHOR);break;
					case '5':g.drawImage(imgNumbers[5], xpos, ypos, ANCHOR);break;
					case '6':g.drawImage(imgNumbers[6], xpos, ypos, ANCHOR);break;
					case '7':g.drawImage(imgNumbers[7], xpos, ypos, ANCHOR);break;
					case '8':g.drawImage(imgNumbers[8], xpos, ypos, ANCHOR);break;
					case '9':g.drawImage(imgNumbers[9], xpos, ypos, ANCHOR);break;
				}
				// The position advances for every character, including any that have no image.
				xpos+=NUMIMG_WIDTH;
			}
		}
	}
	/**
	 * Loads the default digit set and lets input through again.
	 */
	public void systemInit(){
		loadImages();
		blockUI = 0;
	}
	public void addScore(int s){gamescore+=s;}
	public void setScore(int s){gamescore=s;}
	public int getScore(){return gamescore;}
	/**
	 * The tile is assumed square, sized by its width; the +1 covers a partial tile at the edge.
	 * For example, 240/32=7, plus 1 gives 8 columns, which span 256 px.
	 */
	public void fillTiles(Graphics g,Image img){
		int size = img.getWidth();
		int iw = (App.DISPLAYWIDTH/size)+1;
		int ih = (App.DISPLAYHEIGHT/size)+1;
		for(int x=0;x<iw;x++)
			for(int y=0;y<ih;y++)
				g.drawImage(img, x*size, y*size, 20);
	}
	/**
	 * w and h must be set and cellWidth must be positive. Spare pixels stay unused: with w=240 and
	 * a width of 32, HCELLS=7 and 16 px are left over.
	 */
	public void initByCellSize(int cellWidth){		
		//Set the grid dimensions
		CELLWIDTH = cellWidth;
		CELLHEIGHT = CELLWIDTH;
		HCELLS = w/CELLWIDTH;
		VCELLS = h/CELLHEIGHT;
		createCells();
	}
	/**
	 * Derives the cell size from the width: w=240 with 8 columns gives 30 px cells, and the row
	 * count then follows from h.
	 */
	public void initByDimension(int nrOfHCells){
		initByCellSize(w/nrOfHCells);
	}
	/**
	 * Sets the counts directly and ignores w and h, so the cells can extend past the painted clip.
	 */
	public void initByDimension(int nrOfHCells,int nrOfVCells,int cellSize){
		//Set the grid dimensions
		CELLWIDTH = cellSize;
		CELLHEIGHT = CELLWIDTH;
		HCELLS = nrOfHCells;
		VCELLS = nrOfVCells;
		createCells();
	}
	public boolean inCellEffect(){
		return cell_effects;
	}
	public boolean inEffect(){
		return vecEffects.size()>0;
	}
	/**
	 * A blocking effect adds to blockUI here and releases it only when paintEffects finds it done,
	 * so input stays blocked until a paint has run.
	 */
	public void startEffect(Effect e){
		e.grid = this;
		e.start();
		vecEffects.addElement(e);
		if (e.isUIBlocking()){
			blockUI++;
		}
	}
	/**
	 * Finished effects are removed during painting, and i-- stops the next effect from being
	 * skipped after a removal.
	 */
	private void paintEffects(Graphics g){
		for(int i=0;i<vecEffects.size();i++){
			Effect e = (Effect)(vecEffects.elementAt(i));
			if (e.isDone()){
				vecEffects.removeElementAt(i);
				i--;
				if (e.isUIBlocking()){
					blockUI--;
				}
			}else{
				e.sample();
				e.paint(g);
			}	
		}		
	}
	/**
	 * Every slot is filled before any ceInit runs, so each cell starts its INIT effect with the
	 * whole array allocated.
	 */
	public void createCells(){
		//Allocate the cells
		cells = new Cell[HCELLS * VCELLS];
		int i;
		//Create
		for (i = 0; i < cells.length; i++) {
			cells[i] = createCell();
		}
		//Initialize
		for(i=0;i<cells.length;i++){
			ceInit(i);
		}
		// Clears the hover because the old id may not exist on the new board.
		hover = -1;
	}
	/**
	 * Row-major layout: with HCELLS=10, id 23 is row 2, column 3.
	 */
	public int getCellGridY(int id){return id / HCELLS;}
	public int getCellGridX(int id){return id-(HCELLS * getCellGridY(id));}
	public int getCellCount(){return cells.length;}
	public int getCellLeft(int id){return x+ (getCellGridX(id) * CELLWIDTH);}
	public int getCellRight(int id){return getCellLeft(id)+CELLWIDTH;}
	public int getCellTop(int id){return y+ (getCellGridY(id) * CELLHEIGHT);}
	public int getCellBottom(int id){return getCellTop(id)+CELLHEIGHT;}
	/**
	 * An out-of-range id gives null instead of throwing; the adjacency and bulk ce* methods rely
	 * on this.
	 */
	public Cell getCell(int id){return id>=0 && id < cells.length ? cells[id] : null;}
	/**
	 * The column is not bounds-checked, so gridX=HCELLS reaches the first cell of the next row.
	 */
	public Cell getCell(int gridX,int gridY){return getCell((HCELLS * gridY)+gridX);}
	public void paint(Graphics g){
		App.pushClip(g,x,y,w,h);
		// Runs from the last id to the first, so lower-numbered cells are drawn over higher ones.
		for(int i=cells.length-1;i>=0;i--){
			//Translate the cell position (For animated movements)
			int tx = cells[i].paint_offset_x;
			int ty = cells[i].paint_offset_y;
			// The translation is undone afterwards even if the cell's paint throws, because the
			// catch swallows the exception.
			if (tx!=0 || ty!=0) g.translate(tx, ty);
			//Paint the cell
			try{cells[i].paint(g);}catch(Exception e){}
			if (tx!=0 || ty!=0) g.translate(-tx, -ty);
		}
		paintEffects(g);
		App.popClip(g);
	}
	/**
	 * Walks left and then right while cells match the start cell, and returns the run from its
	 * leftmost id. With 11 and 13 matching 12, the result is [11,12,13]; a lone cell gives an
	 * empty array.
	 */
	public int[] findMatchHor(int id){
		int ret[] = new int[0];
		int count=0;
		Cell mc = getCell(id);
		int idLeft = id;
		Cell c;
		c=getAdjacentCellLeft(id);
		while(c!=null){
			if (mc.isMatch(c)){
				count++;
				idLeft = c.getId();
				c=getAdjacentCellLeft(c.getId());
			}else
				c=null;
		}
		c=getAdjacentCellRight(id);
		while(c!=null){
			if (mc.isMatch(c)){
				count++;
				c=getAdjacentCellRight(c.getId());
			}else
				c=null;
		}
		if (count>0){
			ret = new int[count+1];
			for(int i=0;i<ret.length;i++)
				ret[i] = idLeft+i;
		}
		return ret;
	}
	public int[] findMatchVer(int id){
		int ret[] = new int[0];
		int count=0;
		Cell mc = getCell(id);
		int idTop = id;
		Cell c;
		c=getAdjacentCellTop(id);
		while(c!=null){
			if (mc.isMatch(c)){
				count++;
				idTop = c.getId();
				c=getAdjacentCellTop(c.getId());
			}else
				c=null;
		}
		c=getAdjacentCellBottom(id);
		while(c!=null){
			if (mc.isMatch(c)){
				count++;
				c=getAdjacentCellBottom(c.getId());
			}else
				c=null;
		}
		if (count>0){
			ret = new int[count+1];
			for(int i=0;i<ret.length;i++)
				ret[i] = (HCELLS*i)+idTop;
		}
		return ret;
	}
	public boolean idInList(int ids[],int id){
		for(int i=0;i<ids.length;i++)
			if (ids[i]==id)return true;
		return false;
	}
	/**
	 * Scans every cell, which works even if x or y changed after the cells were built, and returns
	 * null outside the board.
	 */
	public Cell getCellFromCoords(int x,int y){
		for(int i=cells.length-1;i>=0;i--)
			if (x>=getCellLeft(i) && x < getCellRight(i) && y >=getCellTop(i) && y< getCellBottom(i))
				return cells[i];
		return null;
	}
	/**
	 * Lists every cell above, nearest first. For id 23 with HCELLS=10 the result is [13,3], one
	 * entry per row above.
	 */
	public int[] getAdjacentCellsTop(int id){
		int row = getCellGridY(id);
		int[] ret = new int[row];
		Cell c=getAdjacentCellTop(id);
		for(int i=0;i<ret.length;i++){
			ret[i] = c.getId();
			c = getAdjacentCellTop(ret[i]);			
		}
		return ret;
	}
	/**
	 * Gives VCELLS-1-row entries, nearest first.
	 */
	public int[] getAdjacentCellsBottom(int id){
		int row = getCellGridY(id);
		int[] ret = new int[VCELLS-1-row];
		Cell c=getAdjacentCellBottom(id);
		for(int i=0;i<ret.length;i++){
			ret[i] = c.getId();
			c = getAdjacentCellBottom(ret[i]);			
		}
		return ret;
	}
	/**
	 * Gives col entries, nearest first.
	 */
	public int[] getAdjacentCellsLeft(int id){
		int col = getCellGridX(id);
		int[] ret = new int[col];
		Cell c=getAdjacentCellLeft(id);
		for(int i=0;i<ret.length;i++){
			ret[i] = c.getId();
			c = getAdjacentCellLeft(ret[i]);			
		}
		return ret;
	}
	/**
	 * Gives HCELLS-1-col entries, nearest first.
	 */
	public int[] getAdjacentCellsRight(int id){
		int col = getCellGridX(id);
		int[] ret = new int[HCELLS-1-col];
		Cell c=getAdjacentCellRight(id);
		for(int i=0;i<ret.length;i++){
			ret[i] = c.getId();
			c = getAdjacentCellRight(ret[i]);			
		}
		return ret;
	}
	public boolean areAdjacentCells(int id1,int id2){
		Cell ct;
		ct = getAdjacentCellTop(id1);
		if (ct!=null && ct.getId()==id2) return true;
		ct = getAdjacentCellLeft(id1);
		if (ct!=null && ct.getId()==id2) return true;
		ct = getAdjacentCellRight(id1);
		if (ct!=null && ct.getId()==id2) return true;
		ct = getAdjacentCellBottom(id1);
		if (ct!=null && ct.getId()==id2) return true;
		return false;
	}
	public Cell getAdjacentCellTop(int id){return getCell(id-HCELLS);}
	public Cell getAdjacentCellBottom(int id){return getCell(id+HCELLS);}
	/**
	 * The same-row test stops a move from wrapping: for id 20 with HCELLS=10, id 19 is in row 1,
	 * so the result is null. For id 0, -1/10 is also 0 in Java, and getCell(-1) then returns null.
	 */
	public Cell getAdjacentCellLeft(int id){
		Cell c = null;
		int row = getCellGridY(id);
		if (id >= 0 && row == getCellGridY(id-1)){
			c = getCell(id-1);
		}
		return c;
	}
	/**
	 * For id 29, id 30 starts row 3, so there is no right neighbour.
	 */
	public Cell getAdjacentCellRight(int id){
		Cell c = null;
		int row = getCellGridY(id);
		if (id < getCellCount()-1 && row == getCellGridY(id+1)){
			c = getCell(id+1);
		}
		return c;
	}
	public int getHoverId(){return hover;}
	public void uiHover(Cell hoverCell,boolean hoverOn){}/* Override me */
	public void uiClick(Cell clickCell,boolean pressed){/* Override me */}
	public boolean isUIBlocked(){return blockUI>0;}
	/**
	 * The first direction press only focuses cell 0. At an edge the hover stays put, but
	 * uiHover(...,true) is still sent again.
	 */
	public void keyPressed(int key,int action){
		if (blockUI<=0){
			//Actions: 23 fire, 19 up, 20 down, 21 left, 22 right
			if (key == App.LSK || action == 23){
				if (hover!=-1)uiClick(getCell(hover),true);
			}
			if (action == 20|| action == 22|| action == 21|| action == 19){
				if (hover==-1){
					hover=0;
				}else{
					Cell celdest=null;
					if (action == 20)celdest = getAdjacentCellBottom(hover);
					if (action == 21)celdest = getAdjacentCellLeft(hover);
					if (action == 22)celdest = getAdjacentCellRight(hover);
					if (action == 19)celdest = getAdjacentCellTop(hover);
					if (celdest!=null){
						uiHover(getCell(hover),false);
						hover = celdest.getId();
					}
				}
				uiHover(getCell(hover),true);
			}
		}
	}
	/**
	 * Mirrors the press: the focused cell receives the release click.
	 */
	public void keyReleased(int key,int action){
		if (blockUI<=0){
			if (key == App.LSK || action == 23){
				if (hover!=-1)uiClick(getCell(hover),false);
			}
		}
	}
		
	/**
	 * The new cell is hovered on before the old one is hovered off.
	 */
	private void updatePointer(int xp,int yp){
		Cell c = getCellFromCoords(xp, yp);
		if (c!=null){
			if (hover!=-1){
				if (hover!=c.getId()){
					uiHover(c,true);
					uiHover(getCell(hover),false);
					hover = c.getId();
				}
			}else{
				uiHover(c,true);
				hover=c.getId();
			}
		}else{
			if (hover!=-1){
				uiHover(getCell(hover),false);
				hover = -1;
			}
		}
	}
	public void pointerDragged(int xp, int yp){
		if (blockUI<=0){
			updatePointer(xp,yp);
		}
	}
	/**
	 * Resets the hover, then clicks the touched cell before hovering it.
	 */
	public void pointerPressed(int xp, int yp){
		if (blockUI<=0){
			if (hover!=-1){
				uiHover(getCell(hover),false);
				hover = -1;
			}
			Cell c = getCellFromCoords(xp, yp);
			if (c!=null){
				uiClick(c,true);
				uiHover(c,true);
				hover = c.getId();
			}
		}
	}
	/**
	 * The hover is updated first, so the release click goes to the cell under the release point,
	 * and to none if the point is off the board.
	 */
	public void pointerReleased(int xp, int yp){
		if (blockUI<=0){
			updatePointer(xp,yp);
			if (hover!=-1){
				Cell c = getCell(hover);
				uiHover(c,false);
				hover = -1;
				uiClick(c,false);
			}
		}
	}
	/**
	 * Override this function to add drop specific logic.
	 */
	public void sampleDropLogic(){}
	/**
	 * Returns true only when the cell is not running this effect. While it runs, the effect is
	 * sampled and finished when done, and the result is false either way, so the drop and refill
	 * logic skips that cell in that pass.
	 */
	private boolean sampleEffectHelper(int effect,Cell c){
		boolean run = true;
		if (c.effect_state==effect){
			if (cellEffect_sample(effect,c)){
				cellEffect_done(effect,c);
				run = false;
			}else{
				run = false;
			}				
		}
		return run;
	}
	/**
	 * After the swap, c sits in the lower slot and animates its drop from there; it falls again
	 * only once that drop effect is finished.
	 */
	private void sampleDrop(Cell c){
		if (sampleEffectHelper(Cell.EFFECT_DROP, c)){	
			if (setting_drop){
				//Drop the cell when the cell below is empty
				Cell uc = getAdjacentCellBottom(c.getId());
				if(!c.inEffect() && !c.isEmpty() && uc!=null && uc.isEmpty()){
					//Swap the down cell
					swapCells(c.getId(), uc.getId());
					cellEffect_start(Cell.EFFECT_DROP, c);
				}
			}
		}
	}
	/**
	 * Only empty, idle cells in the top row are refilled, through ceNew.
	 */
	private void sampleNew(Cell c){
		if (sampleEffectHelper(Cell.EFFECT_NEW, c)){	
			if (setting_topfill){
				//Refill empty cells in the top row
				int row = getCellGridY(c.getId());
				if(row ==0 && c.isEmpty() && !c.inEffect()){
					ceNew(c.getId());
				}
			}
		}
	}
	/**
	 * When the delete animation ends, the cell is emptied, which lets cells above drop into it.
	 */
	private void sampleDelete(Cell c){
		//Delete animation
		if (c.effect_state==Cell.EFFECT_DELETE)
			if (cellEffect_sample(Cell.EFFECT_DELETE, c)){
				cellEffect_done(Cell.EFFECT_DELETE,c);
				deleteCell(c.getId());
			}
	}
	public void sample(){
		cell_effects = false;
		// Runs from the highest id down, so a cell that just dropped lands in a slot already
		// passed and falls at most one row per call.
		for(int i=cells.length-1;i>=0;i--){
			Cell c = getCell(i);
			sampleEffectHelper(Cell.EFFECT_SELECT, c);
			sampleEffectHelper(Cell.EFFECT_DESELECT, c);
			sampleEffectHelper(Cell.EFFECT_SWAP, c);
			sampleEffectHelper(Cell.EFFECT_INIT, c);
			sampleEffectHelper(Cell.EFFECT_HIGHLIGHT, c);
			sampleNew(c);
			sampleDrop(c);
			sampleDelete(c);
			// States from 100 up are taken as custom effects started through ceCustom.
			if (c.getEffectState()>=100)
				sampleEffectHelper(c.getEffectState(), c);
		}
	}	
	/**
	 * Both slots and ids are swapped, so ids keep matching slots. swappedWithId ends up as the
	 * slot each cell came from: after swapping 3 and 4, the cell now at 4 holds 3.
	 */
	public void swapCells(int id1,int id2){
		Cell c1 = getCell(id1);
		Cell c2 = getCell(id2);
		if (c1!=null && c2!=null){
			cells[id1].id = id2;
			cells[id2].id = id1;
			cells[id1] = c2;
			cells[id2] = c1;
			c1.swappedWithId = c2.getId();
			c2.swappedWithId = c1.getId();
		}
	}
	public void deleteCell(int id){getCell(id).setEmpty();}
	public void select(int id,boolean sel){
		Cell c = getCell(id);
		c.select(sel);
	}
	/**
	 * Unlike initCell, this keeps grid and id, and it calls reset rather than init.
	 */
	public void newCell(int id){
		Cell c = getCell(id);
		c.state = Cell.STATE_ACTIVE;
		c.paint_offset_x = 0;
		c.paint_offset_y = 0;
		c.swappedWithId = -1;
		c.reset();
	}
	/**
	 * Used by ceInit; it is the only place, apart from persist, where a cell gets its grid and id.
	 */
	private void initCell(int id){
		Cell c = getCell(id);
		c.grid = this;
		c.id = id;
		c.state = Cell.STATE_UNINIT;
		c.paint_offset_x = 0;
		c.paint_offset_y = 0;
		c.swappedWithId = -1;
		c.init();
	}
	public void cellEffect_start(int effect,Cell c){
		c.effectStart(effect);
		cell_effects = true;
	}
	/**
	 * Any sampled effect marks the board as animating for this pass, including one that finishes
	 * now.
	 */
	public boolean cellEffect_sample(int effect,Cell c){
		cell_effects = true;
		return c.effectSample(effect);
	}
	public void cellEffect_done(int effect,Cell c){
		c.effectDone(effect);
		c.setEffectParam(0);
	}
	
	/*
	 * DELETE effect that provides a system to delete any combination of cells
	 */
	public void ceDelete(int id){
		//Cells can only be deleted once
		if (getCell(id).effect_state==Cell.EFFECT_NONE){
			cellEffect_start(Cell.EFFECT_DELETE,getCell(id));
		}
	}
	/**
	 * Ids with no cell are skipped because getCell returns null for them.
	 */
	public void ceDelete(int ids[]){
		//Cells can only be deleted once
		for(int i=0;i<ids.length;i++){
			Cell c = getCell(ids[i]);
			if (c != null)
				ceDelete(c.getId());
		}
	}
	
	/*
	 * Init effect that prepares a cell for use
	 */
	private void ceInit(int id){
		initCell(id);
		cellEffect_start(Cell.EFFECT_INIT,getCell(id));
	}
	
	/*
	 * Highlight effect that provides a system to highlight any combination of cells
	 */
	public void ceHighlight(int id){
		if (getCell(id).effect_state==Cell.EFFECT_NONE){
			cellEffect_start(Cell.EFFECT_HIGHLIGHT,getCell(id));
		}
	}
	public void ceHighlight(int ids[]){
		for(int i=0;i<ids.length;i++){
			Cell c = getCell(ids[i]);
			if (c != null)
				ceHighlight(c.getId());
		}
	}
	
	
	
	/*
	 * New effect that resets a cell and starts its appearance
	 */
	public void ceNew(int id){
		// A request for a busy cell is dropped, not queued.
		if (getCell(id).effect_state==Cell.EFFECT_NONE){
			newCell(id);
			cellEffect_start(Cell.EFFECT_NEW,getCell(id));
		}
	}
	public void ceNew(int ids[]){
		for(int i=0;i<ids.length;i++){
			Cell c = getCell(ids[i]);
			if (c != null)
				ceNew(c.getId());
		}
	}
	
	/**
	 * The selection changes at once; the effect only animates it.
	 */
	public void ceSelect(int id,boolean sel){
		if (getCell(id).effect_state==Cell.EFFECT_NONE){
			select(id,sel);
			cellEffect_start(sel?(Cell.EFFECT_SELECT):(Cell.EFFECT_DESELECT),getCell(id));
		}
	}
	public void ceSelect(int ids[],boolean sel){
		for(int i=0;i<ids.length;i++){
			Cell c = getCell(ids[i]);
			if (c != null)
				ceSelect(c.getId(),sel);
		}
	}
	public void ceCustom(int id,int effect){
		if (getCell(id).effect_state==Cell.EFFECT_NONE){
			cellEffect_start(effect,getCell(id));
		}
	}
	public void ceCustom(int ids[],int effect){
		for(int i=0;i<ids.length;i++){
			Cell c = getCell(ids[i]);
			if (c != null)
				ceCustom(c.getId(),effect);
		}
	}
	/**
	 * Both cells must be idle and different; adjacency is not checked here. After the swap, each
	 * id holds the other cell, and both cells start the SWAP effect.
	 */
	public void ceSwap(int id1,int id2){
		if (getCell(id1).effect_state==Cell.EFFECT_NONE){
			if (getCell(id2).effect_state==Cell.EFFECT_NONE){
				if (id1 != id2){
					swapCells(id1,id2);
					cellEffect_start(Cell.EFFECT_SWAP,getCell(id1));
					cellEffect_start(Cell.EFFECT_SWAP,getCell(id2));
				}
			}
		}
	}
	/**
	 * The field order here must match the reader below exactly.
	 */
	public void persist(DataOutputStream dout)throws IOException{
		dout.writeInt(HCELLS);
		dout.writeInt(VCELLS);
		dout.writeInt(CELLHEIGHT);
		dout.writeInt(CELLWIDTH);
		dout.writeInt(hover);
		dout.writeInt(gamescore);
		
		dout.writeInt(NUMIMG_WIDTH);		
		dout.writeInt(NUMIMG_HEIGHT);
		
		dout.writeBoolean(cell_effects);
		dout.writeInt(blockUI);
		
		dout.writeBoolean(setting_drop);
		dout.writeBoolean(setting_topfill);
		
		dout.writeInt(cells.length);
		for(int i=0;i<cells.length;i++)
			cells[i].persist(dout);
	}
	/**
	 * The fields are assigned as they are read, so a failure partway leaves the board partly
	 * changed.
	 */
	public void persist(DataInputStream din)throws IOException{
		HCELLS = din.readInt();
		VCELLS = din.readInt();
		CELLHEIGHT = din.readInt();
		CELLWIDTH = din.readInt();
		hover = din.readInt();
		gamescore = din.readInt();
		
		NUMIMG_WIDTH = din.readInt();		
		NUMIMG_HEIGHT = din.readInt();
		
		cell_effects = din.readBoolean();
		// Effects are not saved, so the saved blockUI count is read past and input starts
		// unblocked; a blocking effect that is still due starts again and counts anew.
		din.readInt();
		blockUI = 0;
		
		setting_drop = din.readBoolean();
		setting_topfill = din.readBoolean();
		int count = din.readInt();
		// The cell count is taken from the stream, not from HCELLS*VCELLS. The cells get their
		// grid and id before reading, but init and the INIT effect are not run.
		cells = new Cell[count];
		for(int i=0;i<cells.length;i++){
			cells[i] = createCell();
			cells[i].grid = this;
			cells[i].id = i;
		}
		for(int i=0;i<cells.length;i++)
			cells[i].persist(din);
	}
	/**
	 * Errors are swallowed, so a failed save leaves whatever "game_cache" held before.
	 */
	public void saveGame(){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try{
			persist(dout);
			App.saveData("game_cache",bout.toByteArray());
		}catch(Exception e){}
	}
	/**
	 * Returns false when nothing is stored or reading fails.
	 */
	public boolean loadGame(){
		byte[] data = App.loadData("game_cache");
		boolean result = false;
		if (data!=null){
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			try{
				persist(din);
				result = true;
			}catch(Exception e){
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}
}

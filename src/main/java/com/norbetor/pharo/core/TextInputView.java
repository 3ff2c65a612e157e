/*
 * Provides a text entry view where characters are picked from an on-screen grid by cursor keys,
 * number keys or pointer. TextInputView forwards each IView call to an inner VirtualTextInputView.
 * init reads the config node, chooses the digit or letter grid, sizes the cells from the font and
 * display width, and builds the entry text shown above the grid. Key and pointer events move the
 * cursor (xpos, ypos) and then append a character, delete the last one, or finish. paint,
 * pointerDragged and selectPointer each compute the grid origin with the same formula, so a change
 * to one must be made in all three.
 */
package com.norbetor.pharo.core;

import com.solreto.xml.Node;
import com.norbetor.pharo.design.DesignView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Virtual text input: characters are picked from an on-screen grid
 * with cursor keys or the pointer.
 * Accepted characters, depending on config values:
 * - any: upper case letters, digits and a few symbols
 * - numeric/phone: digits only, also via direct number input
 *
 */
public class TextInputView implements IView {
	
	/**
	 * Created once in the constructor; every IView call on this view is passed to it unchanged.
	 */
	IView impl;
	
	public TextInputView(){
		impl=new VirtualTextInputView();
	}
	
	public void init(int viewId, int prevViewId, Node config,	boolean isTopLevel) {
		impl.init(viewId, prevViewId, config, isTopLevel);	
	}

	public void frame() {
		impl.frame();
	}

	public void close(boolean isTopLevel) {
		impl.close(isTopLevel);

	}

	public void initPosition(int x, int y, int width, int height) {
		impl.initPosition(x, y, width, height);
	}

	public void keyPressed(int key, int action) {
		impl.keyPressed(key, action);
	}

	public void keyReleased(int key, int action) {
		impl.keyReleased(key, action);
	}

	public void move(int x, int y) {
		impl.move(x, y);

	}

	public void paint(Graphics g) {
		impl.paint(g);
	}

	public void pause() {
		impl.pause();
	}

	public void pointerDragged(int x, int y) {
		impl.pointerDragged(x, y);
	}

	public void pointerPressed(int x, int y) {
		impl.pointerPressed(x, y);
	}

	public void pointerReleased(int x, int y) {
		impl.pointerReleased(x, y);
	}

	public void resume() {
		impl.resume();
	}
	
	
	public class VirtualTextInputView implements IView{

		static final int MODE_ANY=1;
	static final int MODE_NUM=2;

	
	
	IView design1;
	String title;
	int mode;
	
	/**
	 * Grid rows hold only the characters; the delete and OK bars are added as two extra rows
	 * through HEIGHT, so HEIGHT is the number of character rows plus 2.
	 */
	String[][] lettersNum=new String[][]{
			{"0","1","2","3","4"},
			{"5","6","7","8","9"}
	};

	String[][] lettersAny=new String[][]{
			{"A","B","C","D","E","F","G"},
			{"H","I","J","K","L","M","N"},
			{"O","P","Q","R","S","T","U",},
			{"U","V","W","X","Y","Z"," "},
			{"0","1","2","3","4","5","6",},
			{"5","6","7","8","9","-","@"}
	};
	/**
	 * Replaced in init by lettersNum or lettersAny to match the input mode; the cursor indexes it
	 * as letters[ypos][xpos].
	 */
	String[][] letters  =lettersAny;
	int MAX=14;

	
	/**
	 * Set again in init from the font height and display width; the values here apply only until
	 * init runs.
	 */
	int CELLW=18;
	int BORDER=2;

	
	int WIDTH;
	int HEIGHT;
	int bgcolor;
	int fontcolor;
	
	int selcolor;
	int viewdone;
	String ok;
	String globalOut;
	String enter;
	String entryPaint;
	String del="<|";
	int xpos;
	int ypos;
	String confirm;
	String fontStyle;
	String message;
	String succes;
	String failed;
	String sending;
	int scroll;
	int boxvis;

	// action codes: 19 up, 20 down, 21 left, 22 right, 23 select
	public void keyPressed(int key, int action) {
		System.out.println("CELLW: "+CELLW);
		// Number keys are handled first in numeric mode. Otherwise cursor actions wrap at the grid
		// edges, so moving left from column 0 goes to column WIDTH-1.
		if (this.processNumber(key)); else
		if (action==21){
			xpos--;
			if (xpos<0)xpos=WIDTH-1;
		}else
		if (action==22){
			xpos++;
			if (xpos>=WIDTH)xpos=0;
		}else
		if (action==19){
			ypos--;
			if (ypos<0)ypos=HEIGHT-1;
		}else
		if (action==20){
			ypos++;
			if (ypos>=HEIGHT)ypos=0;
		}else
		if (key==App.LSK || action==23){
			// In the delete and OK rows xpos keeps its last column, but the row is handled as one
			// bar whatever the column.
			if (ypos==HEIGHT-2){
				// delete
				if (enter.length()>0){
					enter=enter.substring(0, enter.length()-1);
				}
			}else if (ypos==HEIGHT-1){
				// done
				executeDone();
				return;
			}else{
				// normal key
				if (enter.length()<MAX)
					enter=enter+letters[ypos][xpos];
			}
			// Rebuilds the displayed text after each insertion or deletion; executeDone returns
			// before this because the view is left.
			updateEntry();
		}
	}
	// key codes 7..16 are the number keys 0..9
	private boolean processNumber(int key) {
		boolean hit=false;
		// Key k from 7 to 16 stands for digit d = k-7 and selects row d/5, column d%5. For
		// example, key 14 gives digit 7 at row 1, column 2, which is "7" in lettersNum.
		if (mode==MODE_NUM){
			if (key==7){
				xpos=0; ypos=0;
				hit=true;
			}else
			if (key==8){
				xpos=1; ypos=0;
				hit=true;
			}else
			if (key==9){
				xpos=2; ypos=0;
				hit=true;
			}else
			if (key==10){
				xpos=3; ypos=0;
				hit=true;
			}else
			if (key==11){
				xpos=4; ypos=0;
				hit=true;
			}else
			if (key==12){
				xpos=0; ypos=1;
				hit=true;
			}else
			if (key==13){
				xpos=1; ypos=1;
				hit=true;
			}else
			if (key==14){
				xpos=2; ypos=1;
				hit=true;
			}else
			if (key==15){
				xpos=3; ypos=1;
				hit=true;
			}else
			if (key==16){
				xpos=4; ypos=1;
				hit=true;
			}
			
			// Simulates a select press so the digit is appended through the normal path.
			if (hit)
				this.keyPressed(App.LSK, 23);
		}
		return hit;
	}
	private void executeDone() {
		// The text is stored only when ti-output named a global; the view held in viewdone is
		// activated in every case.
		if (globalOut!=null && globalOut.length()>0)
			App.setGlobalValue(globalOut, enter);
		App.activateView(viewdone);
		return;
	}
	
	public void paint(Graphics g) {
		
		// background filled (for transparency)
		g.setColor(bgcolor);
		g.fillRect(0,0,App.DISPLAYWIDTH, App.DISPLAYHEIGHT);

		if (title!=null && title.length()>0){
			g.setFont(App.getFont("$header"));
			g.setColor(fontcolor);
			g.drawString(title+":", App.DISPLAYWIDTH>>1,1, 80);
		}
		
		Font theFont=App.getFont(fontStyle);
		g.setFont(theFont);
		
		// draw design
		if (design1!=null){
			// An empty entry is drawn only while App.isFlashed() is true, so the underscore
			// placeholder blinks; non-empty text is always drawn.
			if (enter.length()==0 && App.isFlashed())
				design1.paint(g);
			else if (enter.length()>0)
				design1.paint(g);
		}
		
		
		g.setClip(0,0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);

		// draw selection table
		
		g.setFont(theFont);
		
		// Each cell takes CELLW plus a BORDER gap. For example, with a 240-pixel display and a
		// 16-pixel font, CELLW is 16+2+2=20 and BORDER is 10, so WW is 30. A 7-column grid is 210
		// wide, which gives x=(240-210)/2=15.
		int WW=(BORDER+CELLW);
		int HH=(BORDER+CELLW);
		int x=(App.DISPLAYWIDTH - (this.WIDTH*WW))/2;
		int y = (theFont.getHeight()/2) + (App.VIEWHEIGHT - (HEIGHT*HH))/2;
		g.setColor(fontcolor);
		for (int hh=0;hh<HEIGHT;hh++){
			for (int ww=0;ww<WIDTH;ww++){
				int xx=x + (CELLW+BORDER)*ww;
				int yy=y + (CELLW+BORDER)*hh;
				
				if (hh==HEIGHT-2){
					// line is delete
					if (ww==0){
						// The bar width WW*WIDTH-BORDER runs from the left edge of the first cell
						// to the right edge of the last one, because there is no gap after the
						// last cell.
						g.drawRect(xx,yy,WW*(WIDTH)-(BORDER),CELLW);
						this.drawText(g,del, App.DISPLAYWIDTH>>1, (CELLW>>1)+yy);
					}
				}else if (hh==HEIGHT-1){
					// line is OK
					if (ww==0){
						g.drawRect(xx,yy,WW*(WIDTH)-(BORDER),CELLW);
						this.drawText(g,ok, App.DISPLAYWIDTH>>1, (CELLW>>1)+yy);
					}
				}else{
					//normal letter
					
					g.drawRect(xx,yy,CELLW,CELLW);
					// letter
					this.drawText(g,letters[hh][ww], (CELLW>>1)+xx, (CELLW>>1)+yy);
				}
			}
		}
				
		// selected
		int xx=x + xpos*(CELLW+BORDER);
		int yy=y + ypos*(CELLW+BORDER);

		// The bg-colored rectangle offset by +2 sets a margin behind the highlight. The selcolor
		// fill and outline start one pixel outside the cell so the highlight overlaps the normal
		// frame.
		if (ypos==HEIGHT-2 || ypos==HEIGHT-1){
			xx=x;
			g.setColor(bgcolor);
			g.fillRect(xx+2,yy+2,WW*(WIDTH)-(BORDER)+2, CELLW+2);
			g.setColor(selcolor);
			g.fillRect(xx-1,yy-1,WW*(WIDTH)-(BORDER)+2, CELLW+2);
			g.setColor(fontcolor);
			g.drawRect(xx-1,yy-1,WW*(WIDTH)-(BORDER)+2, CELLW+2);
			if (ypos==HEIGHT-2)
				this.drawText(g,del, App.DISPLAYWIDTH>>1, (CELLW>>1)+yy);
			else
				this.drawText(g,ok, App.DISPLAYWIDTH>>1, (CELLW>>1)+yy);
		}else{
			
			g.setColor(bgcolor);
			g.fillRect(xx+2,yy+2,CELLW+2, CELLW+2);
			g.setColor(selcolor);
			g.fillRect(xx-1,yy-1,CELLW+2, CELLW+2);
			g.setColor(fontcolor);
			g.drawRect(xx-1,yy-1,CELLW+2, CELLW+2);
			// letter
			drawText(g, letters[ypos][xpos], (CELLW>>1)+xx+1,(CELLW>>1)+yy);
			
		}
		
		// reset clip
		g.setClip(0,0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
	}
	

	private void drawText(Graphics g,String txt, int x,int y){
		g.setColor(fontcolor);
		// Anchor 20 is TOP|LEFT, so the string is offset by half its width and half the font
		// height to center it on (x, y).
		g.drawString(txt, x - g.getFont().stringWidth(txt)/2,y-g.getFont().getHeight()/2, 20);
		
	}

	public void init(int viewN, int prevViewId, Node config, boolean isTopLevel) {

		// config xml
		String sTitle=App.getXMLAttrib(config, "ti-title");
		if (sTitle==null)sTitle="";
		title=sTitle;
		
		String sContent=App.getXMLAttrib(config, "ti-content");
		if (sContent==null)sContent="";
		enter=sContent;
		
		int nMaxChars=255;
		try {
			// A missing attribute reaches Integer.valueOf as null, and the exception is swallowed,
			// so the limit stays at 255; zero or negative values also fall back to 255.
			nMaxChars = Integer.valueOf( App.getXMLAttrib(config, "ti-maxchars"));
		} catch (Exception e) {}
		if (nMaxChars<=0)nMaxChars=255;
		MAX=nMaxChars;
		
		mode=MODE_ANY;
		String sMode = App.getXMLAttrib(config, "ti-inputmode");
		if (sMode!=null){
			sMode = sMode.toLowerCase();
			// An unrecognized mode string keeps MODE_ANY; "numeric" and "phone" both use the digit
			// grid.
			if (sMode.compareTo("any")==0){
				mode=MODE_ANY;
			}else if (sMode.compareTo("numeric")==0){
				mode=MODE_NUM;
			}else if (sMode.compareTo("phone")==0){
				mode=MODE_NUM;
			}
		}
		// Digit grid: 2 character rows plus the delete and OK bars give HEIGHT 4. Letter grid: 6
		// character rows plus 2 give HEIGHT 8.
		if (mode!=MODE_ANY){
			HEIGHT=4; WIDTH=5;
			letters=lettersNum;
		}else{
			HEIGHT=8; WIDTH=7;
			letters=lettersAny;
		}
		globalOut=App.getXMLAttrib(config, "ti-output");
		if (globalOut==null)globalOut="";
		
		fontStyle="";
		viewdone=App.getSK1TargetView();
		bgcolor=0;
		fontcolor=0xffffffff;
		selcolor=0xb575;
		if (fontStyle==null)fontStyle="";




		// The current soft key label and target view are saved before they are overwritten. The
		// label becomes the OK bar text, and the saved target becomes the view activated on done.
		ok=App.getSK1();
		viewdone=App.getSK1TargetView();
		App.setSK1("$select", true);
		App.setSK1TargetView(App.SYSTEMVIEW_NONE);
		
		Font theFont=App.getFont(fontStyle);
		
		// Cells grow with the display: displays at least 240 wide add 8 to BORDER, and displays at
		// least 480 wide use fixed sizes instead.
		CELLW=theFont.getHeight()+2+App.DISPLAYWIDTH/100;
		
		if (App.DISPLAYWIDTH>=240)BORDER+=8;
		if (App.DISPLAYWIDTH>=480){
			CELLW=54;
			BORDER=10;
		}


		initPhase();
		// Turned back off in close.
		App.suppressPause(true);
	}
	
	void updateEntry(){
		if (enter==null)enter="";
		
		this.entryPaint=enter;
		// Only the first free position gets a marker. With MAX 14 and "AB" the display reads
		// "AB_"; at MAX characters no underscore is added.
		int lp=(MAX-enter.length());
		if (lp>0){
			for (int i=0;i<lp;i++){
				if (i==0){ // only the first free position is marked
					entryPaint=entryPaint+"_";
				}
			}
		}
		
		design1=DesignView.createTextDesign(entryPaint,0,App.getFont("$header").getHeight()+5, App.DISPLAYWIDTH, 100	, true, true, "", fontcolor, "center", "top");
	}

	public void close(boolean isTopLevel) {
		App.suppressPause(false);
	}

	public void frame() {
		
		// frame design
		if (design1!=null)
			design1.frame();
	}

	public void initPosition(int x, int y, int width, int height) {

	}

	public void keyReleased(int key, int action) {
	}

	public void move(int x, int y) {
	}

	public void pause() {

	}

	/**
	 * Only moves the highlight and never edits the text. Strict comparisons mean a point on a cell
	 * edge or in a gap hits no cell.
	 */
	public void pointerDragged(int xP, int yP) {
	
		Font theFont=App.getFont(fontStyle);
		
		int WW=(BORDER+CELLW);
		int HH=(BORDER+CELLW);
		int x=(App.DISPLAYWIDTH - (this.WIDTH*WW))/2;
		int y = (theFont.getHeight()/2) + (App.VIEWHEIGHT - (HEIGHT*HH))/2;
		
		
		for (int hh=0;hh<HEIGHT;hh++){
			for (int ww=0;ww<WIDTH;ww++){
				int xx=x + (CELLW+BORDER)*ww;
				int yy=y + (CELLW+BORDER)*hh;

				int xx2=xx+CELLW;
				int yy2=yy+(CELLW);
				// The delete and OK bars span the whole grid width. Column 0 is tested first, so a
				// hit in a bar normally sets xpos to 0.
				if (hh==HEIGHT-2){
					xx2=xx+(WW*(WIDTH)-(BORDER));
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;

						return;
					}
				}else if (hh==HEIGHT-1){
					xx2=xx+(WW*(WIDTH)-(BORDER));
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;

						return;
					}
				}else{
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;
						return;
					}
				}	
			}
	}
	}

	public void pointerPressed(int x, int y) {
		pointerDragged(x, y);
	}

	public void pointerReleased(int x, int y) {
		// Selection happens on release, at the cell under the release point, which can differ from
		// the cell where the press started.
		selectPointer(x,y);
	}

	public void resume() {
	
	}
	
	
	void initPhase(){
		updateEntry();
	}
	
	private void selectPointer(int xP,int yP){

		Font theFont=App.getFont(fontStyle);
		
		int WW=(BORDER+CELLW);
		int HH=(BORDER+CELLW);
		int x=(App.DISPLAYWIDTH - (this.WIDTH*WW))/2;
		int y = (theFont.getHeight()/2) + (App.VIEWHEIGHT - (HEIGHT*HH))/2;
		
		
		for (int hh=0;hh<HEIGHT;hh++){
			for (int ww=0;ww<WIDTH;ww++){
				int xx=x + (CELLW+BORDER)*ww;
				int yy=y + (CELLW+BORDER)*hh;

				int xx2=xx+CELLW;
				int yy2=yy+(CELLW);
				if (hh==HEIGHT-2){
					xx2=xx+(WW*(WIDTH)-(BORDER));
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;
						// Goes through keyPressed with the select action, so pointer input follows
						// the same delete, done and MAX rules as keys.
						this.keyPressed(App.LSK, 23);
						App.makePointerEffect();
						return;
					}
				}else if (hh==HEIGHT-1){
					xx2=xx+(WW*(WIDTH)-(BORDER));
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;
						this.keyPressed(App.LSK, 23);
						App.makePointerEffect();
						return;
					}
				}else{
					if (xP>xx && xP<xx2 && yP>yy && yP<yy2){
						xpos=ww;
						ypos=hh;
						this.keyPressed(App.LSK, 23);
						App.makePointerEffect();
						return;
					}
				}
		}
		
	}
}
	
	}
	
}

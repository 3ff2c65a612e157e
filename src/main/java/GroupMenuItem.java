/*
 * Shows a horizontal selector of four images for the group named in the view's XML, under a group
 * header image, with arrows on either side that pulse outward with the frame counter. The chosen
 * index lives in selected (0 to 3). After every change it is mirrored into the global
 * input.<group> as a 1-based string, which is how other code sees the choice. Left and right
 * actions, or taps on the left or right half, step the index with wrap-around, but only while this
 * item is the hovered one.
 */
import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GroupMenuItem implements IView {
    Image[] images;
    Image menuTop;
    Image menuBottom;
    Image scrollLeft;
    Image scrollRight;
    int w, h;
    int wobble;
    boolean wobbleOut;
    int listNdx;
    String group;
    int selected;
    
    public void init(int _view_nr, int _calling_view, Node _xml, boolean _isTopLevel) {
        listNdx = App.getGlobalValueInt("sys.list.init");
        group = App.getXMLAttrib(_xml, "group");
        
        // Image names are built from the group attribute, so group colors loads /colors_1.png to
        // /colors_4.png and /menu_colors.png; a null group is concatenated as the text null.
        images = new Image[4];
        images[0] = App.loadImage("/"+ group +"_1.png");
        images[1] = App.loadImage("/"+ group +"_2.png");
        images[2] = App.loadImage("/"+ group +"_3.png");
        images[3] = App.loadImage("/"+ group +"_4.png");
        menuTop = App.loadImage("/menu_"+ group +".png");
        menuBottom = App.loadImage("/menu_bottom.png");
        scrollLeft = App.loadImage("/select_left.png");
        scrollRight = App.loadImage("/select_right.png");
        
        selected = 0;
        // Publishes the default choice at once, so input.<group> reads 1 before any key is
        // pressed.
        App.setGlobalValue("input."+ group, ""+ (selected+1));
    }

    int x, y;
    public void initPosition(int _x, int _y, int _w, int _h) {
        x = _x;
        y = _y;
        w = _w;
        h = _h;
    }

    public void move(int _dx, int _dy) {
        x += _dx;
        y += _dy;
    }

    public void paint(Graphics _g) {
        // Header
        _g.drawImage(menuTop, x, y, 20);
        _g.drawImage(menuBottom, x, y + menuTop.getHeight(), 20);
        _g.drawImage(images[selected], x + (w>>1), y + menuTop.getHeight(), 80);
        
        int itemW = images[selected].getWidth();
        
        boolean drawScroll = true;

        // Draw scroll arrows
        if (drawScroll) {
            int ys = y + menuTop.getHeight();
            // The arrows sit 4 px outside the current image's edges. For example, with x=0, w=200
            // and a 60 px image, xl=66 and xr=134 before the wobble.
            int xl = x + (w>>1) - (itemW>>1) - 4;
            int xr = x + (w>>1) + (itemW>>1) + 4;
            
            // Anchors 24 (TOP|RIGHT) and 20 (TOP|LEFT) put the arrows' inner edges at xl and xr;
            // subtracting and adding wobble pushes them outward by up to 4 px as frame cycles.
            _g.drawImage(this.scrollLeft, xl - this.wobble, ys, 24);
            _g.drawImage(this.scrollRight, xr + this.wobble, ys, 20);
        }
    }

    boolean isActive() {
        return App.getGlobalValueInt("sys.menu.hover") == listNdx;
    }
    
    public void keyPressed(int _key, int _action) {
        if (isActive()) {
            // Actions 22 and 23 step forward and 21 steps back, each wrapping: forward from 3
            // gives 0 and input value 1, back from 0 gives 3 and input value 4.
            if ((_action == 22) || (_action == 23)) {
                selected++;
                if (selected >= images.length) {
                    selected = 0;
                }
                App.setGlobalValue("input."+ group, ""+ (selected+1));
            }
            if (_action == 21) {
                selected--;
                if (selected < 0) {
                    selected = images.length-1;
                }
                App.setGlobalValue("input."+ group, ""+ (selected+1));
            }
        }
    }
    
    public void keyReleased(int _key, int _action) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void close(boolean _isTopLevel) {
    }

    /**
     * From its start state wobble goes -1 on the first tick, then cycles 0,1,2,3,4,3,2,1,0,1 and
     * so on, because the direction flips only after passing 3 or reaching 0.
     */
    public void frame() {
        // Wobble
        if (wobbleOut) {
            wobble++;
            if (wobble > 3) {
                wobbleOut = false;
            }
        } else {
            wobble--;
            if (wobble <= 0) {
                wobbleOut = true;
            }
        }
    }
    
    // Drag objects
    protected boolean dragging   = false;
    protected int     pointX, dragPos;
    protected int     pointY;
    protected int     draggedY = 0;
    protected int     draggedX = 0;
    protected int     select_point = -1;

    public void pointerDragged(int _x, int _y) {
        // Only a press inside the bounds moves pointX and pointY off -1, so a gesture that started
        // elsewhere never becomes a drag; once dragging is set it stays until the next press.
        if ((pointX != -1 || pointY != -1) && !dragging) {
            int deltaY = _y - pointY;
            if (deltaY < 0) {
                deltaY = -deltaY;
            }
            // Only a vertical move of more than DRAG_MARGIN px counts as a drag. Horizontal
            // movement is never checked.
            if (deltaY > App.DRAG_MARGIN) {
                // vertical movement beyond the threshold counts as a drag
                dragging = true;
            }
        }

        
    }
    
    public void pointerPressed(int _x, int _y) {
        pointX = -1;
        pointY = -1;
        dragging = false;
        select_point = -1;
        // Every press resets the gesture state first, so a previous drag cannot block this tap.
        if ((_x > this.x) && (_x < (this.x + this.w)) && (_y > this.y) && (_y < (this.y + this.h))) {
            pointX = _x;
            pointY = _y;
            dragPos = -1;
        }
    }
    
    public void pointerReleased(int _x, int _y) {
        // A release acts unless the gesture was a drag, and its own position decides; the x range
        // is widened by the scroll icon size on both sides so taps on arrows outside the view
        // still count.
        if (!dragging) {
            if ((_y >= this.y) && (_y <= (this.y + this.h)) && 
                (_x >= (this.x - App.getScrollIconSize())) && (_x <= (this.x + this.w + App.getScrollIconSize()))) {
                // Taps split at the horizontal centre; with x=0 and w=200, a tap below x 100 steps
                // back. keyPressed checks isActive, so taps on an item that is not hovered do
                // nothing.
                if (_x < (this.x + (this.w>>1))) {
                    // Left
                    App.makePointerEffect();
                    keyPressed(App.KEY_LEFT, 21);
                } else {
                    // Right
                    App.makePointerEffect();
                    keyPressed(App.KEY_RIGHT, 22);
                }
            }
        }
    }
}

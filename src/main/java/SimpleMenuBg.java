/*
 * Draws the fixed menu_bg image with its top-left corner at the view position, which follows
 * initPosition and move; keys, pointer events and frame ticks are ignored.
 */
import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SimpleMenuBg implements IView {
    int x, y, w, h;
    int listNdx;
    Image imgBg;
    Image imgOn;
    
    public void init(int _view_nr, int _calling_view, Node _xml, boolean _isTopLevel) {
        // isActive compares this captured sys.list.init value with sys.menu.hover, so the
        // background counts as hovered when the two globals match.
        listNdx = App.getGlobalValueInt("sys.list.init");
        imgBg = App.loadImage("/menu_bg.png");
        imgOn = App.loadImage("/menu_bg_on.png");
    }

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
        // Anchor 20 is TOP|LEFT, and the image is drawn at its own size rather than scaled to w
        // and h.
        _g.drawImage(imgBg, x, y, 20);
        
        if (isActive()) {
            App.isFlashed();
        }
        boolean drawHover = false;
        if (drawHover) {
            _g.drawImage(imgOn, x, y, 20);
        }

    }

    boolean isActive() {
        return App.getGlobalValueInt("sys.menu.hover") == listNdx;
    }
    
    public void keyPressed(int _key, int _action) {
    }

    public void keyReleased(int _key, int _action) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void close(boolean _isTopLevel) {
    }

    public void frame() {
    }
    
    public void pointerDragged(int _x, int _y) {
    }
    
    public void pointerPressed(int _x, int _y) {
    }
    
    public void pointerReleased(int _x, int _y) {
    }
}

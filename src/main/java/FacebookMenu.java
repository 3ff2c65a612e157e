/*
 * Renders one menu entry that opens a web page. init picks one of two images and URLs from the
 * view's XML mode and the global connected flag. paint draws the image and names the left soft key
 * while the entry is hovered. The left soft key, key action 23 or a tap inside the bounds then
 * launches the browser at the chosen URL. Hover is not stored here but compared on every call with
 * the shared sys.menu.hover index.
 */
import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FacebookMenu implements IView {
    boolean fill;
    boolean connect;
    Image imgMenu;
    int x, y, w, h;
    int wobble;
    boolean wobbleOut;
    int listNdx;
    String url;
    int selected;
    
    public void init(int _view_nr, int _calling_view, Node _xml, boolean _isTopLevel) {
        fill = false;
        
        // Stores the sys.list.init value at init time; isActive compares it with sys.menu.hover,
        // so the entry counts as hovered only when those two globals match.
        listNdx = App.getGlobalValueInt("sys.list.init");
        String sMode = App.getXMLAttrib(_xml, "mode");
        // Connect mode needs "connect" in the mode attribute and a connected flag without "true".
        // For example, mode connect with flag false gives connect=true and the connect image and
        // URL, while flag true falls back to the plain ones.
        if ((sMode != null) && (sMode.indexOf("connect") > -1)) {
            connect = true;
            if (App.getGlobalValue("bravo.facebook.connected", "false").indexOf("true") > -1) {
                connect = false;
            }
        } else {
            connect = false;
        }
        if (connect) {
            imgMenu = App.loadImage("/facebook_connect.png");
            url = App.getGlobalValue("bravo.facebook.connect.url");
        } else {
            imgMenu = App.loadImage("/facebook.png");
            url = App.getGlobalValue("bravo.facebook.url");
        }
        
        // Optional background fill
        String sFill = App.getXMLAttrib(_xml, "fill");
        if ((sFill != null) && (sFill.indexOf("true") > -1)) {
            fill = true;
        }
        selected = 0;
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
        if (fill) {
            _g.setColor(0xededed);
            _g.fillRect(x, y, w, h);
        }
        
        _g.drawImage(imgMenu, x + w/2, y + h/2, 96);
        
        // Menu title
        if (isActive() && (App.getSK1().length() == 0)) {
            // Reached only when hovered and SK1 is empty, so a label already set elsewhere is
            // kept; the text follows the mode chosen in init.
            if (connect) {
                App.setSK1("Connect", false);
            } else {
                App.setSK1("Facebook", false);
            }
        }
    }

    boolean isActive() {
        return App.getGlobalValueInt("sys.menu.hover") == listNdx;
    }
    
    public void keyPressed(int _key, int _action) {
        if (isActive()) {
            if ((_key == App.LSK) || (_action == 23)) {
                // Fortfahren
                select();
            }
        }
    }

    private void select() {
        App.launchBrowser(url);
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

    public void pointerDragged(int _x, int _y) {
    }

    public void pointerPressed(int _x, int _y) {
    }

    public void pointerReleased(int _x, int _y) {
        // The bounds test is strict, so a tap exactly on an edge is ignored.
        if ((_x > x) && (_y > y) && (_x < x + w) && (_y < y + h)) {
            App.makePointerEffect();
            select();
        }
    }
}

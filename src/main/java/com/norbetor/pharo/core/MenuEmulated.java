/*
 * Shows an in-app menu as a DesignView built from generated XML: a black rounded background
 * holding a bottom-aligned list with one outlined text entry per visible item, plus a hover
 * outline. show() marks the menu as showing and initialises the inner MenuView, whose init saves
 * the soft-key labels, builds the design and only then sets ready. Painting, frame updates and
 * input reach the design only while ready is true. In frame, a global "sys.menu.select" value of
 * zero or more closes the menu and is mapped through selectMap to the item index passed to select.
 * Closing restores the saved soft-key labels.
 */
package com.norbetor.pharo.core;

import com.solreto.xml.Node;
import com.solreto.xml.Xparse;
import com.norbetor.pharo.design.DesignView;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Create a design view with the menu.
 * Works with the xml design files.
 */
public class MenuEmulated extends Menu {
  /*
    Settings for the List.
   */
    final static int LIST_MARGIN_SCROLL = 14;
    final static int LIST_MARGIN_SMALL = 4;
    final static int TEXT_MARGIN = 10;
  /*
    Surrounding box setting.
   */
    static int LIST_MARGIN_W = LIST_MARGIN_SMALL;
    /**
     * Not constant: getListSizes resets it to LIST_MARGIN_SMALL and raises it to
     * LIST_MARGIN_SCROLL when the items do not fit, and createDesignView reads the value that call
     * left behind.
     */
    static int LIST_MARGIN_H = LIST_MARGIN_SMALL;


    /**
     * True from show() until closeDown(); isShowing reports it.
     */
    boolean showing = false;
    IView mv = new MenuView();
    /**
     * Maps each list position to its item index, so positions skip items that got no entry.
     */
    Vector selectMap = new Vector();
    /**
     * Cleared by show() and closeDown() and set once the design is built, so the MenuView never
     * touches a half-built design.
     */
    boolean ready = false;

    /**
     * This method creates an list item and adds the surrounding rectangle.
     * The text is made inside a text item.
     */
    String getItemXML(String title, int w, int h) {
        // The outline rect is one pixel shorter than the item, and the text is inset one pixel on
        // each side inside it; the title becomes the text element's content.
        String ret = "<list-item><design>";
        ret += "<item class=\"rect\" fill=\"false\" color=\"6316128\" round=\"10\" " +
                "x=\"0\" y=\"0\" width=\"" + w + "\" height=\"" + (h - 1) + "\"/>";
        ret += "<item class=\"text\" scroll-mode=\"auto\" scroll-direction=\"horizontal\" color=\"-1\" x=\"1\" y=\"1\" width=\"" + (w - 2) + "\" height=\"" + (h - 2) + "\" halign=\"center\" valign=\"center\">"
                + title + "</item>";
        ret += "</design></list-item>";
        return ret;
    }

    /**
     * Get the widest menu item.
     */
    int getWidest() {
        // Starts at a third of the display width, so short labels still give a menu of that width.
        int ret = App.DISPLAYWIDTH / 3;
        Font ft = getFont();
        for (int ii = 0; ii < this.itemCount(); ii++) {
            // Separators keep an empty label, which measures zero and never widens the menu.
            String label = "";
            if (this.itemType(ii) == TYPE_VIEW) {
                label = itemTitle(ii);
            }
            if (this.itemType(ii) == TYPE_SK1) {
                label = App.getSK1();
                if (App.m_SK1ItemSelect) {
                    label = null;
                }
            }
            if (this.itemType(ii) == TYPE_SK2) {
                label = App.getSK2();
            }
            if (label != null) {
                int wd = ft.stringWidth(label);
                if (wd > ret) {
                    ret = wd;
                }
            }
        }
        // Adds 20 pixels of room around the widest label.
        return ret + 20;
    }

    /**
     * Get the real amount of menu items.
     * Not separators.
     */
    int getRealCount() {
        // Counts exactly the items createDesignView gives a list entry: view items, plus SK1 and
        // SK2 when their labels are non-empty, with SK1 left out while m_SK1ItemSelect is set.
        int ret = 0;
        for (int ii = 0; ii < this.itemCount(); ii++) {
            if (this.itemType(ii) == TYPE_SEPERATOR) {
                continue;
            }
            if (this.itemType(ii) == TYPE_VIEW) {
                ret++;
                continue;
            }
            if (this.itemType(ii) == TYPE_SK1) {
                String sk1 = App.getSK1();
                if (sk1 != null && sk1.length() > 0) {
                    if (!App.m_SK1ItemSelect) {
                        ret++;
                    }
                }
                continue;
            }
            if (this.itemType(ii) == TYPE_SK2) {
                String sk2 = App.getSK2();
                if (sk2 != null && sk2.length() > 0) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Get the correct menu font.
     */
    Font getFont() {
        return App.getFont("");
    }

    /**
     * Get the position and size variables.
     */
    int[] getListSizes() {
        // Holds x, y, width and height of the list, then the height of one item.
        int[] ret = new int[5];
        int count = getRealCount();
        /*
         Set correct height.
         */
        Font ft = getFont();
        // An item is three font heights tall, as integer maths gives it: a 10-pixel font gives 10
        // + 5 = 15, doubled to 30.
        int fh = ft.getHeight();
        fh += (fh / 2);
        fh *= 2;
        /*
         Get widest.
         */
        int widest = getWidest();
        /*
         Set sizes.
         */
        LIST_MARGIN_H = LIST_MARGIN_SMALL;
        // The small margin is restored first so a previous scrolling layout does not carry over.
        ret[0] = LIST_MARGIN_W;
        ret[1] = LIST_MARGIN_H;
        ret[2] = App.DISPLAYWIDTH - (LIST_MARGIN_W * 2);
        ret[3] = App.VIEWHEIGHT - (LIST_MARGIN_H * 2);
        /*
         Check available screen height.
         */
        int yh = fh * count;
        // When the items fit, the list shrinks to their height and is pushed to the bottom: with 4
        // items of 30, a view height of 300 and margin 4, the space is 292, so y = (292 - 120) + 4
        // = 176 and the list ends at 296.
        if (yh <= ret[3]) {
            ret[1] = (ret[3] - yh) + LIST_MARGIN_H;
            ret[3] = yh;
        } else {
            // Too many items: the list keeps the full view height less the larger scroll margin on
            // each side.
            LIST_MARGIN_H = LIST_MARGIN_SCROLL;
            ret[1] = LIST_MARGIN_H;
            ret[3] = App.VIEWHEIGHT - (LIST_MARGIN_H * 2);
        }
        /*
         Check available screen width.
         */
        if (widest < ret[2]) {
            // The list narrows to the widest label when that is smaller than the display width
            // less both margins.
            ret[2] = widest;
        }
        ret[4] = fh;
        return ret;
    }

    DesignView menuDesign;

    /**
     * Build the DesignView that shows the menu items and the soft key labels.
     */
    void createDesignView() {
        try {
            /*
             Get size
             */
            int[] menuS = getListSizes();
            // Grows the list rectangle by one margin on every side to get the background box.
            menuS[0] -= LIST_MARGIN_W;
            menuS[1] -= LIST_MARGIN_H;
            menuS[2] += (LIST_MARGIN_W * 2);
            menuS[3] += (LIST_MARGIN_H * 2);

            // A second call gives the same values, since the margin it resets is set the same way
            // again.
            int[] listS = this.getListSizes();
            int listH = listS[3];
            int listW = listS[2];
            int itemH = listS[4];
            int itemW = listS[2];

            menuDesign = new DesignView();
            String xml = "<design>";
            /*
             Draw background of menu.
             */
            xml += "<item class=\"rect\" round=\"10\" color=\"0\" x=\"" + menuS[0]
                    + "\" y=\"" + menuS[1]
                    + "\" width=\"" + menuS[2]
                    + "\" height=\"" + menuS[3] + "\">"
                    + "</item>";
            // A rect with no round attribute covers the background from its vertical middle to its
            // bottom, one pixel taller than half.
            xml += "<item class=\"rect\" color=\"0\" x=\"" + menuS[0]
                    + "\" y=\"" + (menuS[1] + (menuS[3] / 2))
                    + "\" width=\"" + menuS[2]
                    + "\" height=\"" + ((menuS[3] / 2) + 1)
                    + "\">"
                    + "</item>";
            /*
             Create list
             */
            xml += "<item class=\"list\" select-mode=\"manuel\" valign=\"bottom\" x=\"" + listS[0]
                    + "\" y=\"" + listS[1]
                    + "\"  width=\"" + listW
                    + "\" height=\"" + listH
                    + "\" item-width=\"" + itemW
                    + "\" item-height=\"" + itemH + "\">";

            // Rebuilt in the same loop that emits the list entries, so list positions and map
            // entries stay in step.
            selectMap.removeAllElements();
            for (int ii = 0; ii < this.itemCount(); ii++) {

                String label = "";

                if (this.itemType(ii) == TYPE_VIEW) {
                    label = itemTitle(ii);
                }
                if (this.itemType(ii) == TYPE_SK1) {
                    label = App.getSK1();
                    if (App.m_SK1ItemSelect) {
                        label = null;
                    }
                }
                if (this.itemType(ii) == TYPE_SK2) {
                    label = App.getSK2();
                }
                // Null or empty labels get neither an entry nor a map slot; with items VIEW,
                // separator, SK2 the map is [0, 2], so list position 1 selects item 2.
                if (label != null && label.length() > 0) {
                    xml += getItemXML(label, itemW, itemH);
                    selectMap.addElement(new Integer(ii));
                }
            }
            // A final list item with display="hover" on the top layer draws a white outline the
            // size of one item.
            xml += "<list-item display=\"hover\" layer=\"top\"><design><item class=\"rect\" fill=\"false\" color=\"-1\" round=\"10\" " +
                    "x=\"0\" y=\"0\" width=\"" + itemW + "\" height=\"" + (itemH - 1) + "\"/></design></list-item>";
            xml += "</item></design>";
            Xparse xp = new Xparse();
            Node dsn = xp.parse(xml);
            /*
               Init menu design.
             */
            menuDesign.initPosition(0, 0, App.DISPLAYWIDTH, App.VIEWHEIGHT);
            menuDesign.init(App.getCurrentView(), -1, dsn, false);

        } catch (Exception ex) {
            // A design that failed to build is neither painted nor used.
            menuDesign = null;
        }
    }


    @Override
    void init() {
      /*
       Nothing to initialise here.
      */
    }

    @Override
    public boolean hasItems() {
        // Any view item, or any SK1 or SK2 item whatever its label, makes the menu count as having
        // items.
        boolean hasItems = false;
        boolean hasSK = false;
        /*
      Check if there are actually items in the menu.
      */
        for (int ii = 0; ii < this.itemCount(); ii++) {
            int tp = this.itemType(ii);
            if (tp == TYPE_VIEW) {
                hasItems = true;
                break;
            }
            if (tp == TYPE_SK1 || tp == TYPE_SK2) {
                hasSK = true;
            }

        }
        if (hasItems == true || hasSK == true) {
            hasItems = true;
        } else {
            hasItems = false;
        }
        return hasItems;
    }

    @Override
    IView getView() {
        return mv;
    }

    @Override
    public void show() {
        // Cleared before the view is initialised so nothing paints until MenuView.init has
        // finished building the design.
        this.ready = false;
      /*
       Create new Menu View
      */
        showing = true;
        initAndShowView();

    }

    @Override
    void populate() {
      /*
       The menu items are built when the view is initialised.
      */
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Init and show the view.
     */
    void initAndShowView() {
        // MenuView ignores its position and configuration, so a null node is passed.
        mv.initPosition(0, 0, App.DISPLAYWIDTH, App.VIEWHEIGHT);
        mv.init(App.getCurrentView(), -1, null, false);
    }


    /**
     * The view's close runs while ready is still set, so it restores the soft keys before ready is
     * cleared.
     */
    public void closeDown() {
        if (mv != null) {
            mv.close(false);
        }
        showing = false;
        this.ready = false;
    }

    /*
      Memory of values.
     */
    boolean memSkScreenItem;
    String memSk1Label;
    String memSk2Label;
    String menuLabel;

    void backupVals() {
        // Called before the design is built, so the labels and SK1 flag in effect when the menu
        // opened are what closing brings back.
        this.memSkScreenItem = App.m_SK1ItemSelect;
        this.memSk1Label = App.getSK1();
        this.memSk2Label = App.getSK2();
    }

    void restoreVals() {
        // Both soft keys are emptied first, so an empty saved label leaves that key blank rather
        // than keeping a label set while the menu was open.
        App.setSK1("");
        App.setSK2("");
        if (this.memSk1Label != null && this.memSk1Label.length() > 0) {
            App.setSK1(this.memSk1Label, this.memSkScreenItem);
        }
        if (this.memSk2Label != null && this.memSk2Label.length() > 0) {
            App.setSK2(this.memSk2Label);
        }
    }

    /**
     * Adapts the menu to IView for the application: every call is guarded by ready and forwarded
     * to menuDesign when it was built.
     */
    class MenuView implements IView {

        @Override
        public void paint(Graphics g) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.paint(g);
                }
            }
        }

        @Override
        public void close(boolean isTopLevel) {
            // Restores soft keys only if the menu finished initialising, so closing an unbuilt
            // menu leaves them as they are.
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.close(false);
                }
                restoreVals();
            }
        }

        @Override
        public void frame() {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.frame();
                }
                // -1 is the default when the global is unset, meaning no selection yet.
                int select = App.getGlobalValueInt("sys.menu.select", -1);
                if (select > -1) {
                    // The menu closes and the soft keys are restored before select runs, so the
                    // selected item's action sees the menu already gone.
                    closeDown();
                    Integer realSel = (Integer) selectMap.elementAt(select);
                    select(realSel.intValue());
                }
            }
        }

        @Override
        public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
            // Order matters: labels are saved before the design is built, and ready is set last.
            backupVals();
            createDesignView();
            ready = true;
        }

        /**
         * Position is fixed by createDesignView at the full view size, so the requested one is
         * ignored.
         */
        @Override
        public void initPosition(int x, int y, int width, int height) {
        }

        @Override
        public void keyPressed(int key, int action) {
            if (ready) {
                // RSK and LSK close the menu; neither reaches the design.
                if (App.RSK == key) {
                    closeDown();
                } else if (App.LSK == key) {
                    closeDown();
                } else {
                    if (menuDesign != null) {
                        menuDesign.keyPressed(key, action);
                    }
                }
            }
        }

        @Override
        public void keyReleased(int key, int action) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.keyReleased(key, action);
                }
            }
        }

        @Override
        public void move(int xx, int yy) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.move(xx, yy);
                }
            }
        }

        @Override
        public void resume() {
        }

        @Override
        public void pause() {
            // Pausing closes the menu outright; resume does not reopen it.
            closeDown();
        }

        @Override
        public void pointerDragged(int xx, int yy) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.pointerDragged(xx, yy);
                }
            }
        }

        @Override
        public void pointerPressed(int xx, int yy) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.pointerPressed(xx, yy);
                }
            }
        }

        @Override
        public void pointerReleased(int xx, int yy) {
            if (ready) {
                if (menuDesign != null) {
                    menuDesign.pointerReleased(xx, yy);
                }
            }
        }
    }
}

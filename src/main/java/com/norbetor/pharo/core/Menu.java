/*
 * Keeps an abstract menu model: four parallel Vectors hold each item's title, type, target view
 * and XML position. The items are filled from an XML menu file by buildXmlMenu, or from
 * /sys.menu.xml or two empty soft-key entries by loadDefault. Subclasses supply populate, init,
 * show and getView. select acts on an item by its type: soft-key items replay a left or right
 * soft-key press under the app's event lock. View items first copy the globals listed in their XML
 * select block, then activate their view.
 */
package com.norbetor.pharo.core;

import com.solreto.xml.Node;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public abstract class Menu
{
  public static final int TYPE_VIEW = 0;
  public static final int TYPE_SEPERATOR = 1;
  public static final int TYPE_SK1 = 2;
  public static final int TYPE_SK2 = 3;
  /**
   * listTitle, listType, listView and listXmlItem are parallel: index i of each describes the same
   * item. addItem appends to all four and clear empties all four, which keeps them aligned.
   */
  Vector listTitle = new Vector();
  Vector listView = new Vector();
  Vector listType = new Vector();
  Vector listXmlItem = new Vector();
  Vector listCommand = new Vector();
  String label;
  /**
   * The parsed menu XML is kept after building, so processSelectedSetGlobals can look up an item's
   * select block when the item is chosen.
   */
  Node listNode;
  boolean disabled;

  abstract void populate();

  abstract void init();

  public abstract boolean isShowing();

  public abstract boolean hasItems();

  public abstract void show();

  void disable(boolean dis)
  {
    this.disabled = dis;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  String getLabel() {
    // A null or empty label falls back to the global "sys.str.menu".
    return (this.label == null) || (this.label.length() == 0) ? App.getGlobalValue("sys.str.menu") : this.label;
  }

  Displayable getDisplayable() {
    // The cast requires the current displayable to be a Canvas.
    return (Canvas)Display.getDisplay(App.theApp).getCurrent();
  }

  void loadMenuFile(String fileName) {
    this.listNode = App.loadXML(fileName);

    if (this.listNode != null)
      buildXmlMenu(); 
  }

  /**
   * Without /sys.menu.xml the menu gets two empty-titled soft-key items that open no view.
   */
  void loadDefault() {
    this.listNode = App.loadXML("/sys.menu.xml");

    if (this.listNode != null)
      buildXmlMenu();
    else {
      addItem("", TYPE_SK1, App.SYSTEMVIEW_NONE);
      addItem("", TYPE_SK2, App.SYSTEMVIEW_NONE);
    }
  }

  int itemCount() {
    return this.listType.size();
  }

  int itemType(int item) {
    return ((Integer)this.listType.elementAt(item)).intValue();
  }

  String itemTitle(int item) {
    return (String)this.listTitle.elementAt(item);
  }

  int itemView(int item) {
    return ((Integer)this.listView.elementAt(item)).intValue();
  }

  abstract IView getView();

  void clear() {
    this.listTitle.removeAllElements();
    this.listType.removeAllElements();
    this.listView.removeAllElements();
    this.listXmlItem.removeAllElements();
  }

  /**
   * xmlNdx is the counter value buildXmlMenu used to find the item (i + 1). The value -1 marks an
   * item not built from XML, and processSelectedSetGlobals skips such items.
   */
  void addItem(String title, int type, int selectView, int xmlNdx) {
    this.listTitle.addElement(title);
    this.listType.addElement(new Integer(type));
    this.listView.addElement(new Integer(selectView));
    this.listXmlItem.addElement(new Integer(xmlNdx));
  }

  void addItem(String title, int type, int selectView) {
    addItem(title, type, selectView, -1);
  }

  protected void buildXmlMenu()
  {
    Node design = this.listNode;

    // The same counter array is reused: first with 1 to find the menu, then stepped through item
    // positions.
    int[] counter = { 1 };

    design = design.find("menu", counter);

    if (design != null) {
      // Items are counted by probing until find returns null; e.g. three items push counter[0] to
      // 4, so nrRawListItems is 3.
      while (design.find("item", counter) != null) {
        counter[0] += 1;
      }
      int nrRawListItems = counter[0] - 1;
      // Reset for the second pass, which reads the items.
      counter[0] = 1;
      int listPos = 0;

      this.label = App.getXMLAttrib(design, "label");

      // An "if" attribute names a global; if that global is null or empty, the method returns
      // before adding any items, though the label is already set.
      String sIf = App.getXMLAttrib(design, "if");
      if ((sIf != null) && (sIf.length() > 0)) {
        sIf = App.getGlobalValue(sIf);
        if ((sIf == null) || (sIf.length() == 0)) {
          return;
        }
      }
      for (int i = 0; i < nrRawListItems; i++) {
        Node child = design.find("item", counter);
        if (child != null) {
          // Items use the same gate. A skipped item still advances the counter at the end of the
          // loop, so i + 1 keeps matching the element's position.
          String ifitem = App.getXMLAttrib(child, "if");
          boolean addItem = true;
          if ((ifitem != null) && (ifitem.length() > 0)) {
            ifitem = App.getGlobalValue(ifitem);
            if ((ifitem == null) || (ifitem.length() == 0)) {
              addItem = false;
            }
          }
          if (addItem) {
            String title = App.getXMLAttrib(child, "title");
            if (title == null) {
              title = "";
            }
            int selectView = App.SYSTEMVIEW_NONE;

            int type = TYPE_VIEW;
            String tmp = App.getXMLAttrib(child, "type");
            if ((tmp != null) && (tmp.length() > 0)) {
              tmp = tmp.toLowerCase();
              // Later matches win, so a type containing both "sk1" and "sk2" becomes TYPE_SK2.
              if (tmp.indexOf("separator") > -1)
                type = TYPE_SEPERATOR;
              if (tmp.indexOf("sk1") > -1)
                type = TYPE_SK1;
              if (tmp.indexOf("sk2") > -1) {
                type = TYPE_SK2;
              }
            }
            tmp = App.getXMLAttrib(child, "select-view");
            if ((tmp != null) && (tmp.length() > 0)) {
              try {
                // An unparsable select-view keeps SYSTEMVIEW_NONE.
                selectView = Integer.parseInt(tmp);
              } catch (Exception e) {
              }
            }
            addItem(title, type, selectView, i + 1);
            listPos++;
          }
        }
        counter[0] += 1;
      }
    }
  }

  protected void processSelectedSetGlobals(int selItem) {
    int i = selItem + 1;
    // Nothing is done when the list holds no items.
    if (this.listXmlItem.size() > 0) {
      Integer intObj = (Integer)this.listXmlItem.elementAt(selItem);
      int xmlItem = intObj.intValue();
      if (xmlItem != -1)
        try {
          // counter has one entry per segment of the path. Only counter[3], the global entry, is
          // stepped, so the menu, item number xmlItem and first select stay fixed. The loop ends
          // when find returns null, and any exception ends it silently.
          int[] counter = { 1, xmlItem, 1, 1 };
          while (true) {
            Node param = this.listNode.find("menu/item/select/global", counter);

            if (param == null) {
              return;
            }
            String nm = App.getXMLAttrib(param, "name");
            boolean ok = true;
            if (nm == null)
              ok = false;
            String vl = App.getXMLAttrib(param, "value");
            if (vl == null)
              ok = false;
            // A global entry lacking either name or value is skipped.
            if (ok) {
              App.setGlobalValue(nm, vl);
            }
            counter[3] += 1;
          }
        }
        catch (Exception e)
        {
        }
    }
  }

  void select(int item) {
    int type = itemType(item);
    if (type == TYPE_SK1) {
      // The soft-key press goes through onKeyEvent while holding the app's m_mutexEvents lock.
      synchronized (App.theApp.m_mutexEvents) {
        App.theApp.onKeyEvent(true, App.LSK);
      }
    }

    if (type == TYPE_SK2) {
      synchronized (App.theApp.m_mutexEvents) {
        App.theApp.onKeyEvent(true, App.RSK);
      }
    }

    if (type == TYPE_VIEW)
    {
      // Globals are applied before activateView, so they are already set when the view is
      // activated.
      processSelectedSetGlobals(item);
      if (this.listView.size() > 0) {
        int vw = itemView(item);
        // An item with no real view id only sets globals.
        if (vw != App.SYSTEMVIEW_NONE)
          App.activateView(vw);
      }
    }
  }
}

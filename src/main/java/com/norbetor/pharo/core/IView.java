/*
 * Declares what every view must handle so the app can drive it: setup from an XML config node,
 * placement and moving, drawing, key and pointer input, per-frame ticks, pausing and closing. init
 * receives the view's own id and the previous view's id. close repeats the top-level flag, so a
 * view knows whether it is leaving as the whole screen or as an item.
 */
package com.norbetor.pharo.core;

import com.solreto.xml.Node;

import javax.microedition.lcdui.Graphics;

public abstract interface IView
{
  /**
   * isTopLevel tells whether this is the app's current view rather than an item within one.
   */
  public abstract void init(int viewId, int prevViewId, Node config, boolean isTopLevel);

  public abstract void move(int dx, int dy);

  public abstract void initPosition(int x, int y, int width, int height);

  public abstract void close(boolean isTopLevel);

  public abstract void paint(Graphics g);

  public abstract void keyPressed(int keyCode, int gameAction);

  public abstract void keyReleased(int keyCode, int gameAction);

  public abstract void pointerPressed(int x, int y);

  public abstract void pointerReleased(int x, int y);

  public abstract void pointerDragged(int x, int y);

  public abstract void frame();

  public abstract void pause();

  public abstract void resume();
}

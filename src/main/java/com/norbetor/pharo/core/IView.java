package com.norbetor.pharo.core;

import com.solreto.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by the app: laid out, fed input and frame ticks, painted, paused and closed.
 */
public abstract interface IView
{
  /**
   * reload tells whether the view is being set up again from node.
   */
  public abstract void init(int x, int y, Node node, boolean reload);

  public abstract void move(int dx, int dy);

  public abstract void initPosition(int x, int y, int width, int height);

  /**
   * destroy tells whether the view is released rather than only hidden.
   */
  public abstract void close(boolean destroy);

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

/*
 * Stand-in for the ad slot (pharo.ad): ad services are not rebuilt and the app switches ads off,
 * so the slot shows nothing.
 */
package com.norbetor.pharo.core;

import com.solreto.xml.Node;

import javax.microedition.lcdui.Graphics;

public class LunastreamsAd implements IView {
	public void init(int x, int y, Node node, boolean reload) {
	}

	public void move(int dx, int dy) {
	}

	public void initPosition(int x, int y, int width, int height) {
	}

	public void close(boolean destroy) {
	}

	public void paint(Graphics g) {
	}

	public void keyPressed(int keyCode, int gameAction) {
	}

	public void keyReleased(int keyCode, int gameAction) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void frame() {
	}

	public void pause() {
	}

	public void resume() {
	}
}

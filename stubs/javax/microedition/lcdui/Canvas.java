/*
 * Stand-in for the J2ME-to-Android bridge: a full-screen Canvas on an Android view. repaint() then
 * serviceRepaints() paints at once, on the calling thread, into a back buffer that the view shows.
 * Keys reach keyPressed/keyReleased as Android key codes (the Menu key goes to the activity);
 * touch reaches the pointer methods in canvas pixels.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.midlet.MIDlet;

public abstract class Canvas extends Displayable {
	private final Surface view;
	private final Bitmap buffer;
	private boolean repaintPending;

	protected Canvas() {
		Context ctx = MIDlet.DEFAULT_MIDLET.getActivity();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		buffer = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		view = new Surface(ctx);
	}

	View getView() {
		return view;
	}

	public int getWidth() {
		return buffer.getWidth();
	}

	public int getHeight() {
		return buffer.getHeight();
	}

	public void setFullScreenMode(boolean mode) {
	}

	/** The D-pad codes 19..23 are their own game actions; other keys have none. */
	public int getGameAction(int keyCode) {
		return keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER ? keyCode : 0;
	}

	public final void repaint() {
		repaintPending = true;
	}

	public final void serviceRepaints() {
		if (!repaintPending)
			return;
		repaintPending = false;
		synchronized (buffer) {
			paint(new Graphics(new android.graphics.Canvas(buffer)));
		}
		view.postInvalidate();
	}

	protected abstract void paint(Graphics g);

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	private class Surface extends View {
		Surface(Context ctx) {
			super(ctx);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		protected void onDraw(android.graphics.Canvas c) {
			synchronized (buffer) {
				c.drawBitmap(buffer, 0, 0, null);
			}
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_MENU)
				return false;
			if (event.getRepeatCount() == 0)
				keyPressed(keyCode);
			return true;
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_MENU)
				return false;
			keyReleased(keyCode);
			return true;
		}

		public boolean onTouchEvent(MotionEvent e) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			}
			return true;
		}
	}
}

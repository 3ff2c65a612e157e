/*
 * Stand-in for the J2ME-to-Android bridge: lcdui Graphics on an Android Canvas. The anchors are
 * the bridge's own: LEFT 4, RIGHT 8, HCENTER 64, TOP 16, BOTTOM 2, VCENTER 32. drawRect covers
 * w+1 by h+1 pixels; setClip replaces the clip; translate moves the origin for later calls and
 * for the clip getters.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.RectF;

public class Graphics {
	/**
	 * Unlike MIDP, where HCENTER is 1, VCENTER 2, BOTTOM 32 and 64 is BASELINE, which this stub
	 * lacks.
	 */
	public static final int BOTTOM = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int VCENTER = 32;
	public static final int HCENTER = 64;

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private final int base;
	private int color;
	/**
	 * The default font is small proportional here, whereas MIDP starts with the default font at
	 * medium size.
	 */
	private Font font = Font.getFont(64, 0, 8);
	private int tx, ty;
	private int clipX, clipY, clipW, clipH;

	Graphics(android.graphics.Canvas c) {
		canvas = c;
		base = c.save();
		clipW = c.getWidth();
		clipH = c.getHeight();
		paint.setAntiAlias(false);
		setColor(0);
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | color);
	}

	public void setColor(int r, int g, int b) {
		setColor(((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF));
	}

	public int getColor() {
		return color;
	}

	public int getRedComponent() {
		return (color >> 16) & 0xFF;
	}

	public int getGreenComponent() {
		return (color >> 8) & 0xFF;
	}

	public int getBlueComponent() {
		return color & 0xFF;
	}

	public void setFont(Font f) {
		font = f != null ? f : Font.getFont(64, 0, 8);
	}

	public Font getFont() {
		return font;
	}

	public void translate(int x, int y) {
		tx += x;
		ty += y;
	}

	public void setClip(int x, int y, int w, int h) {
		clipX = x + tx;
		clipY = y + ty;
		clipW = w;
		clipH = h;
		canvas.restoreToCount(base);
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + w, clipY + h);
	}

	public int getClipX() {
		return clipX - tx;
	}

	public int getClipY() {
		return clipY - ty;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x + tx, y + ty, x + tx + w, y + ty + h, paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		if (w < 0 || h < 0)
			return;
		fillRect(x, y, w + 1, 1);
		fillRect(x, y + h, w + 1, 1);
		fillRect(x, y, 1, h + 1);
		fillRect(x + w, y, 1, h + 1);
	}

	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(new RectF(x + tx, y + ty, x + tx + w, y + ty + h), aw / 2f, ah / 2f, paint);
	}

	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawRoundRect(new RectF(x + tx + 0.5f, y + ty + 0.5f, x + tx + w + 0.5f, y + ty + h + 0.5f),
				aw / 2f, ah / 2f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		if (x1 == x2 || y1 == y2) {
			fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
			return;
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(x1 + tx + 0.5f, y1 + ty + 0.5f, x2 + tx + 0.5f, y2 + ty + 0.5f, paint);
		fillRect(x2, y2, 1, 1);
	}

	/**
	 * No anchor check here, unlike MIDP, which throws IllegalArgumentException for an invalid
	 * anchor.
	 */
	public void drawImage(Image img, int x, int y, int anchor) {
		if (img == null)
			throw new NullPointerException();
		x -= anchorDx(img.getWidth(), anchor);
		y -= anchorDy(img.getHeight(), anchor);
		canvas.drawBitmap(img.bitmap, x + tx, y + ty, null);
	}

	/**
	 * VCENTER is accepted for text here, whereas MIDP rejects it for strings with
	 * IllegalArgumentException.
	 */
	public void drawString(String s, int x, int y, int anchor) {
		x -= anchorDx(font.stringWidth(s), anchor);
		y -= anchorDy(font.getHeight(), anchor);
		Paint p = font.paint(0xFF000000 | color);
		canvas.drawText(s, x + tx, y + ty - p.getFontMetricsInt().ascent, p);
	}

	private static int anchorDx(int w, int anchor) {
		if ((anchor & HCENTER) != 0)
			return w / 2;
		if ((anchor & RIGHT) != 0)
			return w;
		return 0;
	}

	private static int anchorDy(int h, int anchor) {
		if ((anchor & VCENTER) != 0)
			return h / 2;
		if ((anchor & BOTTOM) != 0)
			return h;
		return 0;
	}
}

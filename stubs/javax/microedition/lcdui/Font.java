/*
 * Stand-in for the J2ME-to-Android bridge: MIDP fonts (face 64 proportional; style 1 bold; size
 * 8 small, 0 medium, 16 large), measured with Android's Paint.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	public static final int FACE_PROPORTIONAL = 64;
	public static final int STYLE_BOLD = 1;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	private final Paint measure;

	private Font(int style, int size) {
		measure = new Paint();
		measure.setAntiAlias(true);
		measure.setTypeface(Typeface.create(Typeface.SANS_SERIF,
				(style & STYLE_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL));
		measure.setTextSize(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 18 : 14);
	}

	private static final java.util.Hashtable fonts = new java.util.Hashtable();

	/**
	 * Ignores face and checks nothing, unlike MIDP, which throws IllegalArgumentException for an
	 * invalid face, style or size.
	 */
	public static synchronized Font getFont(int face, int style, int size) {
		Integer key = Integer.valueOf(style * 100 + size);
		Font f = (Font) fonts.get(key);
		if (f == null) {
			f = new Font(style, size);
			fonts.put(key, f);
		}
		return f;
	}

	/** A paint of this font in the given colour. */
	Paint paint(int argb) {
		Paint p = new Paint(measure);
		p.setColor(argb);
		return p;
	}

	public int getHeight() {
		Paint.FontMetricsInt fm = measure.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(measure.measureText(s));
	}

	public int substringWidth(String s, int offset, int len) {
		return (int) Math.ceil(measure.measureText(s, offset, offset + len));
	}
}

package com.norbetor.pharo.core;

import com.solreto.xml.Node;
import com.solreto.xml.Xparse;
import com.norbetor.pharo.design.DataHandler;
import com.norbetor.pharo.design.DataSource;
import com.norbetor.pharo.design.DesignView;
import com.norbetor.pharo.design.IXMLSource;
import com.norbetor.pharo.design.UpdateView;
import com.norbetor.pharo.sound.PharoSoundImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class App extends MIDlet implements Runnable {
	/**
	 * Keys into the globalValues table. setDefaultGlobalValues and loadSystemSettings fill the
	 * sys.* entries, and setSK1/setSK2 swap $-tokens for the sys.str.* texts.
	 */
	public static final String STR_STROPTIONS = "sys.str.options";
	public static final String STR_SYSSCREENHEIGHT = "sys.screenheight";
	public static final String STR_SYSSCREENWIDTH = "sys.screenwidth";
	public static final String STR_SYSUI_MENU_NATIVE = "sys.ui-menu-native";
	public static final String STR_SYSUI_MENU = "sys.ui-menu";
	public static final String STR_SYSVIEWHEIGHT = "sys.viewheight";
	public static final String STR_SYSAID = "sys.aid";
	public static final String STR_SYSMID = "sys.mid";
	public static final String STR_SYSUID = "sys.uid";
	public static final String STR_SYSSOUND = "sys.sound";
	public static final String STR_SYSVIBRATION = "sys.vibration";
	public static final String STR_SYSLANG = "sys.lang";
	public static final String STR_STRNO = "sys.str.no";
	public static final String STR_STRYES = "sys.str.yes";
	public static final String STR_STREXIT = "sys.str.exit";
	public static final String STR_STRCANGE = "sys.str.change";
	public static final String STR_STRNEXT = "sys.str.next";
	public static final String STR_STRCANCEL = "sys.str.cancel";
	public static final String STR_STRCONTINUE = "sys.str.continue";
	public static final String STR_STRBACK = "sys.str.back";
	public static final String STR_STRMENU = "sys.str.menu";
	public static final String STR_STRSELECT = "sys.str.select";
	public static final String STR_STRLOADING = "sys.str.loading";
	public static final String STR_STRPAUSED = "sys.str.paused";
	public static final String STR_SYSBUILD = "sys.build";
	public static final String STR_SYSVERSION = "sys.version";
	public static final String STR_SYSAPPID = "sys.appid";
	public static final String STR_SYSHEIGHT = "sys.height";
	public static final String STR_SYSWIDTH = "sys.width";
	public static final String ANDROID_PREFIX = "/assets";
	/**
	 * Sub-folder under /assets that onLoadImage and onLoadFile try when the bare /assets path has
	 * nothing.
	 */
	public static final String ANDROID_GFX = "/gfx";
	public static final int DRAG_MARGIN = 22;
	static final String GVMARKER = "@@";
	static final int GVMARKER_LENGTH = 2;
	public static String BRAVO_PORTAL_URL = "http://portal.example/mobi/?mid=am&am_src_prv=am&am_src_cmp=bezombied&am_src_adv=GetMore&app=bezombied";
	public static String APPID = "am_Bezombied";
	public static String PHARO_BUILD = "Android";
	/**
	 * Fill colour painted behind the loading image, over the DISPLAYWIDTH x DISPLAYHEIGHT area.
	 */
	public static int BGCOLOR = 0xffffffff;
	/**
	 * Height reserved for the SK bar below the view. The DigCanvas constructor sets it to 0 and
	 * recomputes VIEWHEIGHT from it.
	 */
	public static int SKHEIGHT = 20;
	/**
	 * Logical drawing area. Full-screen clip resets, centred text and view positions use these
	 * values, not the canvas size.
	 */
	public static int DISPLAYWIDTH = 320;
	public static int DISPLAYHEIGHT = 470;
	/**
	 * Key codes that onKeyEvent treats as the left and right SK keys. With SKVALUETOPLUS,
	 * keyPressed flips their negative forms to match.
	 */
	public static int LSK = 82;
	public static int RSK = 4;
	public static int SKALIGN = 0;
	public static boolean SKVALUETOPLUS = false;
	/**
	 * Derived as DISPLAYHEIGHT - SKHEIGHT: 470 - 20 gives 450 here. It must be recomputed whenever
	 * SKHEIGHT changes, as the DigCanvas constructor and initSKValues do.
	 */
	public static int VIEWHEIGHT = DISPLAYHEIGHT - SKHEIGHT;
	/**
	 * Raw key codes that onKeyEvent maps straight to action codes 19 to 23, bypassing
	 * getGameAction.
	 */
	public static int KEY_UP = 9;
	public static int KEY_DOWN = 15;
	public static int KEY_RIGHT = 13;
	public static int KEY_LEFT = 11;
	public static int KEY_FIRE = 12;
	/**
	 * Frame durations in milliseconds used as sleep budgets, not rates. A view with fps="high"
	 * gets 50 ms per frame; every other view gets 100 ms.
	 */
	public static int FPS_HIGH = 50;
	public static int FPS_LOW = 100;
	/**
	 * When true, view switches stop sound and always restart the next view's music. It is false
	 * here, so those branches do not run.
	 */
	private static boolean SNDLOADPAUSE = false;
	/**
	 * Special view numbers: SYSTEMVIEW_EXIT makes onViewChange terminate the app, and
	 * SYSTEMVIEW_NONE means no view is pending or targeted.
	 */
	public static int SYSTEMVIEW_EXIT = -1;
	public static int SYSTEMVIEW_NONE = -1000;
	protected static boolean m_initialized = false;
	protected static boolean m_viewReady = false;
	protected static boolean m_inputBlock = false;
	protected static boolean m_paused = false;
	protected static boolean m_loading = true;
	protected static boolean m_suppressPause = false;
	public static App theApp = null;
	protected static Hashtable globalValues = new Hashtable();
	protected static boolean m_firstLaunch = false;
	protected static int m_flashInterval = 500;
	protected static Random m_random;
	/**
	 * m_view is the view that onViewChange last built. s_activateView is the number queued by
	 * setView, which the run loop consumes and resets to SYSTEMVIEW_NONE.
	 */
	protected static int m_view;
	protected static int s_activateView = SYSTEMVIEW_NONE;
	/**
	 * m_effectOn stays true while a view transition is painting. m_viewAfterEffect holds its
	 * target until onPaintViewTransition passes it to setView.
	 */
	protected static boolean m_effectOn = false;
	protected static int m_viewAfterEffect = SYSTEMVIEW_NONE;
	protected static boolean fullScreenMode = false;
	protected static Image m_skBg = null;
	protected static Image m_left = null;
	protected static Image m_right = null;
	protected static Image m_up = null;
	protected static Image m_down = null;
	protected static Image loadingBg = null;
	protected static Image loadingImg = null;
	protected static int m_xoffSK1 = 0;
	protected static int m_xoffSK2 = 0;
	protected static int m_skAction = 0;
	protected static boolean m_SK1ItemSelect = false;
	/**
	 * Current SK label texts, already resolved from $-tokens by setSK1/setSK2.
	 */
	protected static String m_SK1 = "";
	protected static String m_SK2 = "";
	/**
	 * Copies of the labels and the item-select flag taken by pauseActions, so resumeActions can
	 * restore them after the pause screen replaced them.
	 */
	protected static String m_SK1Mem = "";
	protected static String m_SK2Mem = "";
	protected static Font m_skFont = null;
	protected static boolean m_skShadow = true;
	protected static int m_skColor = 0xffffff;
	protected static int m_skBgColor = 0;
	/**
	 * Set by paint when the canvas orientation does not match the logical layout. While it is
	 * true, the run loop skips frames and every input handler returns early.
	 */
	protected static boolean wrongView = false;
	/**
	 * One-slot sound queue. playSound and playViewMusic fill it, and the run loop plays it and
	 * clears it.
	 */
	public static boolean m_bSoundToPlayLooped;
	public static String m_sSoundToPlay = null;
	/**
	 * Clip stack kept as four parallel vectors. Index i of each vector together forms one
	 * rectangle pushed by pushClip, so all four must grow and shrink together.
	 */
	static Vector clipx = new Vector();
	static Vector clipy = new Vector();
	static Vector clipw = new Vector();
	static Vector cliph = new Vector();
	/**
	 * Image caches: images for the current view, imagesGlobal until flushGlobalImages. getImage
	 * looks in images first, so a view image hides a global one with the same name.
	 */
	private static Hashtable images = new Hashtable();
	private static Hashtable imagesGlobal = new Hashtable();
	/**
	 * Alias of the current view's looping music. It is kept even while sound is off, so
	 * playViewMusic can start it when sound is switched on or the app resumes.
	 */
	private static String m_viewMusic = null;
	/**
	 * View numbers that an LSK or RSK press starts a transition to. SYSTEMVIEW_NONE disables the
	 * key.
	 */
	protected static int m_sk1View;
	protected static int m_sk2View;
	/**
	 * Records whether the current view was told pause() because the menu opened. It makes the run
	 * loop send pause and resume once per menu open or close instead of every frame.
	 */
	private boolean m_bBroadcastedPause;
	private DigCanvas m_canvas;
	/**
	 * Created by the DigCanvas constructor, so they stay null until startApp has built the canvas.
	 * m_mutexEvents guards view callbacks; m_mutexPaint serialises synchronizedRepaint.
	 */
	protected Object m_mutexEvents;
	protected Object m_mutexPaint;
	/**
	 * The run loop keeps going only while the running thread is this one. destroyApp clears it, so
	 * the loop breaks at its next check.
	 */
	private Thread m_thread;
	protected int s_seed;
	/**
	 * Frame budget in milliseconds. onViewChange resets it from each view's fps attribute, and
	 * setFps overrides it.
	 */
	protected int m_fpsTime = FPS_LOW;
	protected long m_deltaTime = 0;
	protected long m_startTime = 0;
	/**
	 * m_flashed toggles whenever the clock passes m_flashTm, giving views a blink phase of
	 * m_flashInterval ms.
	 */
	protected static long m_flashTm;
	protected static boolean m_flashed;
	protected Object m_pauseNotify = new Object();
	String debug = "";
	/**
	 * Time left over in the last frame: m_fpsTime minus the work time. It is negative when a frame
	 * overran.
	 */
	long m_spare = 0;
	static Menu m_menu;
	/**
	 * The current view object. onSample, onPaint and the input handlers forward to it when the
	 * menu is not showing.
	 */
	protected IView m_viewRef = null;
	/**
	 * Root of the parsed views.xml. m_viewdat_node is indexed by each view's number attribute,
	 * with null for numbers that no view element uses.
	 */
	protected com.solreto.xml.Node m_viewdat_root = null;
	protected com.solreto.xml.Node m_viewdat_node[] = null;
	protected String m_defaultViewClass = "";
	protected String m_currentViewClass = "";
	/**
	 * View queued by onStart after setup; views.xml can set it through the start attribute of
	 * config_views.
	 */
	protected int m_startView = 0;
	protected static boolean m_SK1ItemSelectMem;

	/**
	 * Intersects the request with the current clip, pushes the result and applies it. Each edge is
	 * clamped into the current clip, so a rectangle fully outside collapses onto a clip edge, and
	 * a zero width or height becomes 1. Example: current clip 0,0,320,470 and request
	 * 300,460,50,50 give corners 300,460 and 320,470, pushed as 20 by 10.
	 */
	public static void pushClip(Graphics g, int x, int y, int w, int h) {
		int tmpCx1 = g.getClipX();
		int tmpCy1 = g.getClipY();
		int tmpCx2 = g.getClipX() + g.getClipWidth();
		int tmpCy2 = g.getClipY() + g.getClipHeight();

		int realX1 = x;
		int realY1 = y;
		int realX2 = x + w;
		int realY2 = y + h;
		if (realX1 < tmpCx1)
			realX1 = tmpCx1;
		if (realY1 < tmpCy1)
			realY1 = tmpCy1;
		if (realX2 > tmpCx2)
			realX2 = tmpCx2;
		if (realY2 > tmpCy2)
			realY2 = tmpCy2;
		if (realX1 > tmpCx2)
			realX1 = tmpCx2;
		if (realY1 > tmpCy2)
			realY1 = tmpCy2;
		if (realX2 < tmpCx1)
			realX2 = tmpCx1;
		if (realY2 < tmpCy1)
			realY2 = tmpCy1;
		int realW = (realX2 - realX1);
		int realH = (realY2 - realY1);
		if (realW == 0)
			realW = 1;
		if (realH == 0)
			realH = 1;
		clipx.addElement(new Integer(realX1));
		clipy.addElement(new Integer(realY1));
		clipw.addElement(new Integer(realW));
		cliph.addElement(new Integer(realH));
		g.setClip(realX1, realY1, realW, realH);
	}

	/**
	 * Restores the clip entry below the top and removes the top. With fewer than two entries it
	 * resets to the full display and empties the stack. Example: with stack [A, B], the first
	 * popClip applies A and leaves [A]; the next sees removePos -1, applies the full display and
	 * clears the stack.
	 */
	public static void popClip(Graphics g) {
		int removePos = (clipx.size() - 2);
		if (removePos >= 0) {
			int x = ((Integer) clipx.elementAt(removePos)).intValue();
			int y = ((Integer) clipy.elementAt(removePos)).intValue();
			int w = ((Integer) clipw.elementAt(removePos)).intValue();
			int h = ((Integer) cliph.elementAt(removePos)).intValue();
			g.setClip(x, y, w, h);
			removePos = (clipx.size() - 1);
			clipx.removeElementAt(removePos);
			clipy.removeElementAt(removePos);
			clipw.removeElementAt(removePos);
			cliph.removeElementAt(removePos);
		}
		else {
			g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
			clipx.removeAllElements();
			clipy.removeAllElements();
			clipw.removeAllElements();
			cliph.removeAllElements();
		}
	}

	/**
	 * Reapplies the top entry without removing it, so a clip changed by other drawing can be put
	 * back.
	 */
	public static void resetCurrentClip(Graphics g) {
		int removePos = (clipx.size() - 1);
		// With no entry the full display clip is used instead.
		if (removePos >= 0) {
			int x = ((Integer) clipx.elementAt(removePos)).intValue();
			int y = ((Integer) clipy.elementAt(removePos)).intValue();
			int w = ((Integer) clipw.elementAt(removePos)).intValue();
			int h = ((Integer) cliph.elementAt(removePos)).intValue();
			g.setClip(x, y, w, h);
		}
		else {
			g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		}
	}

	/**
	 * paint calls this before every frame, so a stack that a view left unbalanced does not carry
	 * into the next frame.
	 */
	public static void releaseClip(Graphics g) {
		g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		clipx.removeAllElements();
		clipy.removeAllElements();
		clipw.removeAllElements();
		cliph.removeAllElements();
	}

	public static void inputBlock(boolean bBlock) {
		m_inputBlock = bBlock;
	}

	public static boolean inputBlocked() {
		return m_inputBlock;
	}

	public Canvas getCanvas() {
		return m_canvas;
	}

	public static boolean isFirstLaunch() {
		return m_firstLaunch;
	}

	public static boolean isPaused() {
		return m_paused;
	}

	/**
	 * The empty default makes a missing value count as off.
	 */
	public static boolean isVibrationOn() {
		return App.getGlobalValue(STR_SYSVIBRATION, "").compareTo("on") == 0;
	}

	public static boolean isSoundOn() {
		return App.getGlobalValue(STR_SYSSOUND).compareTo("on") == 0;
	}

	/**
	 * The canvas is built only on the first call, so a resume after pauseApp keeps the same
	 * canvas. The worker thread starts later, from DigCanvas.showNotify.
	 */
	public final void startApp() {
		theApp = this;

		if (m_canvas == null) {
			m_canvas = new DigCanvas();
			m_canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(m_canvas);
		}
	}

	private final void startThread() {
		m_thread = new Thread(this);
		m_thread.start();
	}

	/**
	 * Only raises m_paused through setToPause; the run loop then carries out pauseActions on its
	 * own thread.
	 */
	public final void pauseApp() {
		setToPause();
	}

	/**
	 * Clearing m_thread makes the run loop's thread check fail, so the loop breaks at its next
	 * pass.
	 */
	public final void destroyApp(boolean unconditional) {
		m_thread = null;
		notifyDestroyed();
	}

	/**
	 * Hands a tel: URL to the platform; returns false when the platform reports no handler for it.
	 */
	public static boolean makeCall(String number) {
		try {
			theApp.platformRequest("tel:" + number);
			return true;
		}
		catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean launchBrowser(String url) {
		try {
			theApp.platformRequest(url);
			return true;
		}
		catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean sendSMS(String number, String msg) {
		MessageConnection smsconn = null;
		try {
			String addr = "sms://" + number;
			smsconn = (MessageConnection) Connector
					.open(addr);
			TextMessage textMessage = smsconn.newMessage(0);
			textMessage.setPayloadText(msg);
			smsconn.send(textMessage);

			return true;
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (smsconn != null)
					smsconn.close();
			}
			catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Returns null before startApp has set theApp.
	 */
	public static String getProperty(String name) {
		return theApp != null ? theApp.getAppProperty(name) : null;
	}

	public static String getSK1() {
		return m_SK1 == null ? "" : m_SK1;
	}

	public static String getSK2() {
		return m_SK2 == null ? "" : m_SK2;
	}

	public static int getActionSK() {
		return m_skAction;
	}

	public static void setActionSK(int sk) {
		m_skAction = sk;
	}

	public static void setSK1(String s) {
		setSK1(s, false);
	}

	/**
	 * A $-token is replaced by the text of the matching sys.str.* global; any other string is
	 * shown as given. For example, "$back" shows whatever the loaded strings file set for
	 * sys.str.back. The lookup may return null, which getSK1 turns into "". itemSelect hides SK1
	 * in onPaintSK. s must not be null.
	 */
	public static void setSK1(String s, boolean itemSelect) {
		m_SK1ItemSelect = itemSelect;
		m_SK1 = s;
		if (s.compareTo("$select") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRSELECT);
		if (s.compareTo("$menu") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRMENU);
		if (s.compareTo("$back") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRBACK);
		if (s.compareTo("$continue") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRCONTINUE);
		if (s.compareTo("$cancel") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRCANCEL);
		if (s.compareTo("$next") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRNEXT);
		if (s.compareTo("$change") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRCANGE);
		if (s.compareTo("$exit") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STREXIT);
		if (s.compareTo("$yes") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRYES);
		if (s.compareTo("$no") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STRNO);
		if (s.compareTo("$options") == 0)
			m_SK1 = App.getGlobalValue(App.STR_STROPTIONS);
	}

	/**
	 * Same token mapping as setSK1, for the SK2 label, with no item-select flag.
	 */
	public static void setSK2(String s) {
		m_SK2 = s;
		if (s.compareTo("$select") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRSELECT);
		if (s.compareTo("$menu") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRMENU);
		if (s.compareTo("$back") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRBACK);
		if (s.compareTo("$continue") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRCONTINUE);
		if (s.compareTo("$cancel") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRCANCEL);
		if (s.compareTo("$next") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRNEXT);
		if (s.compareTo("$change") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRCANGE);
		if (s.compareTo("$exit") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STREXIT);
		if (s.compareTo("$yes") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRYES);
		if (s.compareTo("$no") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STRNO);
		if (s.compareTo("$options") == 0)
			m_SK2 = App.getGlobalValue(App.STR_STROPTIONS);
	}

	/**
	 * onViewChange calls this before reading the new view's sk-* attributes, so labels and targets
	 * never leak from one view to the next.
	 */
	public static void resetSK() {
		m_SK1 = "";
		m_SK2 = "";
		m_skAction = 0;
		m_SK1ItemSelect = false;
		m_sk1View = SYSTEMVIEW_NONE;
		m_sk2View = SYSTEMVIEW_NONE;
	}

	public static int getSK1TargetView() {
		return m_sk1View;
	}

	public static int getSK2TargetView() {
		return m_sk2View;
	}

	public static void setSK1TargetView(int tv) {
		m_sk1View = tv;
	}

	public static void setSK2TargetView(int tv) {
		m_sk2View = tv;
	}

	/**
	 * While suppressed, pauseApp and hideNotify do not pause the app.
	 */
	public static void suppressPause(boolean suppress) {
		m_suppressPause = suppress;
	}

	/**
	 * Ignored until run has finished onStart and set m_initialized, so a hide during loading never
	 * pauses.
	 */
	private void setToPause() {
		if (m_initialized && !m_suppressPause) {
			m_paused = true;
		}

	}

	/**
	 * Runs once on the worker thread when the loop first sees m_paused. It pauses the menu view if
	 * one is showing, saves the SK labels, replaces them with a lone continue label on SK1, and
	 * stops sound.
	 */
	private void pauseActions() {
		Menu m = (Menu) getMenu();
		if (m != null && m.isShowing() && !m.isDisabled()) {
			IView v = m.getView();
			v.pause();
		}
		m_SK1Mem = m_SK1;
		m_SK2Mem = m_SK2;
		m_SK1ItemSelectMem = m_SK1ItemSelect;
		m_SK1 = "";
		m_SK2 = "";
		// Called after the labels are cleared, so SK2 stays empty and SK1 shows only the resolved
		// continue text.
		setSK1("$continue", false);
		PharoSoundImpl.stopSound();
	}

	/**
	 * Undoes pauseActions once m_paused has been cleared. The view's music is only queued again,
	 * and the run loop starts it at the end of a frame.
	 */
	private void resumeActions() {
		Menu m = (Menu) getMenu();
		if (m != null && m.isShowing() && !m.isDisabled()) {
			IView v = m.getView();
			v.resume();
		}
		m_SK1 = m_SK1Mem;
		m_SK2 = m_SK2Mem;
		m_SK1ItemSelect = m_SK1ItemSelectMem;
		playViewMusic();
	}

	/**
	 * The current view receives pause and resume only from the run loop, as the menu opens and
	 * closes.
	 */
	private void broadcastResume() {
		if (m_viewRef != null)
			m_viewRef.resume();
	}

	private void broadcastPause() {
		if (m_viewRef != null)
			m_viewRef.pause();
	}

	public final void run() {
		// Kept so each pass can compare it with m_thread and stop once destroyApp has cleared that
		// field.
		Thread currentThread = Thread.currentThread();
		theApp = this;
		try {
			// The background comes from a JAR resource. The foreground image comes first from the
			// record store and otherwise from a resource. If the background is missing, the
			// foreground takes its place, so paint still has an image to show.
			try {
				loadingBg = Image.createImage("/pharo_loading_bg.png");
			}
			catch (Exception e) {
				loadingBg = null;
			}
			try {
				Image img;
				byte[] fData = App.loadData("pharo_loading_img");
				if (fData != null)
					img = App.loadImage("pharo_loading_img", fData);
				else
					img = Image.createImage("/pharo_loading_img.png");

				if (loadingBg == null) {
					loadingBg = img;
				}
				else {
					loadingImg = img;
				}

			}
			catch (Exception e) {
				loadingImg = null;
			}
			// Paints the loading screen once. paint clears loadingBg and loadingImg after drawing
			// them, so later paints fall through to the normal branch.
			m_canvas.synchronizedRepaint();
			flushViewImages();
			System.gc();
			Thread.yield();
			// Must finish before m_initialized is set, because the pause logic and onKeyEvent
			// check that flag.
			onStart();
			m_initialized = true;
			// onStart ends with setView(m_startView), so a view is normally queued here and is
			// built before the first frame.
			if (s_activateView != SYSTEMVIEW_NONE) {
				m_view = s_activateView;
				s_activateView = SYSTEMVIEW_NONE;
				synchronized (m_mutexEvents) {
					onViewChange(m_view, SYSTEMVIEW_NONE);
				}
			}
			// Releases the splash images and lowers the loading flag, which also ends the
			// onPaintLoading overlay.
			loadingBg = null;
			loadingImg = null;
			m_loading = false;

			while (true) {
				if (currentThread == m_thread) {
					// While paused the loop only repaints, with paint adding onPaintPaused, every
					// FPS_LOW ms, and keeps m_flashed toggling. A key press or tap clears
					// m_paused; then resumeActions runs and the loop restarts from the top.
					if (m_paused) {
						pauseActions();
						while (m_paused) {
							m_canvas.synchronizedRepaint();
							try {
								Thread.sleep(FPS_LOW);
							}
							catch (InterruptedException e) {
							}

							if (m_flashTm < System.currentTimeMillis()) {
								m_flashTm = System.currentTimeMillis()
										+ m_flashInterval;
								m_flashed = !m_flashed;
							}
						}
						resumeActions();
						continue;
					}

					m_startTime = System.currentTimeMillis();
					boolean holdSample = false;
					// holdSample is true while the menu shows and is enabled; the menu's view then
					// gets the frame instead of the current view.
					synchronized (m_mutexEvents) {
						holdSample = ((Menu) getMenu()).isShowing();
						if (((Menu) getMenu()).isDisabled()) {
							holdSample = false;
						}
					}

					/* broadcast onSample() */
					synchronized (m_mutexEvents) {
						// Nothing is sampled while the orientation is wrong, so the view's state
						// is frozen until the device is turned back.
						if (!wrongView) {
							if (holdSample) {
								if (!m_bBroadcastedPause) {
									broadcastPause();
									m_bBroadcastedPause = true;
								}
							}
							else {
								if (m_bBroadcastedPause) {
									broadcastResume();
									m_bBroadcastedPause = false;
								}
							}

							// A false return from onSample ends the loop and leads to terminate.
							if (!holdSample) {
								if (!onSample())
									break;
							}
							else {
								Menu m = (Menu) getMenu();
								if (m != null && m.isShowing()
										&& !m.isDisabled()) {
									IView vw = m.getView();
									if (vw != null)
										vw.frame();
								}
							}
						}
					}

					// Flips m_flashed each time the deadline passes. With the 500 ms default, the
					// flag spends about half a second in each state.
					if (m_flashTm < System.currentTimeMillis()) {
						m_flashTm = System.currentTimeMillis() + m_flashInterval;
						m_flashed = !m_flashed;
					}
					// The repaint before onViewChange draws the old screen with the loading
					// overlay, because setView raised m_loading, before the switch does its
					// possibly slow work.
					if (s_activateView != SYSTEMVIEW_NONE) {
						int prev = m_view;
						if (!holdSample
								&& Display.getDisplay(this).getCurrent() == m_canvas) {
							m_canvas.synchronizedRepaint();
						}
						m_view = s_activateView;
						s_activateView = SYSTEMVIEW_NONE;
						synchronized (m_mutexEvents) {
							onViewChange(m_view, prev);
						}
						// The switch has completed, so the loading overlay is taken down for the
						// next paint.
						m_loading = false;
					}
					if (!holdSample
							&& Display.getDisplay(this).getCurrent() == m_canvas) {
						m_canvas.synchronizedRepaint();
					}
					else {
						Menu m = (Menu) getMenu();
						if (m != null && m.isShowing() && !m.isDisabled()) {
							IView vw = m.getView();
							if (vw != null)
								m_canvas.synchronizedRepaint();
						}
					}
					// Sounds are queued by playSound and setViewMusic, and only this worker thread
					// plays them. A later request in the same frame replaces an earlier one.
					// Views set them under m_mutexEvents, so they are read and cleared under it.
					synchronized (m_mutexEvents) {
						if (m_sSoundToPlay != null) {
							PharoSoundImpl.playSound(m_sSoundToPlay,
									m_bSoundToPlayLooped);
							m_sSoundToPlay = null;
						}
					}

					// During a transition the frame is paced at FPS_LOW, whatever the view's fps
					// setting. Otherwise the sleep fills m_fpsTime: with a 100 ms budget and 30 ms
					// of work it sleeps 70 ms, and an overrun skips the sleep.
					m_deltaTime = System.currentTimeMillis() - m_startTime;
					if (m_effectOn) {
						if (m_deltaTime < FPS_LOW) {
							try {
								Thread.sleep(FPS_LOW - m_deltaTime);
							}
							catch (InterruptedException e) {
							}
						}
						continue;
					}
					m_spare = m_fpsTime - m_deltaTime;
					if (m_deltaTime < m_fpsTime) {
						try {
							Thread.sleep(m_fpsTime - m_deltaTime);
						}
						catch (InterruptedException e) {
						}
					}
					continue;
				}

				// Reached when the thread no longer matches m_thread or onSample returned false.
				break;
			}
			terminate();

		}
		catch (Exception e) {
			// An exception in setup or in any frame ends the thread here, without terminate.
			e.printStackTrace();
			return;
		}
	}

	public static boolean isEffectOn() {
		return m_effectOn;
	}

	/**
	 * Stops sound before destroyApp, which clears m_thread and reports the MIDlet destroyed.
	 */
	public static void terminate() {
		PharoSoundImpl.stopSound();
		theApp.destroyApp(false);
	}

	/**
	 * Takes the remainder and flips its sign, giving 0 to maxNr - 1. Example: with maxNr 10,
	 * nextInt() -23 gives -3, returned as 3. A maxNr of 0 throws ArithmeticException. m_random
	 * exists only after the DigCanvas constructor has run.
	 */
	public static int getRandom(int maxNr) {
		int r = (m_random.nextInt() % maxNr);
		if (r < 0)
			r = -r;
		return r;
	}

	/**
	 * Silent when the sys.vibration setting is not "on".
	 */
	public static void vibrate(int mili) {
		if (isVibrationOn()) {
			Display.getDisplay(theApp).vibrate(mili);
		}
	}

	public static void setLoading(boolean l) {
		m_loading = l;
	}

	public static boolean isLoading() {
		return m_loading;
	}

	public static boolean isFlashed() {
		return m_flashed;
	}

	public static void setFlashInterval(int i) {
		m_flashInterval = i;
	}

	public static int getCurrentView() {
		return (m_view);
	}

	/**
	 * Without an effect the view is queued straight away, and the next loop pass switches to it.
	 * With an effect it goes through a transition.
	 */
	public static void activateView(int view, boolean effect) {
		if (effect)
			activateView(view);
		else {
			if (SNDLOADPAUSE)
				PharoSoundImpl.stopSound();
			setView(view);
		}
	}

	/**
	 * Starts a transition. onPaint calls onPaintViewTransition each paint until it reports done;
	 * the base version finishes on the first call and queues the view through setView.
	 */
	public static void activateView(int view) {
		if (SNDLOADPAUSE)
			PharoSoundImpl.stopSound();
		m_effectOn = true;
		m_viewAfterEffect = view;
	}

	/**
	 * Raising m_loading shows the loading overlay until the run loop has finished onViewChange.
	 * Clearing m_viewAfterEffect makes the next onPaintViewTransition call see fadeIn false.
	 */
	protected static void setView(int view) {
		m_loading = true;
		s_activateView = view;
		m_viewAfterEffect = SYSTEMVIEW_NONE;
	}

	public static String getDefaultViewClass() {
		return theApp.m_defaultViewClass;
	}

	/**
	 * Hook run once per frame under m_mutexEvents; returning false stops the app. The base version
	 * always returns true.
	 */
	protected boolean onSample() {
		if (m_viewRef != null) {
			m_viewRef.frame();
		}
		return true;
	}

	/**
	 * Draws a boxed loading label at the display centre, or nothing when sys.str.loading is empty.
	 * It needs m_skFont, which initSKValues sets while views.xml loads.
	 */
	protected void onPaintLoading(Graphics g) {
		String sl = App.getGlobalValue(STR_STRLOADING);
		if (sl != null && sl.length() > 0) {
			int w = m_skFont.stringWidth(sl) + 10;
			int h = m_skFont.getHeight() + 6;
			g.setColor(0, 0, 0);
			g.fillRect((DISPLAYWIDTH >> 1) - (w >> 1), (DISPLAYHEIGHT >> 1) - 3,
					w, h);
			g.setColor(0xffffff);
			g.drawRect((DISPLAYWIDTH >> 1) - (w >> 1) + 1,
					(DISPLAYHEIGHT >> 1) - 2, w - 3, h - 3);
			g.setFont(m_skFont);
			g.drawString(sl, (DISPLAYWIDTH >> 1), (DISPLAYHEIGHT >> 1) + 1,
					80);
		}
	}

	protected void onPaint(Graphics g) {
		if (m_viewRef != null) {
			m_viewRef.paint(g);
			if (m_effectOn) {
				// m_effectOn stays true until the transition reports completion. fadeIn is true
				// only while a target view is still waiting, because setView clears
				// m_viewAfterEffect.
				m_effectOn = !onPaintViewTransition(g, m_viewAfterEffect != SYSTEMVIEW_NONE,
						m_viewAfterEffect);
			}
		}
	}

	/**
	 * Hook for transition drawing, called after the view has painted. Returning true ends the
	 * effect. This version switches immediately.
	 */
	protected boolean onPaintViewTransition(Graphics g,
			boolean fadeIn, int targetView) {
		setView(targetView);
		return true;
	}

	public static String getXMLAttrib(com.solreto.xml.Node nd, String attrib) {
		String result = null;
		try {
			String ret = (String) nd.attributes.get(attrib);
			result = ret != null ? globalValueToString(ret) : ret;
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Same as getXMLAttrib, but for the node's character content.
	 */
	public static String getXMLValue(com.solreto.xml.Node nd) {
		String result = null;
		try {
			String ret = nd.getCharacters();
			result = ret != null ? globalValueToString(ret) : ret;
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Reads the sk-* attributes of config_views. A missing font name, or one containing "native",
	 * becomes "$sk". Colours and margins go through Integer.parseInt, so they must be decimal; for
	 * example "16777215" is white, and a hex string such as "0xffffff" fails and falls back to the
	 * default.
	 */
	private void initSKValues(com.solreto.xml.Node n) {
		String val = getXMLAttrib(n, "sk-font");
		if (val == null || val.length() == 0)
			val = "$sk";
		if (val != null) {
			if (val.indexOf("native") != -1) {
				val = "$sk";
			}
			String fontName = val;
			val.toLowerCase();
			m_skFont = onGetFont(fontName);
			String v2 = getXMLAttrib(n, "sk-font-style");
			// The shadow stays on when the attribute is absent, and also when its value contains
			// "shadow".
			if (v2 != null && v2.indexOf("shadow") == -1) {
				m_skShadow = false;
			}
			v2 = getXMLAttrib(n, "sk-font-color");
			if (v2 != null) {
				try {
					m_skColor = Integer.parseInt(v2);
				}
				catch (Exception e) {
					m_skColor = 0xffffff;
				}
			}
		}
		val = getXMLAttrib(n, "sk-bg-color");
		if (val != null) {
			try {
				m_skBgColor = Integer.parseInt(val);
			}
			catch (Exception e) {
				m_skBgColor = 0;
			}
		}
		// The value is used as a JAR resource path; a load failure leaves no background image, and
		// onPaintSK then fills with m_skBgColor.
		val = getXMLAttrib(n, "sk-bg");
		if (val != null) {
			try {
				m_skBg = Image.createImage(val);
			}
			catch (Exception e) {
				m_skBg = null;
			}
		}
		val = getXMLAttrib(n, "sk-leftmargin");
		if (val != null) {
			try {
				m_xoffSK1 = Integer.parseInt(val);
			}
			catch (Exception e) {
				m_xoffSK1 = 0;
			}
		}
		val = getXMLAttrib(n, "sk-rightmargin");
		if (val != null) {
			try {
				m_xoffSK2 = Integer.parseInt(val);
			}
			catch (Exception e) {
				m_xoffSK2 = 0;
			}
		}
		// "$bg" takes the height of the sk-bg image, so sk-bg must load first. An exception leaves
		// SKHEIGHT and VIEWHEIGHT unchanged.
		val = getXMLAttrib(n, "sk-height");
		if (val != null) {
			try {
				if (val.indexOf("$bg") != -1)
					SKHEIGHT = m_skBg.getHeight();
				else
					SKHEIGHT = Integer.parseInt(val);
				
				// the soft key bar never takes any height
				SKHEIGHT = 0;
				
				// Republished so that views reading sys.viewheight see the recomputed height.
				VIEWHEIGHT = DISPLAYHEIGHT - SKHEIGHT;
				setGlobalValue(STR_SYSVIEWHEIGHT, "" + (VIEWHEIGHT), false);
			}
			catch (Exception e) {
			}
		}

	}

	/**
	 * A null name is passed on as "", which onGetFont maps to the plain font.
	 */
	public static Font getFont(String ft) {
		String s = ft == null ? "" : ft;
		return theApp.onGetFont(s);
	}

	/**
	 * Looks only at the token at the start of the name: $bold and $sk give style 1, and $header
	 * gives style 1 with size 0. Everything else keeps style 0 and size 8. Face 64 is always used,
	 * and the numbers go straight to Font.getFont.
	 */
	protected Font onGetFont(String ft) {
		int face = 64;
		int size = 8;
		int style = 0;

		if (ft != "") {
			int ndx = ft.indexOf("$default");
			if (ndx == 0) {
				size = 8;

			}
		}
		if (ft.indexOf("$bold") == 0 || ft.indexOf("$sk") == 0)
			style = 1;
		if (ft.indexOf("$header") == 0) {
			style = 1;
			size = 0;
		}
		return Font.getFont(face, style, size);

	}

	/**
	 * Without an arrow image, a 5x7 triangle is drawn. The align bits (HCENTER, VCENTER, LEFT, TOP)
	 * move its origin the same way drawImage would.
	 */
	public static void drawLeftScroll(Graphics g, int x, int y, int align) {
		if (m_left != null) {
			g.drawImage(m_left, x, y, align);

		}
		else {
			// Example: align HCENTER|VCENTER at (100,50) gives w 2 and h 3, so the triangle spans
			// x 98 to 102 and y 47 to 53, pointing left.
			int w = 5;
			int h = 7;
			if ((align & Graphics.HCENTER) != 0)
				w /= 2;
			if ((align & Graphics.VCENTER) != 0)
				h /= 2;
			if ((align & Graphics.LEFT) != 0)
				w = 0;
			if ((align & Graphics.TOP) != 0)
				h = 0;
			int left = x - w;
			int top = y - h;
			g.drawLine(left + 0, top + 3, left + 0, top + 3);
			g.drawLine(left + 1, top + 2, left + 1, top + 4);
			g.drawLine(left + 2, top + 1, left + 2, top + 5);
			g.drawLine(left + 3, top + 0, left + 3, top + 6);
			g.drawLine(left + 4, top + 0, left + 4, top + 6);
		}
	}

	/**
	 * 7 matches the height of the fallback triangle drawn by drawLeftScroll and drawRightScroll.
	 */
	public static int getScrollIconSize() {
		return (m_left != null ? m_left.getHeight() : 7);
	}

	/**
	 * Mirror image of drawLeftScroll: the same 5x7 box and alignment rules, with the point on the
	 * right.
	 */
	public static void drawRightScroll(Graphics g, int x, int y, int align) {
		if (m_right != null) {
			g.drawImage(m_right, x, y, align);

		}
		else {
			int w = 5;
			int h = 7;
			if ((align & Graphics.HCENTER) != 0)
				w /= 2;
			if ((align & Graphics.VCENTER) != 0)
				h /= 2;
			if ((align & Graphics.LEFT) != 0)
				w = 0;
			if ((align & Graphics.TOP) != 0)
				h = 0;
			int left = x - w;
			int top = y - h;
			g.drawLine(left + 4, top + 3, left + 4, top + 3);
			g.drawLine(left + 3, top + 2, left + 3, top + 4);
			g.drawLine(left + 2, top + 1, left + 2, top + 5);
			g.drawLine(left + 1, top + 0, left + 1, top + 6);
			g.drawLine(left + 0, top + 0, left + 0, top + 6);
		}
	}

	/**
	 * The arrow image is not used while the menu's view is showing, so the menu always gets the
	 * drawn 7x5 triangle, pointing up.
	 */
	public static void drawUpScroll(Graphics g, int x, int y, int align) {
		boolean allowImg = true;
		Menu m = (Menu) getMenu();
		if (m != null && m.getView() != null && m.isShowing() && !m.isDisabled()) {
			allowImg = false;
		}
		if (allowImg && m_up != null) {
			g.drawImage(m_up, x, y, align);

		}
		else {
			int w = 7;
			int h = 5;
			if ((align & Graphics.HCENTER) != 0)
				w /= 2;
			if ((align & Graphics.VCENTER) != 0)
				h /= 2;
			if ((align & Graphics.LEFT) != 0)
				w = 0;
			if ((align & Graphics.TOP) != 0)
				h = 0;
			int left = x - w;
			int top = y - h;
			g.drawLine(left + 3, top + 0, left + 3, top + 0);
			g.drawLine(left + 2, top + 1, left + 4, top + 1);
			g.drawLine(left + 1, top + 2, left + 5, top + 2);
			g.drawLine(left + 0, top + 3, left + 6, top + 3);
			g.drawLine(left + 0, top + 4, left + 6, top + 4);
		}
	}

	/**
	 * Same image and menu rules as drawUpScroll, with the triangle pointing down.
	 */
	public static void drawDownScroll(Graphics g, int x, int y, int align) {
		boolean allowImg = true;
		Menu m = (Menu) getMenu();
		if (m != null && m.getView() != null && m.isShowing() && !m.isDisabled()) {
			allowImg = false;
		}
		if (allowImg && m_down != null) {
			g.drawImage(m_down, x, y, align);

		}
		else {
			int w = 7;
			int h = 5;
			if ((align & Graphics.HCENTER) != 0)
				w /= 2;
			if ((align & Graphics.VCENTER) != 0)
				h /= 2;
			if ((align & Graphics.LEFT) != 0)
				w = 0;
			if ((align & Graphics.TOP) != 0)
				h = 0;
			int left = x - w;
			int top = y - h;
			g.drawLine(left + 0, top + 0, left + 6, top + 0);
			g.drawLine(left + 0, top + 1, left + 6, top + 1);
			g.drawLine(left + 1, top + 2, left + 5, top + 2);
			g.drawLine(left + 2, top + 3, left + 4, top + 3);
			g.drawLine(left + 3, top + 4, left + 3, top + 4);
		}
	}

	/**
	 * Parses /views.xml, reads the config_views settings, then makes two passes over the view
	 * elements. The first finds the highest number; the second fills m_viewdat_node by number.
	 * Example: views numbered 0, 2 and 5 give an array of length 6 with null at 1, 3 and 4. A
	 * parse failure returns early and leaves m_viewdat_node null.
	 */
	protected void loadConfigView() {
		byte[] viewdata = loadFile("/views.xml");
		String document = new String(viewdata);
		Xparse xp = new Xparse();
		com.solreto.xml.Node root = null;
		try {
			root = xp.parse(document);
		}
		catch (Exception e) {
			return;
		}
		m_viewdat_root = root;
		// counter[1] is advanced after each match and reset to 1 before the second pass, so both
		// passes walk the same view elements.
		int[] counter = { 1, 1 };
		com.solreto.xml.Node configNode = root.find("config_views", counter);
		initSKValues(configNode);
		m_defaultViewClass = getXMLAttrib(configNode, "class");
		if (m_defaultViewClass == null)
			m_defaultViewClass = "pharo.design";
		String start = getXMLAttrib(configNode, "start");
		if (start != null && start.length() > 0)
			m_startView = Integer.parseInt(start);
		int nrOfViews = 0;
		while (true) {
			configNode = root.find("config_views/view", counter);
			if (configNode == null)
				break;
			String id = App.getXMLAttrib(configNode, "number");
			int nr = Integer.parseInt(id);
			if (nr > nrOfViews)
				nrOfViews = nr;
			counter[1]++;
		}

		// The size is the highest number plus 1, so every view number is a valid index.
		m_viewdat_node = new com.solreto.xml.Node[nrOfViews + 1];
		counter[1] = 1;
		while (true) {
			com.solreto.xml.Node viewNode = root.find("config_views/view", counter);
			if (viewNode == null)
				break;
			String id = App.getXMLAttrib(viewNode, "number");
			int nr = Integer.parseInt(id);
			m_viewdat_node[nr] = viewNode;
			counter[1]++;
		}

	}

	/**
	 * Runs before any .prop file or saved setting, so those can override these values. notify is
	 * false throughout, so onSetGlobalValue side effects such as loading strings or starting sound
	 * do not fire during startup.
	 */
	protected void setDefaultGlobalValues() {
		setGlobalValue(STR_SYSAPPID, APPID, false);
		setGlobalValue(STR_SYSLANG, "en", false);
		setGlobalValue(STR_SYSSOUND, "on", false);
		setGlobalValue(STR_SYSVIBRATION, "on", false);
		setGlobalValue(STR_SYSUID, "", false);
		setGlobalValue(STR_SYSMID, "", false);
		setGlobalValue(STR_SYSAID, "", false);
		setGlobalValue(STR_SYSVERSION, getProperty("MIDlet-Version"), false);
		setGlobalValue(STR_SYSBUILD, PHARO_BUILD, false);
		setGlobalValue(STR_SYSWIDTH, "" + DISPLAYWIDTH, false);
		setGlobalValue(STR_SYSHEIGHT, "" + DISPLAYHEIGHT, false);
		setGlobalValue(STR_SYSVIEWHEIGHT, "" + (VIEWHEIGHT), false);
		setGlobalValue(STR_SYSSCREENHEIGHT, "" + m_canvas.getHeight(), false);
		setGlobalValue(STR_SYSSCREENWIDTH, "" + m_canvas.getWidth(), false);
	}

	/**
	 * Order matters: the saved settings can change sys.lang, so the strings file is chosen after
	 * loadSystemSettings. The three forced sys.* values come after every file, so no file
	 * overrides them. The start view is queued last, for the run loop to build.
	 */
	protected void onStart() {
		DataSource.initSystemFiles();
		setDefaultGlobalValues();
		loadGlobalValues("/global.prop");
		// loadGlobalValues returns the first property name in the file, and that name is preloaded
		// as a sound alias.
		String firstSound = loadGlobalValues("/sound.prop");
		if (firstSound != null && firstSound.length() > 0)
			preloadSound(firstSound);
		loadSystemSettings();
		loadGlobalValues("/strings_" + App.getGlobalValue(STR_SYSLANG) + ".prop");
		loadGlobalValues("/insert.prop");
		initBravo();
		loadStdResources();
		loadConfigView();
		setGlobalValue("sys.adsoff", "true", false);
		setGlobalValue(STR_SYSUI_MENU, "true", false);
		setGlobalValue(STR_SYSUI_MENU_NATIVE, "true", false);
		setView(m_startView);
	}

	/**
	 * Priority: an existing bravo.portal.url global, then the More-URL application property, then
	 * BRAVO_PORTAL_URL. The result is always stored back into the table.
	 */
	private void initBravo() {
		String gmUrl = getGlobalValue("bravo.portal.url", "");
		if (gmUrl.length() == 0) {
			try {
				gmUrl = App.getProperty("More-URL");
				if (gmUrl == null || gmUrl.length() == 0) {
					gmUrl = "";
					gmUrl = BRAVO_PORTAL_URL;
				}
			}
			catch (Exception e) {
			}
		}
		setGlobalValue("bravo.portal.url", gmUrl, false);
	}

	/**
	 * All or nothing: if any arrow fails to load, all four are null, and every draw*Scroll method
	 * falls back to its drawn triangle.
	 */
	private static void loadStdResources() {
		try {
			m_left = Image.createImage("/arrow_left.png");
			m_right = Image.createImage("/arrow_right.png");
			m_up = Image.createImage("/arrow_up.png");
			m_down = Image.createImage("/arrow_down.png");
		}
		catch (Exception e) {
			m_left = null;
			m_right = null;
			m_up = null;
			m_down = null;
		}
	}

	/**
	 * Toggles the emulated menu under the event lock: a showing menu is closed, and a hidden one
	 * is shown only if it has items. A disabled menu is left as is.
	 */
	public static void androidPressMenu() {
		synchronized (theApp.m_mutexEvents) {
			Menu m = (Menu) getMenu();
			if (m != null && !m.isDisabled()) {
				if (m.isShowing()) {
					MenuEmulated me = (MenuEmulated) m;
					me.closeDown();
				}
				else {
					if (m.hasItems()) {
						m.show();
					}
				}
			}
		}
	}

	/**
	 * Maps KEY_* codes to action codes 19 to 23, and other keys except LSK and RSK through
	 * getGameAction. While paused, only an LSK press or action 23 resumes. Otherwise the menu's
	 * view or the current view gets the event, and a press may then trigger SK navigation.
	 * Example: with sk-action 2, a press giving action 23 replays as an RSK press, which starts a
	 * transition to m_sk2View if one is set.
	 */
	protected void onKeyEvent(boolean pressed, int key) {
		if (m_initialized) {
			int action = 0;
			if (key == KEY_UP)
				action = 19;
			if (key == KEY_DOWN)
				action = 20;
			if (key == KEY_LEFT)
				action = 21;
			if (key == KEY_RIGHT)
				action = 22;
			if (key == KEY_FIRE)
				action = 23;
			// LSK and RSK skip getGameAction, so they reach the view with action 0.
			if (action == 0 && key != RSK && key != LSK) {
				try {
					int keycopy = key;
					action = m_canvas.getGameAction(keycopy);
				}
				catch (Exception e) {
					action = 0;
				}
			}
			// A release while paused is ignored, and the resuming press is not passed to any view.
			if (m_paused) {
				if (pressed) {
					if (App.LSK == key || action == 23) {
						m_paused = false;
					}
				}

			}
			else {
				Menu m = (Menu) getMenu();
				if (m != null && !m.isDisabled() && m.isShowing()) {
					IView v = m.getView();
					if (v != null) {
						if (pressed)
							v.keyPressed(key, action);
						else
							v.keyReleased(key, action);
					}
				}
				else {
					if (m_viewRef != null) {
						if (pressed)
							m_viewRef.keyPressed(key, action);
						else
							m_viewRef.keyReleased(key, action);
					}

					// SK navigation runs after the view has handled the key, and only on presses;
					// RSK is checked before LSK.
					if (pressed) {
						if (App.RSK == key && m_sk2View != SYSTEMVIEW_NONE) {
							App.activateView(m_sk2View);
						}
						else {
							if (App.LSK == key && m_sk1View != SYSTEMVIEW_NONE) {
								App.activateView(m_sk1View);
							}
							else {
								// sk-action 1 makes the fire action act as LSK, and 2 as RSK; the
								// recursion goes through the same paths with the replayed key
								// code.
								if (m_skAction > 0 && action == 23) {
									if (m_skAction == 1)
										onKeyEvent(true, App.LSK);
									else {
										if (m_skAction == 2)
											onKeyEvent(true, App.RSK);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Numbers outside the array give null, which onViewChange treats as a view it cannot build.
	 */
	protected com.solreto.xml.Node getViewNode(int view) {
		return view >= 0 && view < m_viewdat_node.length ? m_viewdat_node[view] : null;
	}

	public static IView createView(String name) {
		return (theApp != null ? theApp.onCreateView(name) : null);
	}

	public static IXMLSource createXMLSource(String name) {
		return (theApp != null ? theApp.onCreateXMLSource(name) : null);
	}

	/**
	 * Only "pharo.data" is known; any other name returns null.
	 */
	protected IXMLSource onCreateXMLSource(String name) {
		IXMLSource iret = null;
		if (name.compareTo("pharo.data") == 0)
			iret = new DataHandler();
		return iret;
	}

	/**
	 * setGlobalValue calls this before it stores the new value. A language change loads
	 * /strings_<lang>.prop. Sound "off", or any value other than "on", stops playback.
	 */
	protected void onSetGlobalValue(String name, String value) {
		if (App.STR_SYSLANG.compareTo(name) == 0) {
			loadGlobalValues("/strings_" + value + ".prop");
		}
		else {
			if (App.STR_SYSSOUND.compareTo(name) == 0) {
				// Stores "on" early, without notify, so isSoundOn already sees it when
				// playViewMusic checks; otherwise the old value would still be in the table.
				if (value.compareTo("on") == 0) {
					setGlobalValue(name, value, false);
					playViewMusic();
				}
				else {
					PharoSoundImpl.stopSound();
				}
			}
		}
	}

	/**
	 * Maps the two known class names to view objects; any other name yields null, and onViewChange
	 * then stops.
	 */
	protected IView onCreateView(String name) {
		IView iret = null;
		if (name.compareTo("pharo.design") == 0)
			iret = new DesignView();
		else {
			if (name.compareTo("pharo.update") == 0)
				iret = new UpdateView();
		}
		return iret;
	}

	/**
	 * Takes a frame duration in milliseconds, not a rate: setFps(50) gives the same pace as
	 * FPS_HIGH.
	 */
	public static void setFps(int fps) {
		theApp.m_fpsTime = fps;
	}

	/**
	 * The menu is created and initialised on first use and kept for the app's lifetime.
	 */
	public static Object getMenu() {
		if (m_menu == null) {
			m_menu = new MenuEmulated();
			m_menu.init();
		}
		return m_menu;
	}

	/**
	 * Closes the old view and clears its menu, resets the SK state, then builds the new view from
	 * its views.xml node. It reads the fps and sk-* attributes, positions and inits the view,
	 * loads and populates the menu, and finally picks the music. The view counts as ready only
	 * after every step has completed.
	 */
	protected void onViewChange(int view, int prevView) {
		if (view == SYSTEMVIEW_EXIT) {
			terminate();
			return;
		}

		// Keeps input and painting off the view until the end. If a step below returns early,
		// m_viewReady stays false and the canvas ignores input.
		m_viewReady = false;
		if (m_viewRef != null) {
			m_viewRef.close(true);
			Menu m = (Menu) getMenu();
			m.clear();
		}
		// The previous view's music is kept so the music decision at the end can compare the two
		// tracks.
		String currentMusic = m_viewMusic;
		if (SNDLOADPAUSE)
			m_viewMusic = null;
		resetSK();
		flushViewImages();
		System.gc();
		// A view number with no node stops here, with the old view already closed.
		com.solreto.xml.Node viewNode = getViewNode(view);
		if (viewNode == null) {
			return;
		}

		String nextViewMusic = getXMLAttrib(viewNode, "music");

		String viewClass = getXMLAttrib(viewNode, "class");

		if (viewClass == null)
			viewClass = m_defaultViewClass;

		// A new object is created only when the class name differs from m_currentViewClass;
		// otherwise the existing m_viewRef is re-initialised. If creation throws, the previous
		// reference is kept.
		if (viewClass.compareTo(m_currentViewClass) != 0) {
			try {
				m_viewRef = App.createView(viewClass);
			}
			catch (Exception e) {
			}
		}

		// With no view object there is nothing to init, so the switch ends with m_viewReady false.
		if (m_viewRef == null) {
			return;
		}
		// Every view starts at FPS_LOW and moves to FPS_HIGH only with fps="high".
		m_fpsTime = FPS_LOW;
		String fps = getXMLAttrib(viewNode, "fps");
		if (fps != null && fps.compareTo("high") == 0)
			m_fpsTime = FPS_HIGH;
		// The fps variable is reused to read the sk-* attributes, which are applied after resetSK.
		// Unparseable numbers leave the reset values in place.
		fps = getXMLAttrib(viewNode, "sk2-label");
		if (fps != null) {
			setSK2(fps);
		}
		fps = getXMLAttrib(viewNode, "sk1-label");
		if (fps != null) {
			setSK1(fps, false);
		}
		fps = getXMLAttrib(viewNode, "sk-action");
		if (fps != null) {
			try {
				setActionSK(Integer.parseInt(fps));
			}
			catch (Exception e) {
			}
		}
		fps = getXMLAttrib(viewNode, "sk2-view");
		if (fps != null) {
			try {
				m_sk2View = Integer.parseInt(fps);
			}
			catch (Exception e) {
			}
		}
		fps = getXMLAttrib(viewNode, "sk1-view");
		if (fps != null) {
			try {
				m_sk1View = Integer.parseInt(fps);
			}
			catch (Exception e) {
			}
		}
		fps = getXMLAttrib(viewNode, "fullscreen");
		fps = "true";
		if (fps != null && fps.compareTo("true") == 0) {
			fullScreenMode = true;
			m_viewRef.initPosition(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		}
		else {
			fullScreenMode = false;
			m_viewRef.initPosition(0, 0, DISPLAYWIDTH, (VIEWHEIGHT));
		}
		// init runs after initPosition, so the view already knows its bounds.
		m_viewRef.init(view, prevView, viewNode, true);
		// A menu attribute names the menu file; without one the default menu is loaded. populate
		// then builds the items.
		Menu m = (Menu) getMenu();
		if (!m.isDisabled()) {
			fps = getXMLAttrib(viewNode, "menu");
			if (fps != null) {
				m.loadMenuFile(fps);
			}
			else {
				m.loadDefault();
			}
			m.populate();
		}
		m_viewReady = true;
		// Music restarts only when the alias differs from the previous view's. Example: two views
		// both using "theme" keep it playing; a switch to "boss" queues "boss"; a view with no
		// music attribute stops sound.
		if (nextViewMusic != null) {
			if (currentMusic != null) {
				if (SNDLOADPAUSE) {
					setViewMusic(nextViewMusic);
				}
				else {
					if (currentMusic.compareTo(nextViewMusic) != 0) {
						setViewMusic(nextViewMusic);
					}
				}
			}
			else {
				setViewMusic(nextViewMusic);
			}
		}
		else if (!SNDLOADPAUSE) {
			m_viewMusic = null;
			PharoSoundImpl.stopSound();
		}
	}

	/**
	 * Fills the whole display black and draws the wrapped sys.str.paused text from the centre.
	 * Example: with a font height of 16 and a display height of 470, the lines sit at y 219, 237
	 * and so on, each height + 2 lower.
	 */
	protected void onPaintPaused(Graphics g) {
		g.setColor(0, 0, 0);
		g.setClip(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		g.fillRect(0, 0, DISPLAYWIDTH, DISPLAYHEIGHT);
		Font ft = m_skFont;
		if (ft == null)
			ft = Font.getFont(64, 1, 8);
		if (App.getGlobalValue(App.STR_STRPAUSED) != null) {
			String[] sPaused = BoxText.Convert(App.getGlobalValue(App.STR_STRPAUSED),
					DISPLAYWIDTH, ft);
			if (sPaused != null) {
				g.setColor(0xffffff);
				g.setFont(ft);
				for (int i = 0; i < sPaused.length; i++) {
					g.drawString(sPaused[i], (DISPLAYWIDTH >> 1), (DISPLAYHEIGHT >> 1)
							- ft.getHeight() + (ft.getHeight() + 2) * i,
							80);
				}

			}
		}
	}

	/**
	 * Draws the bar background only when not in full-screen mode, or while paused. With a shadow,
	 * each label is drawn in black one pixel offset, then in m_skColor. SKALIGN 1 swaps the sides,
	 * putting SK2 on the left and SK1 on the right. Labels are skipped entirely without m_skFont.
	 */
	protected void onPaintSK(Graphics g) {
		if (m_skFont != null)
			g.setFont(m_skFont);
		if (!fullScreenMode || m_paused) {
			if (m_skBg != null)
				g.drawImage(m_skBg, 0, DISPLAYHEIGHT, 6);
			else {
				g.setColor(m_skBgColor);
				g.fillRect(0, (VIEWHEIGHT), DISPLAYWIDTH, SKHEIGHT);
			}
		}
		// SK1 is hidden when setSK1 was called with itemSelect true.
		boolean showSK1;
		if (m_SK1ItemSelect == false)
			showSK1 = true;
		else
			showSK1 = false;
		if (m_skShadow && m_skFont != null) {
			g.setColor(0, 0, 0);
			if (App.SKALIGN == 1) {
				g.drawString(m_SK2, m_xoffSK1 + 1, DISPLAYHEIGHT, 6);
				if (showSK1)
					g.drawString(m_SK1, DISPLAYWIDTH - m_xoffSK2, DISPLAYHEIGHT,
							10);
			}
			else {
				if (showSK1)
					g.drawString(m_SK1, m_xoffSK1 + 1, DISPLAYHEIGHT, 6);
				g.drawString(m_SK2, DISPLAYWIDTH - m_xoffSK2, DISPLAYHEIGHT,
						10);
			}
		}
		if (m_skFont != null) {
			g.setColor(m_skColor);
			if (App.SKALIGN == 1) {
				g.drawString(m_SK2, m_xoffSK1, DISPLAYHEIGHT - 1, 6);
				if (showSK1)
					g.drawString(m_SK1, DISPLAYWIDTH - m_xoffSK2 - 1,
							DISPLAYHEIGHT - 1, 10);
			}
			else {
				if (showSK1)
					g.drawString(m_SK1, m_xoffSK1, DISPLAYHEIGHT - 1, 6);
				g.drawString(m_SK2, DISPLAYWIDTH - m_xoffSK2 - 1, DISPLAYHEIGHT -
						1, 10);
			}
		}
	}

	/**
	 * Reads record 1 of the APPID_syspharo store. If it is missing, this is the first launch: a
	 * new UID is made and saved at once. Otherwise four UTF strings are read in the order
	 * saveSystemSettings wrote them. If the data is short, the exception keeps the values already
	 * read and the defaults for the rest.
	 */
	protected static void loadSystemSettings() {
		byte[] data = loadData(APPID + "_syspharo");
		if (data == null) {
			m_firstLaunch = true;
			setGlobalValue(STR_SYSUID, generateUID(), false);
			saveSystemSettings();
		}
		else {
			m_firstLaunch = false;
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream din = new DataInputStream(bin);
			try {
				setGlobalValue(STR_SYSUID, din.readUTF(), false);
				setGlobalValue(STR_SYSLANG, din.readUTF(), false);
				setGlobalValue(STR_SYSSOUND, din.readUTF(), false);
				setGlobalValue(STR_SYSVIBRATION, din.readUTF(), false);
			}
			catch (Exception e) {
			}
		}
	}

	public static String getUID() {
		return (getGlobalValue(STR_SYSUID));
	}

	/**
	 * Synchronised on the class. A null name is ignored, and a null value is stored as "". The
	 * notify hook runs before the put, so the handler still sees the old value through
	 * getGlobalValue.
	 */
	public static synchronized void setGlobalValue(String name, String value,
			boolean notify) {
		if (name != null) {
			if (value == null)
				value = "";
			if (notify)
				theApp.onSetGlobalValue(name, value);
			globalValues.put(name, value);
		}
	}

	public static void setGlobalValue(String name, String value) {
		setGlobalValue(name, value, true);
	}

	/**
	 * Empty values count as missing here, because getGlobalValue returns null for them.
	 */
	public static String getGlobalValue(String name, String defaultVal) {
		String ret = getGlobalValue(name);
		if (ret == null || ret.length() == 0)
			ret = defaultVal;
		return ret;
	}

	public static synchronized String getGlobalValue(String name) {
		boolean urlEncode = false;
		if (name.indexOf("url:") == 0) {
			urlEncode = true;
			name = name.substring(4, name.length());
		}
		String sret = (String) globalValues.get(name);
		if (sret != null)
			sret = globalValueToString(sret);
		else if (name.indexOf("dat:") == 0)
			sret = DesignView.parseBindValue(name);
		else if (name.indexOf("bm:") == 0) {
			// The bookmark key is the second colon-separated part, so "bm:intro" looks up "intro".
			String[] splitBM = App.splitString(name, ':');
			if (splitBM.length >= 2)
				sret = "" + DesignView.getBookmark(splitBM[1]);
		}

		if (sret != null && sret.length() == 0)
			sret = null;
		if (sret != null && urlEncode)
			sret = urlEncode(sret);
		return sret;
	}

	/**
	 * Missing or unparseable values give defValue.
	 */
	public static synchronized int getGlobalValueInt(String name, int defValue) {
		String at = getGlobalValue(name);
		int val = defValue;
		if (at != null) {
			try {
				val = Integer.parseInt(at);
			}
			catch (Exception e) {
				val = defValue;
			}
		}
		return val;
	}

	public static int getGlobalValueInt(String name) {
		return getGlobalValueInt(name, 0);
	}

	/**
	 * Writes four settings followed by six empty strings; loadSystemSettings reads only the first
	 * four. If any of the four is missing or empty, getGlobalValue yields null, writeUTF throws,
	 * and nothing is saved.
	 */
	protected static void saveSystemSettings() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		try {
			dout.writeUTF(getGlobalValue(STR_SYSUID));
			dout.writeUTF(getGlobalValue(STR_SYSLANG));
			dout.writeUTF(getGlobalValue(STR_SYSSOUND));
			dout.writeUTF(getGlobalValue(STR_SYSVIBRATION));
			dout.writeUTF("");
			dout.writeUTF("");
			dout.writeUTF("");
			dout.writeUTF("");
			dout.writeUTF("");
			dout.writeUTF("");
			saveData(APPID + "_syspharo", bout.toByteArray());
		}
		catch (Exception e) {
		}
	}

	/**
	 * Builds "LIx<millis>x<r1>x<r2>" with each r in 0 to 9998, for example LIx1000x42x7. It needs
	 * m_random, so it must run after the canvas exists.
	 */
	protected static String generateUID() {
		String sTemp = "LIx";

		sTemp = sTemp + (System.currentTimeMillis()) + "x";
		sTemp = sTemp + getRandom(9999) + "x";
		sTemp = sTemp + getRandom(9999);
		return (sTemp);
	}

	/**
	 * Checks the view cache first, then the global cache; null when neither has the name.
	 */
	public static Image getImage(String name) {
		Image img = (Image) images.get(name);
		if (img == null)
			img = (Image) imagesGlobal.get(name);
		return img;
	}

	public static Image loadImage(String name) {
		return loadImage(name, false);
	}

	public static Image loadImage(String name, byte[] data) {
		return loadImage(name, data, false);
	}

	/**
	 * Tries /assets plus the name, then /assets/gfx plus the name, and returns null if neither
	 * loads. The name is appended as is, so it needs its own leading slash.
	 */
	protected Image onLoadImage(String name) {
		Image img = null;
		if (img == null) {
			/* TRY TO LOAD DIRECTLY FIRST */
			try {
				img = Image.createImage("/assets" + name);
			}
			catch (Exception e) {
			}
			if (img == null) {
				img = null;
				try {
					img = Image.createImage("/assets" + ANDROID_GFX + name);
				}
				catch (Exception e) {
				}
			}
		}
		return img;
	}

	/**
	 * Stores an image that the caller created, under the chosen cache.
	 */
	public static void putImage(String name, Image img,
			boolean global) {
		if (global)
			imagesGlobal.put(name, img);
		else
			images.put(name, img);
	}

	/**
	 * A cached image wins. Otherwise onLoadImage is tried, and then the raw bytes from loadFile
	 * are decoded. The result is cached in the chosen table, and any exception yields null.
	 */
	public static Image loadImage(String name, boolean global) {
		Image img;
		try {
			img = getImage(name);
			if (img == null) {
				Image imgOverride = theApp.onLoadImage(name);
				if (imgOverride == null) {
					byte[] imgdata = loadFile(name);
					if (imgdata != null)
						img = loadImage(name, imgdata, global);
				}
				else {
					if (global)
						imagesGlobal.put(name, imgOverride);
					else
						images.put(name, imgOverride);
					img = imgOverride;
				}
			}
		}
		catch (Exception e) {
			img = null;
		}
		return img;
	}

	/**
	 * A cached image with this name is returned, and data is then ignored. Otherwise the bytes are
	 * decoded and cached, and a decode failure yields null.
	 */
	public static Image loadImage(String name, byte[] data, boolean global) {
		Image img;
		try {
			img = getImage(name);
			if (img == null) {
				img = Image.createImage(data, 0, data.length);
				if (global)
					imagesGlobal.put(name, img);
				else
					images.put(name, img);
			}
		}
		catch (Exception e) {
			img = null;
		}
		return img;
	}

	public static void flushViewImages() {
	}

	/**
	 * Drops every global image; later loadImage calls reload them.
	 */
	public static void flushGlobalImages() {
		imagesGlobal.clear();
	}

	/**
	 * Parses "name: value" lines into the global table, splitting at the first colon, so values
	 * may hold colons. Lines without a name before a colon are skipped, and parsing stops at the
	 * first empty line. Returns the first name set, or null. Example: "a: b:c\nx: 1" sets a to
	 * "b:c" and x to "1", and returns "a".
	 */
	public static String loadGlobalValues(String file) {
		String sret = null;
		byte[] data = loadFile(file);
		if (data != null) {
			String sb = new String(data);
			// Files declaring "format: utf-8" are decoded again as UTF-8; others use the platform
			// default. The declaration line itself is also stored, under the name "format".
			if (sb.indexOf("format: utf-8") >= 0) {
				try {
					sb = new String(data, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					sb = new String(data);
				}
				if (sb == null) {
					return null;
				}
			}
			int lineNdx = sb.indexOf("\n");
			if (lineNdx <= -1)
				lineNdx = sb.length();
			String line = sb.substring(0, lineNdx);
			while (line.length() > 0) {
				int propSplit = line.indexOf(":");
				if (propSplit >= 1) {
					String propName = (line.substring(0, propSplit)).trim();
					String propVal = (line.substring(propSplit + 1,
							line.length())).trim();
					setGlobalValue(propName, propVal, false);
					if (sret == null)
						sret = propName;
				}
				// The next line runs from just past the previous newline to the next one. An empty
				// line or the end of the text gives "", which ends the loop.
				int endOfLine = sb.indexOf("\n", lineNdx + 1);
				if (endOfLine <= -1)
					endOfLine = sb.length();
				if (endOfLine <= lineNdx + 1)
					line = "";
				else {
					line = sb.substring(lineNdx + 1, endOfLine);
				}
				lineNdx = endOfLine;
			}
		}
		return sret;
	}

	/**
	 * System files from DataSource take priority. Then the resource at /assets plus the file, then
	 * /assets/gfx plus the file, are read byte by byte. A read error or a file found nowhere
	 * returns null.
	 */
	protected byte[] onLoadFile(String file) {
		/* CHECK SYSTEM FILES FIRST, THEN THE ASSETS */
		byte[] ret = (byte[]) DataSource.getSystemFile(file, 0);
		if (ret == null) {
			InputStream is = theApp.getClass().getResourceAsStream("/assets" + file);
			if (is == null) {
				is = theApp.getClass().getResourceAsStream(
						"/assets" + ANDROID_GFX + file);
			}
			if (is != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ret = null;
				try {
					for (;;) {
						int chr = is.read();
						if (chr == -1)
							break;
						bout.write(chr);
					}
					ret = bout.toByteArray();
				}
				catch (Exception e) {
				}
				finally {
					try {
						is.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		return ret;
	}

	public static byte[] loadFile(String file) {
		return theApp.onLoadFile(file);
	}

	/**
	 * Null when the file is missing or fails to parse.
	 */
	public static com.solreto.xml.Node loadXML(String file) {
		com.solreto.xml.Node root = null;
		byte[] data = loadFile(file);
		if (data != null) {
			String document = new String(data);
			Xparse xp = new Xparse();
			try {
				root = xp.parse(document);
			}
			catch (Exception e) {
			}
		}
		return root;
	}

	public static String globalValueToString(String sVal) {
		int firstMarker = sVal.indexOf(GVMARKER);
		if (firstMarker >= 0) {
			String ret = "";
			while (firstMarker >= 0) {
				// Expansion goes through getGlobalValue, so a referenced value that holds markers
				// of its own is expanded as well.
				int secondMarker = sVal.indexOf(GVMARKER, firstMarker + 1);
				if (secondMarker > -1) {
					String gval = sVal.substring(firstMarker + GVMARKER_LENGTH,
							secondMarker);
					gval = getGlobalValue(gval);
					if (gval == null)
						gval = "";
					ret = ret + sVal.substring(0, firstMarker) + gval;
					sVal = sVal.substring(secondMarker + GVMARKER_LENGTH);
				}
				else {
					return ret + sVal;
				}
				firstMarker = sVal.indexOf(GVMARKER);
			}

			return ret + sVal;
		}
		else {
			return sVal;
		}
	}

	/**
	 * With addData, appends a record to a store that must already exist, because opening with
	 * false throws otherwise. Returns the new record id, or -1 if adding failed. Without addData
	 * the store is replaced.
	 */
	public static int saveData(String name, byte[] bytes,
			boolean addData) throws Exception {
		int record = -1;
		if (addData) {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				record = rs.addRecord(bytes, 0, bytes.length);
			}
			catch (Exception e) {
			}
			rs.closeRecordStore();
		}
		else
			record = saveData(name, bytes);
		return record;
	}

	/**
	 * Deletes the whole store and recreates it with one record. In a fresh MIDP record store that
	 * record gets id 1, which is the id loadData(name) reads.
	 */
	public static int saveData(String name, byte[] bytes)
			throws Exception {
		int record = -1;
		removeData(name);
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			record = rs.addRecord(bytes, 0, bytes.length);
		}
		catch (Exception e) {
		}
		if (rs != null)
			rs.closeRecordStore();
		return record;
	}

	/**
	 * Overwrites an existing record and returns its id, or -1 if the write failed. Opening a store
	 * that does not exist throws to the caller.
	 */
	public static int saveData(String name, byte[] bytes,
			int rec) throws Exception {
		int record = -1;
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			rs.setRecord(rec, bytes, 0, bytes.length);
			record = rec;
		}
		catch (Exception e) {
		}
		rs.closeRecordStore();
		return record;
	}

	/**
	 * A store that does not exist is ignored.
	 */
	public static void removeData(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e) {
		}
	}

	public static byte[] loadData(String name) {
		return loadData(name, 1);
	}

	/**
	 * Any failure, such as a missing store or record, yields null.
	 */
	public static byte[] loadData(String name, int record) {
		byte[] data;
		try {
			data = null;
			RecordStore rs = RecordStore.openRecordStore(name, false);
			if (rs != null) {
				try {
					data = rs.getRecord(record);
				}
				catch (Exception e) {
				}
				rs.closeRecordStore();
			}
		}
		catch (Exception e) {
			data = null;
		}
		return data;
	}

	/**
	 * Counts separators plus one slots and fills them with trimmed parts, skipping empty ones, so
	 * slots at the end can stay null. Example: "bm:intro" gives ["bm", "intro"], and "a::b" gives
	 * ["a", "b", null].
	 */
	public static String[] splitString(String str, char seperator) {
		String[] ret;
		int first = 0;
		int ndx = str.indexOf(seperator);
		if (ndx >= 0) {
			int tmp = ndx;
			int c = 1;
			while ((tmp = str.indexOf(seperator, tmp + 1)) >= 0) {
				c++;
			}
			c++;
			ret = new String[c];
			c = 0;
			while (ndx > 0) {
				String part = str.substring(first, ndx);
				first = ndx + 1;
				ndx = str.indexOf(seperator, first);
				if (part.length() > 0) {
					ret[c] = part.trim();
					c++;
				}
				if (ndx < 0 && first < str.length()) {
					ret[c] = str.substring(first, str.length()).trim();
				}
			}
		}
		else {
			ret = new String[] { str.trim() };
		}
		return ret;
	}

	/**
	 * Queues the view music looped, only while not paused and sound is on; otherwise nothing is
	 * queued.
	 */
	private static void playViewMusic() {
		if (m_viewMusic != null && !isPaused() && isSoundOn()) {
			m_sSoundToPlay = m_viewMusic;
			m_bSoundToPlayLooped = true;
		}
	}

	/**
	 * The alias is kept even when nothing is queued, so resume and switching sound on can start it
	 * later.
	 */
	public static void setViewMusic(String alias) {
		m_viewMusic = alias;
		playViewMusic();
	}

	/**
	 * A one-shot sound that replaces anything still queued this frame. It is dropped while paused
	 * or with sound off.
	 */
	public static void playSound(String alias) {
		if (!isPaused() && isSoundOn()) {
			m_sSoundToPlay = alias;
			m_bSoundToPlayLooped = false;
		}
	}

	public static void preloadSound(String alias) {
		PharoSoundImpl.preload(alias);
	}

	public static void makePointerEffect() {
		App.vibrate(20);
	}

	/**
	 * Keeps ASCII letters and digits, and writes every other char as % plus lower-case hex, padded
	 * to two digits below 0x10. Example: "a b/" becomes "a%20b%2f". A null string gives "".
	 */
	public static String urlEncode(String s) {
		String result;
		if (s != null) {
			StringBuffer tmp = new StringBuffer();
			try {
				int i = 0;
				// runs until charAt throws past the end of the string
				while (true) {
					int ch = s.charAt(i++);
					if (ch >= 0x30 && ch <= 0x39 || ch >= 0x41 && ch <= 0x5A
							|| ch >= 0x61 && ch <= 0x7A) {
						tmp.append((char) ch);
					}
					else {
						tmp.append("%");
						if (ch <= 0xF) {
							tmp.append("0");
						}
						tmp.append(Integer.toHexString(ch));
					}
				}
			}
			catch (Exception e) {
			}
			result = tmp.toString();
		}
		else {
			result = "";
		}
		return result;
	}

	public boolean keyChar(char ch, int keyCode, int modifiers) {
		return false;
	}

	/**
	 * Returns true, swallowing the key, while input is blocked, the orientation is wrong, the view
	 * is not ready, a switch is pending or a transition is running. For key code 268566528 it
	 * populates the menu if hidden and returns false.
	 */
	public boolean keyDown(int keyCode, int flags) {
		boolean result = false;
		if (m_inputBlock) {
			result = true;
		}
		else {
			if (wrongView) {
				result = true;
			}
			else {
				if (!m_viewReady) {
					result = true;
				}
				else {
					if (s_activateView != SYSTEMVIEW_NONE) {
						result = true;
					}
					else {
						if (isEffectOn()) {
							result = true;
						}
						else {
							Menu m = (Menu) getMenu();
							if (keyCode == 268566528) {
								if (!m.isDisabled()) {
									if (!m.isShowing())
										m.populate();
								}
								result = false;
							}
							else {
								if (keyCode == 1769472
										&& m.isShowing())
									result = false;
								else {
									if (keyCode == 268566528) {
										if (m_SK1ItemSelect) {
											result = true;
										}
										else {
											synchronized (m_mutexEvents) {
												onKeyEvent(true, App.LSK);
											}
											result = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	public boolean keyRepeat(int keyCode, int flags) {
		return false;
	}

	public boolean keyStatus(int keyCode, int flags) {
		return false;
	}

	public boolean keyUp(int keyCode, int flags) {
		return false;
	}

	/**
	 * Its constructor creates the shared mutexes and the random source, so App methods that use
	 * them depend on startApp having built the canvas.
	 */
	public class DigCanvas extends Canvas {
		boolean dropInSKArea;

		/**
		 * Also sets SKHEIGHT to 0, making VIEWHEIGHT equal to DISPLAYHEIGHT.
		 */
		public DigCanvas() {
			m_mutexPaint = new Object();
			m_mutexEvents = new Object();
			m_random = new Random();
			m_random.setSeed(System.currentTimeMillis());
			SKHEIGHT = 0;
			VIEWHEIGHT = DISPLAYHEIGHT - SKHEIGHT;
		}

		/**
		 * The worker thread is started only on the first show; later shows find m_thread set and
		 * do nothing.
		 */
		public final void showNotify() {

			if (m_thread == null) {
				setFullScreenMode(true);
				startThread();
			}
		}

		/**
		 * Presses are dropped while input is blocked, the orientation is wrong, the view is not
		 * ready, a switch is pending or a transition is running.
		 */
		public final void keyPressed(int keyCode) {
			if (m_inputBlock)
				return;
			if (wrongView)
				return;
			if (!m_viewReady)
				return;
			if (s_activateView != SYSTEMVIEW_NONE)
				return;
			if (isEffectOn())
				return;
			// Flips negative codes that match LSK or RSK, so with LSK 82 a key code of -82 is
			// handled as 82.
			if (SKVALUETOPLUS) {
				if (-keyCode == LSK)
					keyCode = -keyCode;
				else if (-keyCode == RSK)
					keyCode = -keyCode;
			}
			// Dispatch under the event lock keeps key handling from running alongside the loop's
			// frame.
			synchronized (m_mutexEvents) {
				onKeyEvent(true, keyCode);
			}
		}

		/**
		 * Same gates as keyPressed, but codes are passed on without the SKVALUETOPLUS flip.
		 */
		public final void keyReleased(int keyCode) {

			if (m_inputBlock)
				return;
			if (wrongView)
				return;
			if (!m_viewReady)
				return;
			if (s_activateView != SYSTEMVIEW_NONE)
				return;
			if (isEffectOn())
				return;
			synchronized (m_mutexEvents) {
				onKeyEvent(false, keyCode);
			}
		}

		/**
		 * repaint queues a paint, and serviceRepaints blocks until it has run. The lock keeps
		 * concurrent callers from interleaving.
		 */
		public final void synchronizedRepaint() {
			repaint();
			synchronized (m_mutexPaint) {
				serviceRepaints();
			}
		}

		/**
		 * Order of checks: orientation first, then the one-time loading screen, then normal
		 * drawing, which waits for m_initialized. The normal branch draws the menu's view when the
		 * menu is showing and enabled, otherwise the current view, and then the pause and loading
		 * overlays.
		 */
		public final void paint(Graphics g) {
			synchronized (g) {
				wrongView = false;
				// A portrait layout on a landscape canvas, or the reverse, shows wv.png centred on
				// black and sets wrongView, which stops frames and input. A square layout skips
				// the check.
				if (DISPLAYHEIGHT != DISPLAYWIDTH) {
					if (DISPLAYHEIGHT > DISPLAYWIDTH) {
						if (getWidth() > getHeight()) {
							wrongView = true;
						}
					}
					else {
						if (getWidth() < getHeight()) {
							wrongView = true;
						}
					}
					if (wrongView) {
						g.setColor(0, 0, 0);
						g.fillRect(0, 0, getWidth(), getHeight());
						Image imgChangeView = App.loadImage("/wv.png");
						if (imgChangeView != null) {
							g.drawImage(imgChangeView, getWidth() >> 1,
									getHeight() >> 1, 96);
						}
						return;
					}
				}

				// Clearing the splash images here means it is drawn only once, by the repaint that
				// run requests.
				if (loadingBg != null) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setColor(BGCOLOR);
					g.fillRect(0, 0, DISPLAYWIDTH,
							DISPLAYHEIGHT);

					g.drawImage(loadingBg, DISPLAYWIDTH >> 1,
										DISPLAYHEIGHT >> 1,
										96);
					if (loadingImg != null)
						g.drawImage(loadingImg, DISPLAYWIDTH >> 1,
								DISPLAYHEIGHT >> 1,
								96);

					loadingBg = null;
					loadingImg = null;
				}
				else {
					if (m_initialized) {
						releaseClip(g);
						if (m_viewReady) {
							Menu m = (Menu) getMenu();
							if (m != null && !m.isDisabled()) {
								if (m.isShowing()) {
									IView v = m.getView();
									if (v != null) {
										v.paint(g);
									}
								}
								else {
									onPaint(g);
								}
							}
							else {
								onPaint(g);
							}
						}
						// The pause screen covers everything, and the loading overlay is drawn on
						// top of the view.
						if (m_paused)
							onPaintPaused(g);
						if (m_loading)
							onPaintLoading(g);
					}
				}
			}
		}

		/**
		 * Leaving the screen pauses the app, subject to the same conditions as pauseApp.
		 */
		protected void hideNotify() {
			setToPause();
			super.hideNotify();
		}

		/**
		 * Ignored until the app is initialised and the view is ready. The menu's view takes the
		 * drag while the menu is showing and enabled; otherwise the current view does.
		 */
		protected void pointerDragged(int x, int y) {
			synchronized (m_mutexEvents) {
				if (m_inputBlock)
					return;
				if (wrongView)
					return;
				if (!m_viewReady)
					return;
				if (!m_initialized)
					return;
				Menu m = (Menu) getMenu();
				if (m != null & m.isShowing() && !m.isDisabled()) {
					IView v = m.getView();
					if (v != null)
						v.pointerDragged(x, y);
					super.pointerDragged(x, y);
					return;
				}
				else {
					if (m_viewRef != null)
						m_viewRef.pointerDragged(x, y);
				}
			}
			super.pointerDragged(x, y);
		}

		/**
		 * Same gates and menu-first routing as pointerDragged. This handler reads m_skFont's
		 * height, so the font must already be set.
		 */
		protected void pointerPressed(int x, int y) {
			synchronized (m_mutexEvents) {

				if (m_inputBlock)
					return;
				if (wrongView)
					return;
				if (!m_viewReady)
					return;
				if (!m_initialized)
					return;
				// soft key area check
				{
					int hc = SKHEIGHT;

					if (hc < m_skFont.getHeight()) {
						hc = DISPLAYHEIGHT - m_skFont.getHeight();
					}
					else {
						hc = VIEWHEIGHT;
					}
					dropInSKArea = (y >= hc);
					dropInSKArea = false;
				}

				Menu m = (Menu) getMenu();
				if (m != null & m.isShowing() && !m.isDisabled()) {
					IView v = m.getView();
					if (v != null)
						v.pointerPressed(x, y);
					super.pointerPressed(x, y);
					return;
				}
				else {
					if (m_viewRef != null)
						m_viewRef.pointerPressed(x, y);
				}
			}
			super.pointerPressed(x, y);
		}

		protected void pointerReleased(int x, int y) {
			synchronized (m_mutexEvents) {
				if (m_inputBlock)
					return;
				if (wrongView)
					return;
				if (!m_viewReady)
					return;
				if (!m_initialized)
					return;
				if (m_paused) { // a tap resumes from pause
					m_paused = false;
					return;
				}

				// Outside the pause screen, a release goes to the menu's view or the current view.
				// Handling stops afterwards if that handler queued a view switch or started a
				// transition.
				int xx = x;
				int yy = y;
				Menu m = (Menu) getMenu();
				if (m != null & m.isShowing() && !m.isDisabled()) {
					IView v = m.getView();
					if (v != null) {
						v.pointerReleased(xx, yy);
					}
				}
				else {
					if (m_viewRef != null)
						m_viewRef.pointerReleased(xx, yy);
				}
				if (s_activateView != SYSTEMVIEW_NONE)
					return;
				if (isEffectOn())
					return;

				// soft key area check
				dropInSKArea = false;
				if (dropInSKArea) {
					if (m_SK1.length() > 0) {
						int hc = SKHEIGHT;

						if (hc < m_skFont.getHeight()) {
							hc = DISPLAYHEIGHT - m_skFont.getHeight();
						}
						else {
							hc = VIEWHEIGHT;
						}
						boolean handleSK;
						if (m_SK1ItemSelect == false)
							handleSK = true;
						else
							handleSK = false;
						if (handleSK) {
							if (App.SKALIGN == 0) {
								if (xx < DISPLAYWIDTH / 2 && yy >= hc) {
									App.makePointerEffect();
									onKeyEvent(true, App.LSK);
								}
							}
							else {
								if (App.SKALIGN == 1) {
									if (xx > DISPLAYWIDTH / 2 && yy >= hc) {
										App.makePointerEffect();
										onKeyEvent(true, App.LSK);
									}
								}
							}
						}
					}
					if (m_SK2.length() > 0) {
						int hc = SKHEIGHT;

						if (hc < m_skFont.getHeight()) {
							hc = DISPLAYHEIGHT - m_skFont.getHeight();
						}
						else {
							hc = VIEWHEIGHT;
						}

						if (App.SKALIGN == 1) {
							if (xx < DISPLAYWIDTH / 2 && yy >= hc) {
								App.makePointerEffect();
								onKeyEvent(true, App.RSK);
							}
						}
						else {
							if (App.SKALIGN == 0) {
								if (xx > DISPLAYWIDTH / 2 && yy >= hc) {
									App.makePointerEffect();
									onKeyEvent(true, App.RSK);
								}
							}
						}
					}
				}
			}
			super.pointerReleased(x, y);
		}

	}

}

/*
 * Checks that menu entries and update views hand URIs and SMS messages to Android. Driver.lastUrl
 * reads the data of the last started activity. showUpdate swaps view 8's definition for a parsed
 * XML snippet and activates it. Success returns to view 0, and a failed SMS goes to error view 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.norbetor.pharo.core.App;
import com.solreto.xml.Node;
import com.solreto.xml.Xparse;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testing.AppRunner;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {
	static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN, FIRE = KeyEvent.KEYCODE_DPAD_CENTER;
	/**
	 * The page expected while the connected flag is unset.
	 */
	static final String CONNECT = "http://facebook.example/connect?app=bezombied";
	Driver d = new Driver();

	@Before
	public void start() {
		d.boot();
	}

	@After
	public void end() {
		d.stop();
	}

	/**
	 * Three downs move from the top menu entry to this entry.
	 */
	void toFacebook() {
		for (int i = 0; i < 3; i++)
			d.key(DOWN);
		d.waitMs(200);
	}

	/** Shows the test's own update view as view 8, in place of the more-games view. */
	void showUpdate(String update) throws Exception {
		// The app keeps its view definitions as an array of parsed nodes, indexed by view number.
		Field f = App.class.getDeclaredField("m_viewdat_node");
		f.setAccessible(true);
		Node[] views = (Node[]) f.get(App.theApp);
		// find("view", null) takes the first "view" child of the parse root. target-view and
		// error-view are where the test expects to land on success and on failure.
		views[8] = new Xparse().parse("<view number=\"8\" class=\"pharo.update\" target-view=\"0\" error-view=\"9\">"
				+ "<progress/>" + update + "</view>").find("view", null);
		App.activateView(8);
		assertTrue(d.waitView(8));
	}

	@Test
	public void theFacebookEntryOpensTheConnectPageUntilConnectedThenThePlainPage() {
		// A tap at these coordinates hits the same entry that toFacebook reaches with keys.
		d.tap(160, 227);
		assertEquals(CONNECT, d.lastUrl());
		App.setGlobalValue("bravo.facebook.connected", "true", false);
		App.activateView(3);
		assertTrue(d.waitView(3));
		d.back();
		assertTrue(d.waitView(0));
		toFacebook();
		d.key(FIRE);
		assertEquals("http://facebook.example/bezombied", d.lastUrl());
	}

	@Test
	public void moreGamesHandsThePortalToTheBrowserThenReturns() {
		toFacebook();
		d.key(DOWN);
		d.key(FIRE);
		assertTrue(d.waitView(8));
		assertEquals("http://games.example/more", d.lastUrl());
		assertTrue(d.waitView(0));
	}

	@Test
	public void callAndSmsGoToAndroidAndAFailedSmsReachesTheErrorView() throws Exception {
		// A call update becomes a "tel:" URI and then returns to view 0.
		showUpdate("<update type=\"call\" number=\"5551234\"/>");
		assertEquals("tel:5551234", d.lastUrl());
		assertTrue(d.waitView(0));
		showUpdate("<update type=\"sms\" number=\"5551234\" message=\"Beat my score\"/>");
		assertEquals("5551234 \"Beat my score\"", d.lastSms());
		assertTrue(d.waitView(0));
		// An empty number makes the send fail, which leads to the error view.
		showUpdate("<update type=\"sms\" number=\"\" message=\"Beat my score\"/>");
		assertTrue(d.waitView(9));
	}
}

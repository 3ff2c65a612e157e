package com.norbetor.pharo.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbetor.pharo.core.App;
import com.solreto.xml.Node;
import com.solreto.xml.Xparse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class DataRulesTest {
	@Before
	public void app() {
		App.theApp = new App();
	}

	@Test
	public void theFeedTableComesFromDataXml() {
		DataSource.loadConfig();
		assertEquals("highscores", App.getGlobalValue("sys.df.1.nm"));
		assertEquals("1", App.getGlobalValue("sys.df.highscores"));
		assertEquals("1", App.getGlobalValue("sys.df.count"));
		assertNull(DataSource.getDataConfigNode("nothing", false));
	}

	@Test
	public void aFeedsSrcIsBuiltFromTheGlobals() {
		DataSource.loadConfig();
		App.setGlobalValue("hs.server", "http://localhost:1", false);
		App.setGlobalValue("hs.group", "137", false);
		App.setGlobalValue("hs.score", "250", false);
		App.setGlobalValue("hs.nickname", "Al B", false);
		App.setGlobalValue("hs.hash", "99", false);
		Node feed = DataSource.getDataConfigNode("highscores", false);
		assertEquals("http://localhost:1/highscores?group=137&score=250&nick=Al%20B&hash=99",
				App.getXMLAttrib(feed, "src"));
	}

	@Test
	public void datBindingsReadTheViewDataAtTheirBookmarks() {
		final Node xml = new Xparse().parse(
				"<highscores><entry nick=\"A\" score=\"3\"/><entry nick=\"B\" score=\"2\"/><entry nick=\"C\">x</entry></highscores>");
		DataObject data = new DataObject();
		data.attach(new DataHandler() {
			public Node getXML() {
				return xml;
			}
		});
		DesignView.setViewData(data);
		assertEquals("B", DesignView.parseBindValue("dat:highscores/entry.nick#1,2"));
		assertEquals("x", App.getGlobalValue("dat:highscores/entry#1,3"));
		DesignView.setBookmark("sel", 3);
		assertEquals("C", DesignView.parseBindValue("dat:highscores/entry.nick#1,sel"));
		assertEquals("", DesignView.parseBindValue("dat:highscores/entry.nick#1,4"));
		int rows = 0;
		for (Node n = DesignView.startDataIteration("dat:highscores/entry#1,it", "it"); n != null; n = DesignView
				.nextDataIteration())
			rows++;
		assertEquals(3, rows);
		assertEquals(-1, DesignView.getBookmark("it"));
		DesignView.setViewData(null);
	}

	@Test
	public void progressIsScaledOverTheStepsAndAnErrorEndsTheFetch() throws Exception {
		final int[] seen = { -1, 0 };
		NotifyProxy proxy = new NotifyProxy();
		proxy.progress = new IProgressNotify() {
			public void updateProgress(int p) {
				seen[0] = p;
			}

			public void updateError(int e) {
				seen[1] = e;
			}
		};
		proxy.start();
		proxy.steps = 2;
		proxy.updateProgress(100);
		assertEquals(50, seen[0]);
		assertFalse(proxy.isDone());
		proxy.step = 2;
		proxy.updateProgress(100);
		assertEquals(100, seen[0]);
		assertTrue(proxy.isDone() && proxy.succeeded);
		proxy.start();
		proxy.updateError(-3);
		assertEquals(-3, seen[1]);
		assertTrue(proxy.isDone() && !proxy.succeeded);
		assertEquals("-3", App.getGlobalValue("sys.error-nr"));
	}

	/** Fetches the feed that config describes and returns its last progress and error. */
	int[] fetch(DataHandler handler, String config) {
		final int[] seen = { 0, 0 };
		handler.fetchRemote("test", new Xparse().parse(config).find("data", new int[] { 1 }), new IProgressNotify() {
			public void updateProgress(int p) {
				seen[0] = p;
			}

			public void updateError(int e) {
				seen[1] = e;
			}
		});
		return seen;
	}

	@Test
	public void aFetchLocalReplyTellsTheCallerWhatTheCacheGave() {
		// Nothing is cached for the alias, so the caller hears of it.
		assertEquals(-3, fetch(new DataHandler(), "<data src=\"/fetch-local.xml\"/>")[1]);
	}

	@Test
	public void aFilesetTakesNoMoreEntriesThanItsMax() {
		DataHandler handler = new DataHandler();
		int[] seen = fetch(handler, "<data src=\"/fileset.xml\"><item type=\"fileset\" root=\"files\" max=\"2\"/></data>");
		assertEquals(0, seen[1]);
		assertEquals(100, seen[0]);
		assertEquals(2, handler.m_itemCount);
	}

	@Test
	public void anUpdateOfNoFeedsFinishesAtOnce() {
		UpdateView update = new UpdateView();
		update.initPosition(0, 0, 320, 470);
		update.init(7, 0, new Xparse().parse("<view target-view=\"5\"><update name=\"\"/></view>")
				.find("view", new int[] { 1 }), true);
		update.frame();
		assertEquals(100, update.progress);
	}

	@Test
	public void anUpdateThatFailsGoesToItsErrorView() throws Exception {
		UpdateView update = new UpdateView();
		update.initPosition(0, 0, 320, 470);
		update.init(4, 0, new Xparse().parse("<view target-view=\"5\" error-view=\"9\"><update name=\"x\"/></view>")
				.find("view", new int[] { 1 }), true);
		update.updateProgress(40);
		assertEquals(40, update.progress);
		update.updateError(-3);
		assertEquals(UpdateView.PHASE_DONE, update.phase);
		Field next = App.class.getDeclaredField("m_viewAfterEffect");
		next.setAccessible(true);
		assertEquals(9, next.getInt(null));
	}
}

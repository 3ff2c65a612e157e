package com.norbetor.pharo.core;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MenuRulesTest {
	MenuEmulated menu = new MenuEmulated();

	@Before
	public void app() {
		App.theApp = new App();
	}

	@Test
	public void aRowWhoseIfGlobalIsEmptyIsLeftOut() {
		App.setGlobalValue("test.flag", "", false);
		menu.loadMenuFile("/test.menu.xml");
		assertEquals(2, menu.itemCount());
		assertEquals(Menu.TYPE_SK1, menu.itemType(1));
		menu.clear();
		App.setGlobalValue("test.flag", "yes", false);
		menu.loadMenuFile("/test.menu.xml");
		assertEquals(3, menu.itemCount());
		assertEquals("Flagged", menu.itemTitle(1));
	}

	@Test
	public void choosingARowSetsItsGlobalsOrOpensItsView() {
		App.setGlobalValue("test.flag", "yes", false);
		menu.loadMenuFile("/test.menu.xml");
		menu.select(1);
		assertEquals("1", App.getGlobalValue("test.a"));
		assertEquals("2", App.getGlobalValue("test.b"));
		menu.select(0);
		assertEquals(5, App.m_viewAfterEffect);
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solreto.xml.Node;
import com.solreto.xml.Xparse;

import org.junit.Test;

public class XparseTest {
	static final String DOC = "<?xml version=\"1.0\"?>\n<!-- the views -->\n"
			+ "<config start='2'><view n=\"1\"/><other/><view n=\"2\"><item a=\"x\">first</item>"
			+ "<!-- <item a=\"hidden\"/> --><item a=\"y\">second</item></view><empty></empty></config>";

	Node root = new Xparse().parse(DOC);

	@Test
	public void findPicksTheNthChildOfThatNameAtEachLevel() {
		assertEquals("2", root.find("config", new int[] { 1 }).attributes.get("start"));
		assertEquals("2", root.find("config/view", new int[] { 1, 2 }).attributes.get("n"));
		assertEquals("y", root.find("config/view/item", new int[] { 1, 2, 2 }).attributes.get("a"));
		assertEquals("first", root.find("config/view/item", new int[] { 1, 2 }).getCharacters());
	}

	@Test
	public void findGivesNullWhereALevelHasTooFew() {
		assertNull(root.find("config/view", new int[] { 1, 3 }));
		assertNull(root.find("config/view/item", new int[] { 1, 1, 1 }));
		assertNull(root.find("config/empty/item", new int[] { 1, 1, 1 }));
		assertNull(root.find("config/missing", new int[] { 1, 1 }));
		assertNull(root.find("config", new int[] { 2 }));
	}

	@Test
	public void commentsAreSkippedAndEntitiesDecoded() {
		assertNull(root.find("config/view/item", new int[] { 1, 2, 3 }));
		Node n = new Xparse().parse("<a t=\"&lt;b&gt; &amp; &quot;q&quot; &#65;&#x42;\">x &lt; y &apos;z&apos;</a>")
				.find("a", new int[] { 1 });
		assertEquals("<b> & \"q\" AB", n.attributes.get("t"));
		assertEquals("x < y 'z'", n.getCharacters());
	}

	@Test(expected = RuntimeException.class)
	public void aMismatchedEndTagIsRefused() {
		new Xparse().parse("<a><b></a></b>");
	}
}

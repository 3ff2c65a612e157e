/*
 * Checks App's global value store without an activity: marker substitution, the "url:" prefix,
 * fallbacks to defaults, and reading a prop file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbetor.pharo.core.App;

import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalValuesTest {
	@BeforeClass
	public static void app() {
		// App.theApp must be set once before the static calls in the tests.
		App.theApp = new MIDletEntry();
	}

	@Test
	public void markersAreReplacedByTheirValues() {
		App.setGlobalValue("gv.name", "Ann", false);
		App.setGlobalValue("gv.greeting", "hi @@gv.name@@!", false);
		assertEquals("hi Ann!", App.getGlobalValue("gv.greeting"));
		// Each "@@name@@" is replaced by its value, and an unset name gives an empty string. A
		// lone "@@" with no partner stays as it is.
		assertEquals("[Ann][]", App.globalValueToString("[@@gv.name@@][@@gv.unset@@]"));
		assertEquals("a@@b", App.globalValueToString("a@@b"));
	}

	@Test
	public void theUrlPrefixEncodesTheValue() {
		App.setGlobalValue("gv.nick", "A b&c", false);
		// The space becomes %20 and the '&' becomes %26.
		assertEquals("A%20b%26c", App.getGlobalValue("url:gv.nick"));
	}

	@Test
	public void emptyAndMissingValuesFallBackToTheDefault() {
		App.setGlobalValue("gv.empty", null, false);
		assertNull(App.getGlobalValue("gv.empty"));
		assertEquals("d", App.getGlobalValue("gv.empty", "d"));
		App.setGlobalValue("gv.word", "x", false);
		// A value that isn't a number falls back to the default, just as a missing one does.
		assertEquals(7, App.getGlobalValueInt("gv.word", 7));
		assertEquals(7, App.getGlobalValueInt("gv.missing", 7));
	}

	@Test
	public void propFilesAreReadUpToTheFirstEmptyLine() {
		// The load returns the file's first key, or null when the file is missing. Keys after the
		// first empty line are not stored, and neither are lines without a colon. A value keeps
		// any colons after the first one.
		assertEquals("plain", App.loadGlobalValues("/test.prop"));
		assertEquals("value", App.getGlobalValue("plain"));
		assertEquals("padded value", App.getGlobalValue("spaced"));
		assertEquals("http://host:8080/path", App.getGlobalValue("url"));
		assertEquals("before the gap", App.getGlobalValue("last"));
		assertNull(App.getGlobalValue("after"));
		assertNull(App.getGlobalValue("no colon here"));
		assertNull(App.loadGlobalValues("/missing.prop"));
	}
}

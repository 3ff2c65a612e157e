/*
 * Runs a play script against the real app. It starts a HighscoreServer on the port from
 * global.prop, boots the app, then runs each script line in order on one Driver. Words are split
 * on whitespace; empty lines and lines starting with "#" are skipped. Each command is echoed with
 * "play>", and any results are printed below it. At the end, the activity and the server are
 * stopped.
 */
import com.norbetor.pharo.core.App;

import java.io.BufferedReader;
import java.io.FileReader;

import highscores.HighscoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import testing.AppRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: boots the real launcher activity and runs the script named by
 * -Dplay.script, one command a line (see README). Runs only when named: mvn test -Dtest=Play.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		// With no play.script set, the example script runs.
		String script = System.getProperty("play.script", "src/test/resources/play/example.play");
		HighscoreServer server = new HighscoreServer(Driver.serverPort());
		Driver d = new Driver().boot();
		BufferedReader in = new BufferedReader(new FileReader(script));
		for (String line; (line = in.readLine()) != null;) {
			// After the trim, an empty line splits into a single empty word, which the next check
			// skips.
			String[] w = line.trim().split("\\s+");
			if (w[0].length() == 0 || w[0].startsWith("#"))
				continue;
			System.out.println("play> " + line.trim());
			switch (w[0]) {
			case "wait": d.waitMs(Long.parseLong(w[1])); break;
			// The number is an Android key code.
			case "key": d.key(Integer.parseInt(w[1])); break;
			case "tap": d.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "drag": d.drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
			case "menu": d.menu(); break;
			case "back": d.back(); break;
			case "pause": d.pause(); break;
			case "resume": d.resume(); break;
			case "restart": d.restart(); break;
			case "shot": d.shot(w[1]); System.out.println("  target/play/" + w[1] + ".png"); break;
			case "global": System.out.println("  " + w[1] + " = " + App.getGlobalValue(w[1])); break;
			case "move":
				// "move how [times]" repeats up to times swaps, or once by default. It stops early
				// when there is no board or no scoring swap, waiting 600 ms after each swap.
				int times = w.length > 2 ? Integer.parseInt(w[2]) : 1, made = 0;
				for (int[] m; made < times && (m = d.move(w[1])) != null; made++) {
					System.out.println("  swapped cell " + m[0] + " with " + m[1]);
					d.waitMs(600);
				}
				if (made < times)
					System.out.println("  no board, or no scoring swap on it");
				break;
			case "server":
				// "stop" shuts the server down; any other word starts a new one on the port from
				// global.prop.
				if (w[1].equals("stop"))
					server.stop();
				else
					server = new HighscoreServer(Driver.serverPort());
				break;
			case "status": System.out.println("  " + d.status()); break;
			default: System.out.println("  unknown command");
			}
		}
		in.close();
		d.stop();
		server.stop();
	}
}

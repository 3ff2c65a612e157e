/* Stand-in for the J2ME-to-Android bridge: a soft command; the app draws its own soft keys. */
package javax.microedition.lcdui;

public class Command {
	public static final int SCREEN = 1;
	public static final int HELP = 5;

	public Command(String label, int commandType, int priority) {
	}
}

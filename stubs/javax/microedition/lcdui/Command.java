/* Stand-in for the J2ME-to-Android bridge: a soft command with a label. */
package javax.microedition.lcdui;

public class Command {
	public static final int SCREEN = 1;
	public static final int HELP = 5;

	private final String label;
	private final int type;
	private final int priority;

	public Command(String label, int commandType, int priority) {
		this.label = label;
		this.type = commandType;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public int getCommandType() {
		return type;
	}

	public int getPriority() {
		return priority;
	}
}

package com.norbetor.pharo.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Menu built from native LCDUI commands on the current displayable.
 */
public class MenuBlackBerry extends Menu implements CommandListener {

    @Override
    public boolean hasItems() {
        // Always reports items, so the caller never skips this menu because it looks empty.
        return true;
    }

    @Override
    IView getView() {
        // No view of its own; the native command bar stands in for the menu.
        return null;
    }

    @Override
    public void show() {
        /*
         The blackberry version is a simple command listener.
         */
    }

    @Override
    void populate() {
        /*
         Clear all commands.
         */
        clearCommands();
        // Commands are attached to the same displayable that init registered this class as
        // listener for.
        Displayable displayable = getDisplayable();
    /*
     Build menu commands.
     */
        for (int i = 0; i < itemCount(); i++) {
            String title = itemTitle(i);
            int type = itemType(i);
            // The result is ignored; the call is kept only for whatever it does when run.
            itemView(i);
          /*
           Add the SK1 command.
          */
            if (type == TYPE_SK1) {
                if (!App.m_SK1ItemSelect && App.getSK1().length() > 0) {
                    // The item index goes in as the command priority, so entries are ordered like
                    // the menu items.
                    Command cmd = new Command(App.getSK1(), Command.HELP, i);
                    listCommand.addElement(cmd);
                    displayable.addCommand(cmd);
                } else {
                  /*
                   Placeholder that is not added, so command indices keep matching item indices.
                  */
                    listCommand.addElement(new Command("x", Command.HELP, i));
                }
            }
       /*
        Add the SK2 command.
        */
            if (type == TYPE_SK2) {
                // An SK2 label equal in text to the exit string gets no command.
                if (!App.getSK2().equals(App.getGlobalValue("sys.str.exit")) && App.getSK2().length() > 0) {
                    Command cmd = new Command(App.getSK2(), Command.SCREEN, i);
                    listCommand.addElement(cmd);
                    displayable.addCommand(cmd);
                } else {
                  /*
                   Placeholder that is not added, so command indices keep matching item indices.
                  */
                    listCommand.addElement(new Command("x", Command.HELP, i));
                }
            }
            /*
             Add Separator
             */
            if (type == TYPE_SEPERATOR) {
                Command cmd = new Command("-", Command.HELP, i);
                listCommand.addElement(cmd);
                displayable.addCommand(cmd);
            }
            /*
             Add Menu option.
             */
            if (type == TYPE_VIEW) {
                Command cmd = new Command(title, Command.HELP, i);
                listCommand.addElement(cmd);
                displayable.addCommand(cmd);
            }
        }
    }

    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    void init() {
        // Without this, commandAction never fires and picking a command selects nothing.
        getDisplayable().setCommandListener(this);
    }

    /**
     * Clear all current commands
     */
    void clearCommands() {
        Displayable displayable = getDisplayable();
        for (int ii = 0; ii < listCommand.size(); ii++) {
            // Unadded placeholders are removed too, which is harmless because removeCommand
            // ignores commands the displayable does not hold.
            displayable.removeCommand((Command) listCommand.elementAt(ii));
        }
        listCommand.removeAllElements();
    }

    /**
     * Find the command record number.
     */
    private int findCommand(Command cmd) {
        for (int ii = 0; ii < listCommand.size(); ii++) {
            Command testCmd = (Command) listCommand.elementAt(ii);
            // Matched by identity, because findCommand must return the exact object stored in
            // populate.
            if (cmd == testCmd) {
                return ii;
            }
        }
        return -1;
    }

    @Override
    public void commandAction(Command cmd, Displayable disp) {
        if (disp == getDisplayable()) {
      /*
       Find command number
      */
            int ndx = findCommand(cmd);
            // Commands from another menu build, or ones not in the list, give -1 and are ignored.
            if (ndx > -1) {
                select(ndx);
            }
        }
    }
}

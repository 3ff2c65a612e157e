/*
 * Application entry that extends the framework App. It maps view class ids from the layout to
 * concrete view classes, computes layout size globals from the display and image sizes at
 * start-up, and keeps the sound, vibration and nickname settings persisted. Start-up runs the base
 * start, then the size globals, then loading of the stored nickname. Setting sys.vibration,
 * sys.sound or hs.nickname goes through onSetGlobalValue, which stores the value, writes the
 * settings record and updates the item-select values that option views display.
 */
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;
import com.norbetor.pharo.core.LunastreamsAd;
import com.norbetor.pharo.core.TextInputView;

import diamond.GridView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public class MIDletEntry extends App {
    static int result = 1;
    public static String BUYNOW_URL = "";
    
    int viewGoto = SYSTEMVIEW_NONE;

    /* (non-Javadoc)
     * @see com.norbetor.pharo.core.App#onViewChange(int, int)
     */
    protected void onViewChange(int _new_view, int _old_view) {
        // Both highscore views make GridView prepare its globals and point
        // dyn.view.update-highscore at the update view before the base class handles the change.
        if (_new_view == App.getGlobalValueInt("view.update-highscore")) {
            GridView.initGlobalsForHighscoreUpdate();
            App.setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
        }
        if (_new_view == App.getGlobalValueInt("view.submit-highscore")) {
            GridView.initGlobalsForHighscoreSubmit();
            App.setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
        }
        super.onViewChange(_new_view, _old_view);
    }

    /** add a new view for example a Background in a new Class-Item-Selector. 
     * the new view class is in SimpleMenuBg and next in GroupMenuItem
     */
    public IView onCreateView(String _class_id) {
        IView iret;
        // compareTo(...) == 0 is exact, case-sensitive string equality; app.result and app.game
        // both get a GridView, and unknown ids go to the base class.
        if (_class_id.compareTo("app.menu-item") == 0) {
            iret = new GroupMenuItem();
        } else if (_class_id.compareTo("app.menu-bg") == 0) {
            iret = new SimpleMenuBg();
        } else if (_class_id.compareTo("pharo.ex.textinput") == 0) {
            iret = new TextInputView();
        } else if (_class_id.compareTo("app.result") == 0) {
            iret = new GridView();
        } else if (_class_id.compareTo("app.game") == 0) {
            iret = new GridView();
        } else if (_class_id.compareTo("app.facebook") == 0) {
                iret = new FacebookMenu();
        } else if (_class_id.compareTo("pharo.ad") == 0) {
            iret = new LunastreamsAd();
        } else {
            iret = super.onCreateView(_class_id);
        }
        return iret;
    }

    public void onStart() {
        super.onStart();
        initDesignGlobals();
        loadGameSettings();
        // The options views show the stored settings through these item-select values.
        setGlobalValue("sound.item-select", isSoundOn() ? "1" : "2", false);
        setGlobalValue("vibration.item-select", isVibrationOn() ? "1" : "2", false);
        // adsoff is forced to true and the ask-buy target is the main view; the buy URL comes from
        // BUYNOW_URL, which is empty unless assigned before onStart.
        setGlobalValue("adsoff", "true");
        setGlobalValue("dyn.view-askbuy", App.getGlobalValue("view.main"));
        setGlobalValue("buynow.url", BUYNOW_URL);
        setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
    }

    private void initDesignGlobals() {
        /* Aufbau des Menüs
         * ===========================
         * |     Menu-Icon           |
         * ===========================
         * |     Body                |
         * |                         |
         * |                         |
         * |                         |
         * |                         |
         * |                         |
         * |                         |
         * ===========================
         */
        
        ///////////////////////////////
        // Allgemeine globale Variablen
        ///////////////////////////////
        /* Prozent-Angaben von Breite und Höhe in 10er-Schritten
         */
        int w = DISPLAYWIDTH;
        int h = VIEWHEIGHT;
        // Each pass stores i percent of the size using integer division; width 176 with i=30 gives
        // 5280/100 = 52 for szw-30, and szh-100 always equals VIEWHEIGHT.
        for (int i = 10; i <= 100; i += 10) {
            setGlobalValue("szw-"+ i, ""+ (w*i)/100, false);
        }
        for (int i = 10; i <= 100; i += 10) {
            setGlobalValue("szh-"+ i, ""+ (h*i)/100, false);
        }
        
        ////////////////////
        // Hauptmenü-Design
        ////////////////////
        Image imgMen = loadImage("/top_header.png", true);
        setGlobalValue("sz-header-w", ""+ imgMen.getWidth(), false);
        setGlobalValue("sz-header-h", ""+ imgMen.getHeight(), false);
        
        setGlobalValue("sz-body-x", "4", false);
        setGlobalValue("sz-body-w", ""+ (DISPLAYWIDTH - getGlobalValueInt("sz-body-x")*2), false); // 4px links, 4px rechts
        // With a 30 px header and VIEWHEIGHT 300, sz-body-y is 31 and sz-body-h is 300-31-1 = 268.
        setGlobalValue("sz-body-y", ""+ (imgMen.getHeight() + 1), false); // 1px unter dem Header
        setGlobalValue("sz-body-h", ""+ (VIEWHEIGHT - getGlobalValueInt("sz-body-y") - 1), false); // Initial: 1px unten
        
        // Uses the header image's height, so it must run before imgMen is reassigned to menu_bg on
        // the next line.
        setGlobalValue("sz-menu-y", ""+ (imgMen.getHeight() + getScrollIconSize()), false);
        imgMen = loadImage("/menu_bg.png", true);
        // DISPLAYWIDTH 240 and a 200 px wide menu_bg give sz-menu-x 20.
        setGlobalValue("sz-menu-x", ""+ (DISPLAYWIDTH/2 - imgMen.getWidth()/2), false); // horizontal zentriert
        setGlobalValue("sz-menu-w", ""+ imgMen.getWidth(), false);
        setGlobalValue("sz-menu-h", ""+ imgMen.getHeight(), false);
        setGlobalValue("sz-menubottom", "" + (getGlobalValueInt("sz-menu-h") - 2), false);
        setGlobalValue("sz-menufull-h", ""+ (VIEWHEIGHT - getGlobalValueInt("sz-menu-y") - getScrollIconSize()), false);

        // Für Hauptmenü #2
        setGlobalValue("sz-menumain-y", ""+ (getScrollIconSize()), false);
        setGlobalValue("sz-menumainfull-h", ""+ (VIEWHEIGHT - getGlobalValueInt("sz-menumain-y") - getScrollIconSize()), false);

        // Anzeigebereich für Ads im Hauptmenü
        setGlobalValue("sz-ad-x", "0", false);
        setGlobalValue("sz-ad-h", ""+ loadImage("/menu_bg.png").getHeight(), false);
        setGlobalValue("sz-ad-w", ""+ DISPLAYWIDTH, false);
        // Because szh-100 is the full view height, the ad band sits flush with the bottom and is
        // one menu_bg height tall; sz-hs-h below reads back sz-body-h and sz-ad-h, so it must
        // follow both.
        setGlobalValue("sz-ad-y", ""+ (getGlobalValueInt("szh-100")-getGlobalValueInt("sz-ad-h")), false);

        // Highscore-Bereich: Body ohne Ad-Bereich
        setGlobalValue("sz-hs-h", ""+ (getGlobalValueInt("sz-body-h")-getGlobalValueInt("sz-ad-h")), false);
    }

    protected void onSetGlobalValue(String key, String value) {
        // For the three handled keys the value is stored before saveGameSettings runs, so the
        // written record holds the new value; every key, handled or not, still reaches the base
        // class.
        if (key.compareTo("sys.vibration") == 0) {
            setGlobalValue(key, value, false);
            saveGameSettings();
            // Only the exact value on selects item 1 and anything else selects item 2; turning
            // vibration on also calls vibrate(1000) once.
            if (value.compareTo("on") == 0) {
                setGlobalValue("vibration.item-select", "1", false);
                vibrate(1000);
            } else {
                setGlobalValue("vibration.item-select", "2", false);
            }
        } else if (key.compareTo("sys.sound") == 0) {
            setGlobalValue(key, value, false);
            saveGameSettings();
            if (value.compareTo("on") == 0) {
                setGlobalValue("sound.item-select", "1", false);
            } else {
                setGlobalValue("sound.item-select", "2", false);
            }
        } else if (key.compareTo("hs.nickname") == 0) {
            setGlobalValue(key, value, false);
            saveGameSettings();
        }
        super.onSetGlobalValue(key, value);
    }

    private void loadGameSettings() {
        byte[] data;
        data = loadData(APPID+"_sett");
        // No stored record means the nickname becomes empty and a record is written at once; a
        // record that fails to parse leaves hs.nickname as it was.
        if (data == null) {
            // default value
            setGlobalValue("hs.nickname", "", false);
            saveGameSettings();
        } else {
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            DataInputStream stream = new DataInputStream(bin);

            try {
                setGlobalValue("hs.nickname", stream.readUTF(), false);
            } catch (Exception x) {
                // Ok, nickname remains empty
            }
        }
    }

    private void saveGameSettings() {
        // System keys
        saveSystemSettings();
        
        // my own keys
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // The record holds exactly one UTF string, matching the single readUTF in
            // loadGameSettings, so any change to this layout must be mirrored there; errors are
            // swallowed and a failed write goes unreported.
            dout.writeUTF(getGlobalValue("hs.nickname", ""));

            saveData(APPID+"_sett", bout.toByteArray());
        } catch (Exception e) {
        }
    }

} // end of MIDletEntry

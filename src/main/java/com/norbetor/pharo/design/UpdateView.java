/*
 * Runs one action set in XML when first framed: a DataSource cache refresh (all feeds or a
 * semicolon list), a phone call, an SMS or a browser launch, with an optional cache deletion
 * first. A 100-pixel progress bar is fed either by DataSource through updateProgress and
 * updateError, or, for platform actions, by a four-second timer in frame. init resets the fields
 * and parses the config through initUpdates; frame moves the phase from INIT to DOWNLOADING; paint
 * switches to the target view once progress hits 100. Errors go to the error view, or else to the
 * target view.
 */
package com.norbetor.pharo.design;

import com.solreto.xml.Node;
import com.norbetor.pharo.core.App;
import com.norbetor.pharo.core.IView;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * View class that allows to update the system's remote data cache.
 * 
 */
public class UpdateView implements IView, IProgressNotify
{
    /**
     * Text overlay below the bar; it shows the connect text at first and is replaced by the
     * download text on the first positive progress.
     */
    protected IView  designText;
    protected String name;
    protected String msg;
    /**
     * Empty means no cache is deleted before the update starts.
     */
    protected String deleteName;
    /**
     * -1 after init means centre the bar in the view; initUpdates resolves it.
     */
    protected int xp;
    protected int yp;
    protected int h;
    protected int w;
    protected int x;
    protected int y;
    protected int vid;
    protected int prev;
    protected int target_view;
    protected int error_view;
    protected int cancel_view;
    /**
     * Bar width in pixels, 0 to 100; a negative value, such as the -1 start signal, hides the bar.
     */
    protected int progress;
    protected IView  designView;
    protected Hashtable params;
    protected String connectString;
    protected String downloadString;
    protected int phase;
    protected int color;
    protected int border_color;
    protected Node updateNode;
    /**
     * Result of the platform call, SMS or browser launch; it decides success or error once the
     * timer runs out.
     */
    protected boolean resultPlatform;
    /**
     * Start time of a platform action in milliseconds, used to fake a four-second progress.
     */
    protected long timer;
    
    /**
     * Phases only move forward; frame clamps them at PHASE_DONE.
     */
    protected static int PHASE_INIT = 0;
    protected static int PHASE_DOWNLOADING = 1;
    protected static int PHASE_DONE = 2;

    protected int updateType;
    /**
     * Any type attribute other than sms, browser or call keeps UPDATE_TYPE_DATA and reads the
     * "name" attribute.
     */
    protected static int UPDATE_TYPE_DATA = 1;
    protected static int UPDATE_TYPE_SMS = 2;
    protected static int UPDATE_TYPE_BROWSER = 3;
    protected static int UPDATE_TYPE_CALL = 4;
    
    /**
     * Reads the view config into the fields; a numeric attribute that fails to parse is ignored,
     * so the default set by init stays.
     */
    private void initUpdates(Node cfg, boolean isTopLevel)
    {
        Node child;
        int[] counter = new int[1];
        counter[0] = 1;
        String v = App.getXMLAttrib(cfg, "target-view");
        if (v != null)
        {
            try
            {
                target_view = Integer.parseInt(v);
            }
            catch (Exception e)
            {
            }
        }
        v = App.getXMLAttrib(cfg, "error-view");
        if (v != null)
        {
            try
            {
                error_view = Integer.parseInt(v);
            }
            catch (Exception e)
            {
            }
        }
        v = App.getXMLAttrib(cfg, "cancel-view");
        if (v != null)
        {
            try
            {
                cancel_view = Integer.parseInt(v);
            }
            catch (Exception e)
            {
            }
        }
        // The design view is initialised with the whole config node rather than the found child,
        // and it shares this view's position and size.
        child = cfg.find("design", counter);
        if (child != null)
        {
            designView = App.createView("pharo.design");
            designView.initPosition(x, y, w, h);
            designView.init(vid, prev, cfg, isTopLevel);
        }

        child = cfg.find("progress", counter);
        if (child != null)
        {
            String pval = App.getXMLAttrib(child, "x");
            if (pval != null)
            {
                try
                {
                    xp = Integer.parseInt(pval);
                }
                catch (Exception e)
                {
                }
            }
            pval = App.getXMLAttrib(child, "y");
            if (pval != null)
            {
                try
                {
                    yp = Integer.parseInt(pval);
                }
                catch (Exception e)
                {
                }
            }
            pval = App.getXMLAttrib(child, "color");
            if (pval != null)
            {
                try
                {
                    color = Integer.parseInt(pval);
                }
                catch (Exception e)
                {
                }
            }
            pval = App.getXMLAttrib(child, "border-color");
            // Border colour falls back to 0 only when a progress element exists; otherwise init's
            // value stays.
            border_color = 0;
            if (pval != null)
            {
                try
                {
                    border_color = Integer.parseInt(pval);
                }
                catch (Exception e)
                {
                }
            }
            connectString = App.getXMLAttrib(child, "connect");
            downloadString = App.getXMLAttrib(child, "download");
        }
        // Centres the 100-by-10 bar, e.g. width 240 gives xp = 120 - 50 = 70 and height 320 gives
        // yp = 160 - 5 = 155.
        if (xp == -1)
        {
            xp = (w / 2) - 50;
        }
        if (yp == -1)
        {
            yp = (h / 2) - 5;
        }
        // The text area starts 15 pixels below the bar, with a 5-pixel margin on each side, and
        // fills the rest of the display.
        if (connectString != null)
            // create the design for connect string
            designText = DesignView.createTextDesign(connectString, 5, yp +15, App.DISPLAYWIDTH - 10, App.DISPLAYHEIGHT - (yp + 15), true, true, "", border_color, "center", "center");
            
        child = cfg.find("delete", counter);
        if (child != null)
        {
            String delName = App.getXMLAttrib(child, "name");
            if (delName != null)
            {
                deleteName = delName;
            }
        }
        
        // Without an update element, name stays "" from init, so frame reports 100 at once and no
        // download runs.
        updateType = UPDATE_TYPE_DATA;  
        child = cfg.find("update", counter);
        if (child != null)
        {
            // check the update type matching
            String sv = App.getXMLAttrib(child, "type");
            if ((sv != null) && (sv.length() > 0))
            {
                sv = sv.toLowerCase();
                if (sv.compareTo("sms") == 0)
                {
                    msg = App.getXMLAttrib(child, "message");
                    name = App.getXMLAttrib(child, "number");
                    updateType = UPDATE_TYPE_SMS;
                }
                else if (sv.compareTo("browser") == 0)
                {
                    name = App.getXMLAttrib(child, "url");
                    updateType = UPDATE_TYPE_BROWSER;
                }
                else if (sv.compareTo("call") == 0)
                {
                    name = App.getXMLAttrib(child, "number");
                    updateType = UPDATE_TYPE_CALL;
                }
            }
            // A missing name attribute yields null, which frame treats as "update every configured
            // feed".
            if (updateType == UPDATE_TYPE_DATA)
            {
                name = App.getXMLAttrib(child, "name");
            }
        }
        
    }
    
    /**
     * Resets every field because the view instance may be initialised again;
     * SYSTEMVIEW_NONE marks "no view configured" for target, error and cancel views.
     */
    public void init(int viewId, int prevViewId, Node config, boolean isTopLevel)
    {
        // default values for view
        vid = viewId;
        // Every field is reset here because DataSource and paint read them and the instance can be
        // reused.
        prev = prevViewId;
        progress = 0;
        phase = PHASE_INIT;
        updateNode = config;
        resultPlatform = false;
        xp = -1;
        yp = -1;    
        color = 0x00000000;
        border_color = 0x00000000;
        params = null;
        updateType = UPDATE_TYPE_DATA;
        name = "";
        deleteName = "";
        target_view = App.SYSTEMVIEW_NONE;
        error_view = App.SYSTEMVIEW_NONE;
        cancel_view = App.SYSTEMVIEW_NONE;
        
        System.gc();
        
        initUpdates(config, isTopLevel);
        // Shows a cancel soft key only when a cancel view is configured, and sends it there.
        if (cancel_view != App.SYSTEMVIEW_NONE)
        {
            App.setSK2("$cancel");
            App.setSK2TargetView(cancel_view);
        }
        
        // Pausing stays off while the update runs; close turns it back on.
        App.suppressPause(true);
    }
    
    /**
     * Sets the position and size of the view.
     */
    public void initPosition(int xpos, int ypos, int width, int height)
    {
        x = xpos;
        y = ypos;
        w = width;
        h = height;
    }
    
    int animpos = 0;

    /**
     * Draws the design view or a white background, then the text, then the bar while the update is
     * not finished.
     */
    public void paint(Graphics g)
    {
        if (designView != null)
        {
            designView.paint(g);
        }
        else
        {
            g.setColor(255, 255, 255);
            g.fillRect(x, y, w, h);
        }
        if (designText != null)
        {
            designText.paint(g);
        }
        if (phase < PHASE_DONE)
        {
            // paint the progress bar
            if (progress >= 0)
            {
                // The clip is reset so the bar can be drawn outside any clip left by the design
                // view.
                g.setClip(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
                g.setColor(color);
                g.fillRect(xp, yp, progress, 10);
                // The moving highlight is drawn only while the bar is between 4 and 98 pixels
                // wide, clipped to the filled part.
                if ((progress > 3) && (progress < 99))
                {
                    g.setClip(xp, yp, progress, 10); 
                    // Three lighter bands add 16 to each channel in turn, clamped at 255; e.g.
                    // blue 128 gives 144, 160 and 176.
                    int bl = g.getBlueComponent();
                    int re = g.getRedComponent();
                    int gr = g.getGreenComponent();
                    bl += 8 + 8;
                    re += 8 + 8;
                    gr += 8 + 8;
                    if (bl > 0xff)
                    {
                        bl = 0xff;
                    }
                    if (re > 0xff)
                    {
                        re = 0xff;
                    }
                    if (gr > 0xff)
                    {
                        gr = 0xff;
                    }
                    g.setColor(re, gr, bl);
                    g.fillRect(xp + animpos - 6, yp, 2, 10);
                    g.fillRect(xp + animpos + 2, yp, 2, 10);
                    bl += 8 + 8;
                    re += 8 + 8;
                    gr += 8 + 8;
                    if (bl > 0xff)
                    {
                        bl = 0xff;
                    }
                    if (re > 0xff)
                    {
                        re = 0xff;
                    }
                    if (gr > 0xff)
                    {
                        gr = 0xff;
                    }
                    g.setColor(re, gr, bl);
                    g.fillRect(xp + animpos - 4, yp, 2, 10);
                    g.fillRect(xp + animpos, yp, 2, 10);
                    bl += 8 + 8;
                    re += 8 + 8;
                    gr += 8 + 8;
                    if (bl > 0xff)
                    {
                        bl = 0xff;
                    }
                    if (re > 0xff)
                    {
                        re = 0xff;
                    }
                    if (gr > 0xff)
                    {
                        gr = 0xff;
                    }
                    g.setColor(re, gr, bl);
                    g.fillRect(xp + animpos - 2, yp, 2, 10);
                    // The highlight moves 8 pixels per paint and wraps to 0 once it passes the
                    // filled width.
                    animpos += 8;
                    if (animpos > progress)
                    {
                        animpos = 0;
                    }
                    g.setClip(0, 0, App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
                }
                g.setColor(border_color);
                // The 103-by-13 outline sits 2 pixels outside the 100-by-10 bar area.
                g.drawRect(xp - 2, yp - 2, 103, 13);
                // Completion is acted on during paint, so the target view appears only after a
                // repaint that follows progress reaching 100.
                if (progress == 100)
                {
                    phase = PHASE_DONE;
                    // switch to target view
                    if (target_view != App.SYSTEMVIEW_NONE)
                    {
                        App.activateView(target_view);
                    }
                }
            }
        }
        

    }

    public void keyPressed(int keyCode, int gameAction)
    {
        if (designView != null)
        {
            designView.keyPressed(keyCode, gameAction);
        }
    }
    
    public void keyReleased(int keyCode, int gameAction)
    {
        if (designView != null)
        {
            designView.keyReleased(keyCode, gameAction);
        }
    }
    
    public void pointerDragged(int x, int y)
    {
    }

    public void pointerPressed(int x, int y)
    {
    }

    public void pointerReleased(int x, int y)
    {
    }

    public void pause()
    {
        if (designView != null)
        {
            designView.pause();
        }
    }

    public void resume()
    {
        if (designView != null)
        {
            designView.resume();
        }
    }

    public void close(boolean isTopLevel)
    {
        if (designView != null)
        {
            designView.close(isTopLevel);
        }
        if (designText != null)
        {
            designText.close(false);
        }
        System.gc();
        
        App.suppressPause(false);
    }

    /**
     * Does nothing while a screen effect runs, so the action starts only after any transition
     * ends.
     */
    public void frame()
    {
        if (!App.isEffectOn())
        {
            if (phase == PHASE_INIT)
            {
                // Deletion runs before the update so the fetch cannot reuse the old cache.
                if (deleteName.length() > 0)
                {
                    DataSource.deleteCache(deleteName);
                }
                if (updateType == UPDATE_TYPE_CALL)
                {
                    // A progress of 1 makes the bar visible at once while the platform action
                    // runs.
                    progress = 1;
                    timer = System.currentTimeMillis();
                    resultPlatform = App.makeCall(name);
                }
                else if (updateType == UPDATE_TYPE_BROWSER)
                {
                    progress = 1;
                    timer = System.currentTimeMillis();
                    resultPlatform = App.launchBrowser(name);
                }
                else if (updateType == UPDATE_TYPE_SMS)
                {
                    progress = 1;
                    timer = System.currentTimeMillis();
                    resultPlatform = App.sendSMS(name, msg);
                }
                else 
                {
                    // Null name refreshes every configured feed, a non-empty name refreshes that
                    // alias list, and an empty name finishes at once.
                    if (name == null)
                    {
                        DataSource.updateCache(this);
                    }
                    else if (name.length() > 0)
                    {
                        DataSource.updateCache(name, this);
                    }
                    else
                    {
                        progress = 100;
                    }
                }
                // One step takes INIT to DOWNLOADING; data updates then wait for DataSource
                // callbacks to move progress.
                ++phase;
                if (phase > PHASE_DONE)
                {
                    phase = PHASE_DONE;
                }
            }
            
            if (phase == PHASE_DOWNLOADING)
            {
                // Only platform actions have no callbacks, so their progress comes from elapsed
                // time.
                if ((updateType == UPDATE_TYPE_CALL) || (updateType == UPDATE_TYPE_BROWSER) || (updateType == UPDATE_TYPE_SMS))
                {
                    // update the progress if there is call 
                    // make sure that it fakes there is a progress that can be noticed
                    int total = 4000;
                    // After four seconds, success sets 100 so paint switches views; failure jumps
                    // straight to the error or target view.
                    if ((timer + total) < (java.lang.System.currentTimeMillis()))
                    {
                        if (resultPlatform)
                        {
                            // we know it works
                            progress = 100;
                        }
                        else
                        {
                            if (error_view != App.SYSTEMVIEW_NONE)
                            {
                                App.activateView(error_view);
                            }
                            else if (target_view != App.SYSTEMVIEW_NONE)
                            {
                                App.activateView(target_view);
                            }
                        }
                    }
                    else
                    {
                        long diff = (java.lang.System.currentTimeMillis() - timer);
                        // E.g. 1000 ms elapsed gives 1000 * 100 / 4000 = 25 pixels of bar.
                        long pct = (diff * 100) / total;
                        if (pct > 100)
                        {
                            progress = 100;
                        }
                        else
                        {
                            progress = (int) pct;
                        }
                    }
                }
            }
            if (designView != null)
            {
                designView.frame();
            }
            if (designText != null)
            {
                designText.frame();
            }
        }
    }

    /**
     * IProgressNotify implementation that monitors data download progress.
     * 
     * @param progressVal Progress of the data download in combination with connecting activity. 
     */
    public void updateProgress(int progressVal)
    {
        // if we have a progress above 0 and the text for connecting, fix it
        if ((progressVal > 0) && (downloadString != null))
        {
            // The connect text is swapped for the download text only once, because downloadString
            // is cleared afterwards.
            if (designText != null)
            {
                designText.close(false);
            }
            designText = DesignView.createTextDesign(downloadString, 5, yp +15, App.DISPLAYWIDTH - 10, App.DISPLAYHEIGHT - (yp + 15), true, true, "", border_color, "center", "center");
            downloadString = null;
        }
        // Stores the raw value, so the -1 start signal hides the bar until a non-negative value
        // arrives.
        progress = progressVal;
    }

    public void move(int x, int y)
    {
        if (designView != null)
        {
            designView.move(x, y);
        }
    }

    /**
     * IProgressNotify implementation that monitors data download error.
     * 
     * @param error Error that occurred as a result of a data download. 
     */
    public void updateError(int error)
    {
        // PHASE_DONE stops the bar and any later completion switch in paint.
        phase = PHASE_DONE;
        if (error_view != App.SYSTEMVIEW_NONE)
        {
            App.activateView(error_view);
        }
        else if (target_view != App.SYSTEMVIEW_NONE)
        {
            App.activateView(target_view);
        }
    }
}

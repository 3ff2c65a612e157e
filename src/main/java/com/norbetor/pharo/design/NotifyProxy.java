/*
 * Forwards progress and error callbacks from data handlers to an optional caller indicator,
 * scaling each step's 0–100 value into one overall percentage. DataSource calls start before a
 * fetch, raises step between aliases and polls isDone; completion comes only from the final step
 * reporting 100, or from an error.
 */
package com.norbetor.pharo.design;

import com.norbetor.pharo.core.App;

/**
 * Forwarder proxy to correct notifications based on desired step number and its start and end progress.
 * 
 */
class NotifyProxy implements IProgressNotify
{
    public int     step;
    public int     steps;
    public IProgressNotify progress               = null;
    public boolean         inProgress             = false;
    public boolean         succeeded              = false;

    public void start()
    {
        inProgress = true;
        succeeded = false;
        steps = 1;
        step = 1;
    }

    public boolean isDone()
    {
        return !inProgress;
    }

    /**
     * With steps 3, step 2 and progressVal 50, integer math gives 33 + 16 = 49; the 50 ms sleep
     * slows the reporting thread so viewers can repaint.
     */
    public void updateProgress(int progressVal)
    {
        // scale the step progress into the overall progress
        int notifyVal = ((step - 1) * 100 / steps) + (progressVal / steps);
        if ((step >= steps) && (progressVal >= 100))
        {
            notifyVal = 100;
            inProgress = false;
            succeeded = true;
            DataSource.m_thread = null;
        }
        if (progress != null)
        {
            progress.updateProgress(notifyVal);
        } 
        try
        {
            Thread.sleep(50);
            Thread.yield();
        }
        catch (Exception e)
        {
        }         
    }

    /**
     * Ends the wait with succeeded left false, records the error number globally, and drops all
     * fetched data.
     */
    public void updateError(int error)
    {
       App.setGlobalValue("sys.error-nr", "" + error);
        inProgress = false;
        if (progress != null)
        {
            progress.updateError(error);
        }        
        DataSource.clearAll();
        DataSource.m_thread = null;
    }
}

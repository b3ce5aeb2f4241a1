package com.talvarel.fit.API;

public class APITaskObject
{
    public Exception caught = null;
    public int httpStatusCode = 0;
    public int id = 0;
    public boolean success = false;
    /** Set by signalDone and cleared by the awaitDone that wakes on it, so a signal sent before
     *  the waiter reaches wait() is not lost. */
    private boolean done = false;

    private APITaskObject()
    {
        id = -1;
    }

    public APITaskObject(int id)
    {
        this.id = id;
    }

    /** Wakes the waiter of this object, or keeps the signal until it waits. */
    public synchronized void signalDone()
    {
        done = true;
        notify();
    }

    /** Waits for signalDone and takes its signal, so a reused object passes no old one on. */
    public synchronized void awaitDone() throws InterruptedException
    {
        while( !done )
            wait();
        done = false;
    }
}

package com.talvarel.fit.API;

public class APITaskObject
{
    public Exception caught = null;
    public int httpStatusCode = 0;
    public int id = 0;
    public boolean success = false;
    /** Set with each notify and cleared by the waiter that wakes on it, so a notify sent before
     *  the waiter reaches wait() is not lost. */
    public boolean done = false;

    private APITaskObject()
    {
        id = -1;
    }

    public APITaskObject(int id)
    {
        this.id = id;
    }
}

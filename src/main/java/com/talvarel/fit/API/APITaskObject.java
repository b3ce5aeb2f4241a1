package com.talvarel.fit.API;

public class APITaskObject
{
    public Exception caught = null;
    public int httpStatusCode = 0;
    public int id = 0;
    public boolean success = false;

    private APITaskObject()
    {
        id = -1;
    }

    public APITaskObject(int id)
    {
        this.id = id;
    }
}

package oracle.mobile.cloud.internal.devicestate;

import java.util.HashMap;

/**
 * Container of the values of one platform event, put by the platform side and read by the states.
 */
public class EventData
{
    private HashMap<String,Object> mValues = new HashMap<String,Object>();

    public EventData put(String key, Object value)
    {
        mValues.put(key, value);
        return this;
    }

    public String getString(String key)
    {
        return (String)mValues.get(key);
    }

    public Integer getInt(String key)
    {
        return (Integer)mValues.get(key);
    }

    public boolean getBoolean(String key)
    {
        return Boolean.TRUE.equals(mValues.get(key));
    }
}

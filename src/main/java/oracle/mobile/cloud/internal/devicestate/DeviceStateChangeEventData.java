/*
 * Immutable record of one device state transition; DeviceManager.changeState builds one per
 * listener with the previous and new state names and a null payload.
 */
package oracle.mobile.cloud.internal.devicestate;

/** class which describes an event on changing state */
public class DeviceStateChangeEventData
{
    private final String mPrevious;
    private final String mCurrState;
    private final Object mData;

    public DeviceStateChangeEventData(String prev, String current, Object data)
    {
        mPrevious = prev;
        mCurrState = current;
        mData = data;
    }

    public String getPrevioursState()
    {
        return mPrevious;
    }

    public String getCurrState()
    {
        return mCurrState;
    }

    /**
     * Compares names, so a repeated state such as REGULAR to REGULAR reports false; a null current
     * state throws.
     */
    public  boolean isStateChanged()
    {
        return !mCurrState.equals(mPrevious);
    }
}

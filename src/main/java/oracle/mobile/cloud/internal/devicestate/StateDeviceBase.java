package oracle.mobile.cloud.internal.devicestate;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * Base class for the possible states of the device
 */

abstract class StateDeviceBase
{
    /**
     * The DeviceManager that owns this state; used to read stored readings and to call
     * changeState.
     */
    protected  InternalStateAgent mAgent;

    abstract protected String getStateName();

    abstract protected String tag();

    /**
     * Instance of the class StateDeviceBase
     * @param agent state controller
     */
    public StateDeviceBase( InternalStateAgent agent)
    {
        mAgent = agent;
    }

    /**
     * Method onBatteryChanged is overrided to handle how BATTERY state changed
     * @param data  is container which keeps expected values
     *          level - int with battery level
     *          scale - int with battery scale
     *          status -int with current status of charging
     */
    public void onBatteryChanged( EventData data)
    {
        // The default only logs, so a state that does not override it stays put on this event.
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(tag(), "onBatteryChanged is not implemented in this time");
        }
    }

    /**
     * Method onCallEvent is overrided to handle PHONE_STATE changes
     * @param data  is container which keeps event keys and values
     */
    public void onCallEvent( EventData data)
    {
        // The default ignores the call event; StateCritical relies on this to stay put during
        // calls.
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(tag(), "onCallEvent is not implemented in the " );
        }
    }

    /** Helper method to retrieve information if device is charging or not
     *
     * @param data is container that should keep battery event data values
     *  status  int with battery status, 2 (charging) and 5 (full) count as charging
     * @return <code>true</code> if charges is in this time, else <code>false</code>
     */
    protected boolean isCharging(EventData data)
    {
        // Status 2 and 5 both count as charging, so a full battery on power is treated like
        // charging; any other value is not charging.
        Integer status = data.getInt("status");
        if(status == 2  ||
                status == 5)
        {
            if(Logger.isLoaggable(Logger.DEBUG) )
            {
                Logger.debug(tag(), "Battery is charging");
            }
            return true; // battery is charging
        }
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(tag(), "Battery is NOT charging");
        }
        return false;
    }

    /** Helper method to retrieve information if battery level equal to "LOW"
     *
     * @param data  is container which keeps event values
     *  level - int with battery level
     *  scale - int with battery scale
     * @return <code>true</code> if the battery level come down the low border, else <code>false</code>
     */

    protected boolean isBatterLow(EventData data)
    {
        // Threshold shared with isBatterOK, which uses a strict > 0.25 on the stored level, so
        // exactly 0.25 counts as neither low nor OK.
        final float LOW_BATTERY_THRESHOLD = 0.25f;

        Integer level = data.getInt("level");
        Integer scale = data.getInt("scale");

        Float floatValue = Float.valueOf(level)/Float.valueOf(scale);

        // A level or scale of -1 means unknown and never counts as low. Example: 20/100 = 0.2 is
        // low, 25/100 = 0.25 is not.
        if( level != -1 && scale != -1 && floatValue < LOW_BATTERY_THRESHOLD )
        {
            if(Logger.isLoaggable(Logger.DEBUG) )
            {
                Logger.debug(tag(), "isBattery is true (low)");
            }
            return true;
        }
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(tag(), "isBatteryLow is false (not low)");
        }
        return false;
    }

    /**
     * Helper method to retrieve information about call status
     * @param data is container which keeps the call state under STATE_KEY
     * @return <code>true</code> if device is calls in this moment, else <code>false</code>
     */
    protected boolean isCalliing(EventData data )
    {
        String callState = data.getString("STATE_KEY");

        // Anything other than RINGING or OFFHOOK, IDLE included, counts as not calling.
        if(callState.equals("RINGING") || callState.equals("OFFHOOK"))
        {
            return  true;
        }
        return  false;
    }

    protected boolean isBatterOK()
    {
        // Reads stored readings, not event data, so it reflects the last battery event received.
        if( (mAgent.battetyLevel() > 0.25) || mAgent.chargingStatus() == 2 || mAgent.chargingStatus() == 5 )
        {
            return true;
        }
        return  false;
    }
}

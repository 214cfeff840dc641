package oracle.mobile.cloud.internal.devicestate;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * State while a call is ringing or active. Leaves to REGULAR when charging with no call, or to
 * CRITICAL when the battery runs low.
 */
final class StateBusy extends  StateDeviceBase
{
    private static final String TAG = StateBusy.class.getName().substring(StateBusy.class.getPackage().getName().length()+1);
    /**
     * Instance of the class StateDeviceBase
     *
     * @param agent state controller
     */
    public StateBusy(InternalStateAgent agent)
    {
        super(agent);
    }

    /**
     * Method onBatteryChanged is overrided to handle how BATTERY state changed
     * @param data  is container which keeps expected values
     *          level - int with battery level
     *          scale - int with battery scale
     *          status -int with current status of charging
     */
    @Override
    public void onBatteryChanged(EventData data)
    {

        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "onButteryChanged in BusyState");
        }

        // Charging wins over a low level: at 10/100 while charging and idle the result is REGULAR,
        // not CRITICAL. The call status comes from the stored value.
        if(isCharging(data) && "IDLE".equals(mAgent.callStatus()))
        {
            mAgent.changeState("REGULAR");
        }
        else if( isBatterLow(data) )
        {
            mAgent.changeState("CRITICAL");
        }
    }

    /**
     * Method onCallEvent is overrided to handle PHONE_STATE changes
     * @param data is container which keeps event keys and values
     */
    @Override
    public  void onCallEvent(EventData data)
    {
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "onCallEvent in BusyState");
        }

        // Call ended; with the stored level at or below 0.25 and not charging, the device stays
        // BUSY until a battery event moves it.
        if( !isCalliing(data))
        {

            // Uses stored readings, not this event; before any battery event the level is -1, so
            // this fails unless charging.
            if(isBatterOK())
            {
                mAgent.changeState("REGULAR");
            }
        }
    }

    @Override
    protected String getStateName()
    {
        return "BUSY";
    }

    @Override
    protected String tag()
    {
        return TAG;
    }
}

package oracle.mobile.cloud.internal.devicestate;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * State for a low battery. Call events are not overridden, so only battery events can leave it.
 */
class StateCritical extends StateDeviceBase
{
    private static final String TAG = StateCritical.class.getName().substring(StateCritical.class.getPackage().getName().length()+1);
    /**
     * Instance of the class StateDeviceBase
     *
     * @param agent state controller
     */
    public StateCritical(InternalStateAgent agent)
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
    public void onBatteryChanged( EventData data)
    {
        // Exits when charging or when the level is 0.25 or more; e.g. 30/100 while discharging
        // leaves. The stored call status then picks REGULAR when IDLE, else BUSY.
        if(isCharging(data) || !isBatterLow(data))
        {
            if ( "IDLE".equals(mAgent.callStatus()))
            {
                if(Logger.isLoaggable(Logger.DEBUG) )
                {
                    Logger.debug(tag(), "exit from Critical state to REGULAR");
                }

                mAgent.changeState("REGULAR");
            }
            else
            {
                if(Logger.isLoaggable(Logger.DEBUG) )
                {
                    Logger.debug(tag(), "exit from Critical state to BUSY");
                }
                mAgent.changeState("BUSY");
            }
        }
    }

    @Override
    protected String getStateName()
    {
        return "CRITICAL";
    }

    @Override
    protected String tag()
    {
        return TAG;
    }
}

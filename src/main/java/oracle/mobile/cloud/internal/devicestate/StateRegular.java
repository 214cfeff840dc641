package oracle.mobile.cloud.internal.devicestate;

/**
 * Default state. Moves to BUSY on a ringing or active call, and to CRITICAL on a low battery while
 * not charging.
 */
class StateRegular extends StateDeviceBase
{
    private static final String TAG = StateRegular.class.getName().substring(StateRegular.class.getPackage().getName().length()+1);

    /**
     * Instance of the class StateDeviceBase
     *
     * @param agent state controller
     */
    public StateRegular(InternalStateAgent agent)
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
        // A low level while charging is ignored; e.g. 10/100 with status 2 stays REGULAR, with
        // status 3 goes CRITICAL.
        if( !isCharging(data))
        {
            if ( isBatterLow(data) )
            {
                mAgent.changeState("CRITICAL");
            }
        }
    }

    /**
     * Method onCallEvent is overrided to handle PHONE_STATE changes
     * @param data  is container which keeps event keys and values
     */
    @Override
    public void onCallEvent(EventData data)
    {
        // Ringing alone is enough to enter BUSY; IDLE events keep REGULAR.
        if(isCalliing(data))
        {
            mAgent.changeState("BUSY");
        }
    }

    @Override
    protected String getStateName()
    {
        return "REGULAR";
    }

    @Override
    protected String tag()
    {
        return TAG;
    }
}

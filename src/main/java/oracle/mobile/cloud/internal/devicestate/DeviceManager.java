package oracle.mobile.cloud.internal.devicestate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.mobile.cloud.internal.concrete.Logger;

/**
 * Singleton that stores the latest device readings and holds the current state. Events go to the
 * StateDeviceBase registered under mDevCurrState, which may call changeState back.
 */
public class DeviceManager implements  InternalStateAgent,
        DeviceStateAgent,
        DeviceController
{

    /**
     * Strips the package and its dot, so the tag is the simple class name, e.g. "DeviceManager".
     */
    private static final String TAG =  DeviceManager.class.getName().substring(DeviceManager.class.getPackage().getName().length()+1);

    // characterises current and previous state of the Device
    private String mDevCurrState = "REGULAR";
    /**
     * Fields initialise in order, so this reads "REGULAR"; declared above mDevCurrState it would
     * be null.
     */
    private String mDevPrevState = mDevCurrState;

    // Map for different states and event handlers
    private HashMap<String,StateDeviceBase> mStates = new HashMap<String,StateDeviceBase>();

    // to listen device state events
    private List<OnDeviceChangeStateListener> mListeners = new ArrayList<OnDeviceChangeStateListener>();

    /**
     * Private constructor to keep singleton
     */
    private DeviceManager() {
        // Keys must match every name passed to changeState; with an unknown name, get returns null
        // and the next battery or call event throws NullPointerException.
        mStates.put("BUSY", new StateBusy(this));
        mStates.put("CRITICAL", new StateCritical(this));
        mStates.put("REGULAR", new StateRegular(this));
    }

// Interface DeviceStateAgent

    @Override
    public synchronized void addStateChangeListener(OnDeviceChangeStateListener listener)
    {
        // Duplicates are kept, so a listener added twice is notified twice and needs two removals.
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeStateChangeListener(OnDeviceChangeStateListener listener)
    {
        if(mListeners.contains(listener))
        {
            mListeners.remove(listener);
        }
    }

// Interface InternalStateAgent

    /**
     * The method is called when some state has been changed, and all subscribers would like
     * to know about that
     * Following states are possible at the moment:
     * REGULAR - in this case device works 'regular way' and no additional restrictions are necessary
     * BUSY - device is busy with some other 'event' like call or something else and data hanling must be paused (or cancelled)
     * CRITICAL - the device is in a risky state and process can be cancelled or aborted
     *
     * @param newState String  which refer to the state of the system
     *
     */
    @Override
    public synchronized void changeState(String newState)
    {
        if(Logger.isLoaggable(Logger.DEBUG))
        {
            Logger.debug(TAG, "changeState new state "+newState+" oldState "+mDevCurrState);
        }
        // There is no check against the current state: a repeated state still notifies listeners,
        // who can use isStateChanged to skip it.
        mDevPrevState = mDevCurrState;
        mDevCurrState = newState;

        // Only onStateChange is called; each listener gets its own event object with no extra
        // data.
        for( int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onStateChange(new DeviceStateChangeEventData(mDevPrevState, mDevCurrState, null));
        }
    }

// Interface DeviceController


    /**
     * Set whether the devices are charging and the proportion of battery charge remaining.
     *
     * @param -  bundle which containt the following keys:
     *           level   int containing battery level
     *           scale   int containing battery scale
     *           status - int containing charging status
     */
    @Override
    public  void onBatteryChanged(EventData data)
    {
        // Stored values are updated before dispatch so that a state handler calling back into this
        // agent, such as callStatus or battetyLevel, sees this event.
        updateBatteryStatus(data);
        // call state used to handle status changed
        mStates.get(mDevCurrState).onBatteryChanged(data);
    }

    /**
     * Called when there is a change in state of a call.
     *
     * * @param - bundle which contains the following keys
     *         STATE_KEY contains call state, which is one of the following
     *         RINGING - the phone is ringing
     *         OFFHOOK - the phone is not ringing and in a call
     *         IDLE - the phone is idle i.e. not ringing and not in a call
     *
     */
    @Override
    public void onCallEvent(EventData data)
    {
        // Stored first, so a state reading callStatus sees the new call state.
        updateCallStatus( data);
        // call state used to handle status changed
        mStates.get(mDevCurrState).onCallEvent(data);
    }

    /**
     * Called when the state of the application changes.
     */
    @Override
    public void onAppStateEvent(EventData data)
    {
        updateAppStatus(data);
    }


    private void updateAppStatus( EventData data )
    {
        // platform implementation needed
    }

    private void updateCallStatus( EventData data )
    {
        DeviceStatusData.mCallStatus = data.getString("STATE_KEY");
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "Call status updated "+DeviceStatusData.mCallStatus);
        }
    }

    private void updateBatteryStatus( EventData data)
    {
        Integer lvl   = data.getInt("level");
        Integer scl   = data.getInt("scale");

        // Example: level 15, scale 100 gives 0.15. Scale 0 gives Infinity, or NaN with level 0,
        // and that value is stored as is.
        DeviceStatusData.mBatteryLevel = Float.valueOf(lvl) / Float.valueOf(scl);
        DeviceStatusData.mChargingStatus = data.getInt("status");

        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "Battery status updated level "+DeviceStatusData.mBatteryLevel+" charging "+DeviceStatusData.mChargingStatus);
        }
    }
    /**
     *
     * @param - bundle which contains the following keys
     *  Three values are expected to be passed here, either as true (communication
     *  possible in this way) or false (communication not possible in this way)
     *  noConnectivity - boolean indicating whether no connectivity is possible even on backup networks available
     *  3G - boolean indicating whether 3G connectivity is available at the moment
     *  WiFi - boolean indicating whether WiFi connectivity is available at the moment
     *
     */

    @Override
    public void onCommEvent(EventData data)
    {
        // Priority is noConnectivity, then WiFi, then 3G; WiFi and 3G both true records USE_WIFI.
        // If all three are false, mCommStatus keeps its previous value.
        final boolean isDisconnected = data.getBoolean("noConnectivity");
        final boolean is3g = data.getBoolean("3G");
        final boolean isWifi = data.getBoolean("WiFi");

        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "Comm status isDisconnected " + isDisconnected + " isWifi " + isWifi + " is3G " + is3g);
        }

        if(isDisconnected)
        {
            DeviceStatusData.mCommStatus = DeviceStatusData.DISCONNECT;
        }
        else if( isWifi)
        {
            DeviceStatusData.mCommStatus = DeviceStatusData.USE_WIFI;
        }
        else if( is3g )
        {
            DeviceStatusData.mCommStatus = DeviceStatusData.USE_3g;
        }

    }

    /**
     * Get single instance of the device manager
     * @return // singleton instance of the device manager
     */
    static DeviceManager getManagerInstance()
    {
        // The holder class defers construction to the first call, and JVM class initialisation
        // creates exactly one instance.
        return  SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder
    {
        public static final DeviceManager INSTANCE = new DeviceManager();
    }

    /** Get device state agent*/
    public static DeviceStateAgent getAgent()
    {
        return getManagerInstance();
    }

    /** Get device controller */
    public static DeviceController getController()
    {
        return getManagerInstance();
    }


// Interface InternalStateAgent
   @Override
   public String callStatus()
   {
       return DeviceStatusData.mCallStatus;
   }

    @Override
    public float battetyLevel()
    {
        return DeviceStatusData.mBatteryLevel;
    }

    @Override
    public int commStatus()
    {
        return DeviceStatusData.mCommStatus;
    }

    @Override
    public int chargingStatus()
    {
        return DeviceStatusData.mChargingStatus;
    }

    @Override
    public String deviceState(){ return mDevCurrState; }


    /** Holder class for device current states */
    private static class DeviceStatusData
    {
        public static int mCommStatus       = 0; // device's communication status
        public static String mCallStatus    = "IDLE"; // device's call status, as of now we support only 1 incoming call
        /**
         * -1 until the first battery event, so isBatterOK stays false before then unless the
         * charging status is 2 or 5.
         */
        public static float mBatteryLevel = -1; // MAX is 1, MIN is 0
        public static int mChargingStatus = 4;

        public static final int DISCONNECT = 0;
        public static final int USE_WIFI   = 1;
        public static final int USE_3g     = 2;
    }

    /**
     * Provide information about device communication status
     * @return <code>true</code> if device is offline, else(online) <code>false</code>
     */
    @Override
    public boolean isOffline()
    {
        if(DeviceStatusData.mChargingStatus == -1)
        {
            checkCommStatus();
        }
        // mCommStatus starts at DISCONNECT, so the device counts as offline until a comm event
        // reports WiFi or 3G.
        return  (DeviceStatusData.mCommStatus == -1 || DeviceStatusData.mCommStatus == DeviceStatusData.DISCONNECT) ;
    }

    /**
     * Use it to check the status of the comm state
     */
    private void checkCommStatus()
    {
        // implement it
        if(Logger.isLoaggable(Logger.DEBUG) )
        {
            Logger.debug(TAG, "checking comm status");
        }
    }





}

package oracle.mobile.cloud.internal.devicestate;

/**
 * Public view for reading state and subscribing; changeState stays on the package-private
 * InternalStateAgent.
 */
public interface DeviceStateAgent
{

    /**
     * Shows current state of the device.
     * @return string of current device state
     */
    public String deviceState();

    /**
     * Indicates type of communication that is available(connected).
     * @return =0 - disconnected,
     *         =1 - wifi,
     *         =2 - 3G
     */
    public int commStatus();


    /**
     *  Indicates if the device is offline (disconnected)
     * @return <code>true</code> if device is offline, else- <code>false</code>
     */

    public boolean isOffline();

    /**
     * Set new observer on state
     */
    public void addStateChangeListener(OnDeviceChangeStateListener listener);

    /**
     * Remove observer on state
     */
    public void removeStateChangeListener(OnDeviceChangeStateListener listener);

}

package oracle.mobile.cloud.internal.devicestate;

/**
 * Receives platform events as EventData. In DeviceManager each call first stores the reported
 * values, then lets the current state decide whether to switch between REGULAR, BUSY and CRITICAL.
 */
public  interface DeviceController {

    /**
     * Set whether the devices are charging and the proportion of battery charge remaining.
     * @param data  container with the battery level, scale and charging status.
     */
    public void onBatteryChanged(EventData data );


    /**
     * Called when there is a change in state of a call.
     * @param data container with the call state under STATE_KEY. States expected to be
     *                  communicated here are:
     *                  RINGING - the phone is ringing
     *                  OFFHOOK - the phone is not ringing and in a call
     *                  IDLE - the phone is idle i.e. not ringing and not in a call
     */
    public void onCallEvent(EventData data );

    /**
     * Called when the connectivity of the device changes.
     */

    public void onCommEvent(EventData data);
    public void onAppStateEvent(EventData data);
}

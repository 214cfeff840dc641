/*
 * Callbacks for device state changes; DeviceManager.changeState calls onStateChange on each
 * registered listener in registration order, passing previous and current state names.
 */
package oracle.mobile.cloud.internal.devicestate;

public interface OnDeviceChangeStateListener
{
    public void onStateChange(DeviceStateChangeEventData data);

    public void onBusyState(DeviceStateChangeEventData data);

    public void onCriticalState(DeviceStateChangeEventData data);

    public void onRegularState(DeviceStateChangeEventData data);

    public void onExcelentState(DeviceStateChangeEventData data);
}

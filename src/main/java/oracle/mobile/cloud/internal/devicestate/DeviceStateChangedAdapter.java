/*
 * Empty implementation of every OnDeviceChangeStateListener callback, so a subclass overrides only
 * the callbacks it needs.
 */
package oracle.mobile.cloud.internal.devicestate;

public class DeviceStateChangedAdapter implements OnDeviceChangeStateListener
{
    /**
     * DeviceManager.changeState invokes this method on each registered listener for every state
     * change.
     */
    @Override
    public void onStateChange(DeviceStateChangeEventData data)
    {

    }

    @Override
    public void onBusyState(DeviceStateChangeEventData data)
    {

    }

    @Override
    public void onCriticalState(DeviceStateChangeEventData data)
    {

    }

    @Override
    public void onRegularState(DeviceStateChangeEventData data)
    {

    }

    @Override
    public void onExcelentState(DeviceStateChangeEventData data)
    {

    }
}

/*
 * Constructing one adds a null entry to the DeviceManager agent's listener list.
 */
package oracle.mobile.cloud.internal.devicestate;

public class DummyClassObserver extends DeviceStateChangedAdapter
{

    public DummyClassObserver()
    {
        DeviceManager.getAgent().addStateChangeListener(null);
    }

}

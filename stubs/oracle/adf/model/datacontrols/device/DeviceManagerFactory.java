/*
 * Stand-in for the host framework's device access: it hands out the one DeviceManager.
 */
package oracle.adf.model.datacontrols.device;

public class DeviceManagerFactory {
    private static final DeviceManager deviceManager = new DeviceManager();

    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }
}

/*
 * Stand-in for the device: the network status is read from the system property
 * sync.network.status at each call ("wifi" when unset; "none" means offline).
 */
package oracle.adf.model.datacontrols.device;

public class DeviceManager {
    public static final String NETWORK_STATUS_PROPERTY = "sync.network.status";

    public String getNetworkStatus() {
        return System.getProperty(NETWORK_STATUS_PROPERTY, "wifi");
    }
}

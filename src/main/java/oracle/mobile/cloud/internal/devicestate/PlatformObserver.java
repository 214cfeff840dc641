package oracle.mobile.cloud.internal.devicestate;

/**
 * An interface which indicates that an implementing class could start/stop recording some events in the platform
 */
public interface PlatformObserver
{

    public void startListening();

    public void stopListening();
}

package oracle.mobile.cloud.internal.devicestate;

/**
 * Package-private: the states use it to read stored readings and to switch state.
 */
interface InternalStateAgent
{

    public String callStatus(); // kind of events which would affect data transfer

    public float battetyLevel(); // float from 0 to 1

    public int commStatus();

    public int chargingStatus();

    public void changeState(String newState);
}

/*
 * Implements the platform observer with empty start, stop and listening methods, so every call
 * does nothing.
 */
package oracle.mobile.cloud.internal.concrete;

import oracle.mobile.cloud.internal.devicestate.PlatformObserver;

public class AdfmObserver implements PlatformObserver {

    public void start(){
    }
    
    public void stop(){
    }
    
    public void startListening() {
    }

    public void stopListening() {
    }
}

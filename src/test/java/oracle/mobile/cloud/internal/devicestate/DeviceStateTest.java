/*
 * Feeds hand-built event data to the device controller and checks what the agent reports; both
 * come from DeviceManager, and controller events show up in the agent. Battery and call events
 * together choose among REGULAR, BUSY and CRITICAL. A registered listener hears each transition as
 * previous>current until it is removed. Network events decide whether the device is offline and
 * set a comm status number.
 */
package oracle.mobile.cloud.internal.devicestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceStateTest {

    private static EventData battery(int level, int status) {
        // Scale is fixed at 100, so each level is out of 100. The status value is passed through
        // unchanged.
        return new EventData().put("level", Integer.valueOf(level)).put("scale", Integer.valueOf(100)).put("status", Integer.valueOf(status));
    }

    private static EventData call(String state) {
        return new EventData().put("STATE_KEY", state);
    }

    private static EventData network(boolean none, boolean threeG, boolean wifi) {
        return new EventData().put("noConnectivity", Boolean.valueOf(none)).put("3G", Boolean.valueOf(threeG)).put("WiFi", Boolean.valueOf(wifi));
    }

    @Test
    public void eventsMoveTheDeviceBetweenStatesAndListenersHearEachChange() {
        final List changes = new ArrayList();
        OnDeviceChangeStateListener listener = new DeviceStateChangedAdapter() {
            @Override
            public void onStateChange(DeviceStateChangeEventData data) {
                changes.add(data.getPrevioursState() + ">" + data.getCurrState());
            }
        };
        DeviceController controller = DeviceManager.getController();
        DeviceStateAgent agent = DeviceManager.getAgent();
        // An idle call and level 80 set a REGULAR starting state before the listener is added, so
        // that start is not recorded.
        controller.onCallEvent(call("IDLE"));
        controller.onBatteryChanged(battery(80, 3));
        assertEquals("REGULAR", agent.deviceState());
        agent.addStateChangeListener(listener);

        controller.onCallEvent(call("RINGING"));
        assertEquals("BUSY", agent.deviceState());
        // A low level with status 3 moves the device from BUSY to CRITICAL.
        controller.onBatteryChanged(battery(10, 3));
        assertEquals("CRITICAL", agent.deviceState());
        // Ending the call leaves the state CRITICAL while the battery stays low, so no change is
        // recorded.
        controller.onCallEvent(call("IDLE"));
        assertEquals("CRITICAL", agent.deviceState());
        // The same level with status 2 gives REGULAR.
        controller.onBatteryChanged(battery(10, 2));
        assertEquals("REGULAR", agent.deviceState());
        controller.onBatteryChanged(battery(20, 3));
        assertEquals("CRITICAL", agent.deviceState());
        controller.onCallEvent(call("OFFHOOK"));
        // The off-hook event alone leaves the state CRITICAL; the level of 60 then gives BUSY.
        controller.onBatteryChanged(battery(60, 3));
        assertEquals("BUSY", agent.deviceState());
        controller.onCallEvent(call("IDLE"));
        assertEquals("REGULAR", agent.deviceState());

        agent.removeStateChangeListener(listener);
        controller.onCallEvent(call("RINGING"));
        controller.onCallEvent(call("IDLE"));
        // Six entries, one per actual change while listening. The ringing and idle events after
        // removal add nothing.
        assertEquals(Arrays.asList("REGULAR>BUSY", "BUSY>CRITICAL", "CRITICAL>REGULAR", "REGULAR>CRITICAL", "CRITICAL>BUSY", "BUSY>REGULAR"), changes);
    }

    @Test
    public void networkEventsDecideOffline() {
        DeviceController controller = DeviceManager.getController();
        DeviceStateAgent agent = DeviceManager.getAgent();
        // noConnectivity set to true makes the device offline even though WiFi is also flagged,
        // and the comm status is 0.
        controller.onCommEvent(network(true, false, true));
        assertTrue(agent.isOffline());
        assertEquals(0, agent.commStatus());
        controller.onCommEvent(network(false, true, true));
        assertFalse(agent.isOffline());
        assertEquals(1, agent.commStatus());
        // With 3G and WiFi the comm status is 1; with 3G alone it is 2.
        controller.onCommEvent(network(false, true, false));
        assertEquals(2, agent.commStatus());
    }
}

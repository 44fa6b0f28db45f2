package org.cybergarage.upnp;

import org.cybergarage.upnp.device.DeviceChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UPnP control point of the CyberGarage UPnP library (org.cybergarage.upnp), which
 * no registry serves. The real one finds devices by SSDP multicast on the local network; this
 * machine may send nothing beyond itself, so this one sends nothing: start() and search() succeed,
 * no device answers, and the device list stays empty (its listeners hear of no device).
 */
public class ControlPoint {

    private final DeviceList deviceList = new DeviceList();
    private final List<DeviceChangeListener> listeners = new ArrayList<DeviceChangeListener>();

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Asks the network for devices. The real one multicasts an SSDP M-SEARCH; nothing may be sent
     * from here, so nothing is sent and no device answers.
     */
    public void search() {
    }

    public DeviceList getDeviceList() {
        return deviceList;
    }

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    public void removeDeviceChangeListener(DeviceChangeListener listener) {
        listeners.remove(listener);
    }
}

package org.cybergarage.upnp;

import java.util.Vector;

/**
 * Stand-in for the CyberGarage UPnP library's DeviceList: the devices a ControlPoint knows.
 */
public class DeviceList extends Vector<Device> {

    public Device getDevice(int n) {
        return get(n);
    }
}

package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Stand-in for the CyberGarage UPnP library's DeviceChangeListener: told when a device appears on
 * the network or leaves it.
 */
public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}

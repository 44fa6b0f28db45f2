package org.cybergarage.upnp;

/**
 * Stand-in for the CyberGarage UPnP library's Device: a device found on the network, with its
 * name, its type (such as urn:schemas-upnp-org:device:MediaRenderer:1) and the actions of its
 * services.
 */
public class Device {

    private final String friendlyName;
    private final String deviceType;

    public Device(String friendlyName, String deviceType) {
        this.friendlyName = friendlyName;
        this.deviceType = deviceType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /** The named action of one of its services. */
    public Action getAction(String name) {
        return new Action(name);
    }
}

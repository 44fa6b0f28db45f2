package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the CyberGarage UPnP library's Action: a control action of a device's service, with
 * its argument values. The real one posts a SOAP request to the device; no device is reachable
 * from here, so posting fails.
 */
public class Action {

    private final String name;
    private final Map<String, String> arguments = new LinkedHashMap<String, String>();

    Action(String name) {
        this.name = name;
    }

    public void setArgumentValue(String argName, String value) {
        arguments.put(argName, value);
    }

    /** Sends the action to its device; true when the device accepted it. */
    public boolean postControlAction() {
        return false;
    }
}

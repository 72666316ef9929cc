// Stand-in for the management host's exception type: the host isn't available here.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
    public PluginCommunicationException(String message) {
        super(message);
    }
}

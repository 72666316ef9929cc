// Stand-in for the management host's exception type: the host isn't available here.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
    public PluginInitializationException(String message) {
        super(message);
    }
}

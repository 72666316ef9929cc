// Stand-in for the management host's exception type: the host isn't available here.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
    public PluginOperationFailedException(String message) {
        super(message);
    }
}

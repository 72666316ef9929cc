// Stand-in for the management host's callback type: the host isn't available here.
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {
    void handleEvent(Object result, Exception error);
}

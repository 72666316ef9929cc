// Stand-in for the management host's logger: the host isn't available here.
package com.intel.dcm.core;

public class PluginLogger {
    public static void trace(String message) {
        System.err.println(message);
    }
}

// Stand-in for the management host's system-info type: the host isn't available here.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String deviceModel;
    public String nodePlatformId;
    public String assetTag;
    public String deviceType;
}

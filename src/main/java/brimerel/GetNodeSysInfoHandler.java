/*
 * Collects four properties of a node (model, platform id, asset tag and device type) from capacity
 * entries of the node's device profile. Each value is built as prefix + parsed command output +
 * suffix. issue walks the property names in order and fills directly any entry that has an empty
 * command or parser. At the first entry that has both, it starts that command asynchronously and
 * returns. onResponse parses that response for the stored phase, then falls through the switch for
 * the remaining properties, running their commands synchronously on the same session. The cap and
 * phase fields carry state from issue into the callback, and the filled NodeSysInfo goes to the
 * caller's handler once.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class GetNodeSysInfoHandler implements SSH2ResponseListener {
    SshCommand session;
    NodeCommEventHandler userHandler;
    BrimeRelImpl node;
    SshDeviceProfile deviceProfile;
    /**
     * One result object per handler; fields set in issue are kept when onResponse fills the rest.
     */
    NodeSysInfo nodeSysInfo = new NodeSysInfo();
    int profileIndex = 0;
    String capName;
    SshDeviceProfile.Capacity cap;
    Phase phase;
    
    enum Phase {
        DEVICE_MODEL,
        PLATFORM_ID,
        ASSET_TAG,
        DEVICE_TYPE
        }
    
    /**
     * Each name must equal a Phase constant for valueOf, and the order must match the fall-through
     * order in onResponse.
     */
    String[] propNames = {"DEVICE_MODEL", "PLATFORM_ID", "ASSET_TAG", "DEVICE_TYPE"};
    
    public void issue(NodeCommEventHandler callerCallback, BrimeRelImpl node, 
            SshCommand session) {
        this.userHandler = callerCallback;
        this.node = node;
        this.session = session;
        this.deviceProfile = node.getDeviceProfile();
        
        if (deviceProfile == null) {
            userHandler.handleEvent(false, new PluginIllegalArgumentException(
                    "Invalid configuration failed"));
            return;
        }
        
        for (String name : propNames) {
            // A property missing from the profile is skipped and left unset.
            cap = deviceProfile.getCapacityContentByName(name);
            
            if (cap == null) {
                continue;
            }
            
            try {
                phase = Phase.valueOf(name);
                
                // Without a command or parser the value is just prefix + suffix. Each continue
                // here goes on to the next name in the for loop, not out of the switch.
                if (cap.getCmd().isEmpty() || cap.getParser().isEmpty()) {
                    switch (phase) {
                        case DEVICE_MODEL:
                            nodeSysInfo.deviceModel = cap.getPrefix() + cap.getSuffix();
                            continue;
                        case PLATFORM_ID:
                            nodeSysInfo.nodePlatformId = cap.getPrefix() + cap.getSuffix();
                            continue;
                        case ASSET_TAG:
                            nodeSysInfo.assetTag = cap.getPrefix() + cap.getSuffix();
                            continue;
                        case DEVICE_TYPE:
                            nodeSysInfo.deviceType = cap.getPrefix() + cap.getSuffix();
                            continue;
                    }
                } else {
                    // The callback takes over from here. phase and cap stay set to this property
                    // so that onResponse knows where to resume, and returning skips the report
                    // below.
                    session.asynExecuteCommand(cap.getCmd(), this, null);
                    return;
                }
            } catch (Exception e) {
                userHandler.handleEvent(false,
                        new PluginOperationFailedException(
                                "execute command failed with returned exception message: "
                                + e.getMessage()));
                return;
            }
        }
        
        // Reached only when no property needed a command, for example when every entry has an
        // empty parser.
        userHandler.handleEvent(nodeSysInfo, null);
    }
    
    /**
     * Returns "" for a null or empty result and the whole result when parserStr is null or
     * empty. Otherwise it returns the first match of parserStr, or "" if nothing matches.
     * Example: parser "\\d+" on "ver 2.10" gives "2".
     */
    private String parseResult(String parserStr, String result) {
        String ret = "";
        
        if (result == null || result.isEmpty()) {
            return ret;
        }
        
        if (parserStr == null || parserStr.isEmpty()) {
            return result;
        }
        
        // The pattern is compiled on every call.
        Pattern p = Pattern.compile(parserStr);
        Matcher m = p.matcher(result);
        
        if (m.find()) {
            ret = m.group();
        }
        
        return ret;
    }
    
    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        // A failed asynchronous command is reported with a null result, and no partial values are
        // sent.
        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }
        
        String result = null;
        
        // Each phase falls through to the following ones, which run their commands synchronously
        switch (phase) {
            case DEVICE_MODEL:
                // Example: parser "\\d+\\.\\d+" on "ver 2.10" gives "2.10"; with prefix "v" and an
                // empty suffix the model is "v2.10".
                result = parseResult(cap.getParser(), response);
                // Nothing parsed leaves prefix + suffix.
                nodeSysInfo.deviceModel = cap.getPrefix() + result + cap.getSuffix();
                
                // cap now refers to the next property, which the following case reads.
                cap = deviceProfile.getCapacityContentByName("PLATFORM_ID");
                
                // This test checks only for null, so an empty command is still sent. Its output is
                // discarded, because the PLATFORM_ID case uses "" when the command or parser is
                // empty.
                if (cap != null && cap.getCmd() != null && cap.getParser() != null) {
                    try {
                        // Later commands run synchronously inside this callback. A failing command
                        // leaves response null, so the parsed value is "".
                        response = session.executeCommand(cap.getCmd());
                    } catch (Exception e) {
                        response = null;
                    }
                } else {
                    response = null;
                }
            case PLATFORM_ID:
                // A null cap means the profile has no such entry, and the field stays unset.
                if (cap != null) {
                    if (!cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                        result = parseResult(cap.getParser(), response);
                    } else {
                        result = "";
                    }
                    
                    nodeSysInfo.nodePlatformId = cap.getPrefix() + result + cap.getSuffix();
                }
                
                // The same step as above, for the asset tag.
                cap = deviceProfile.getCapacityContentByName("ASSET_TAG");
                
                if (cap != null && !cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                    try {
                        response = session.executeCommand(cap.getCmd());
                    } catch (Exception e) {
                        // An empty response also parses to "", the same outcome as a null
                        // response.
                        response = "";
                    }
                } else {
                    // The null is never parsed here, because the next case uses "" when there is
                    // no command.
                    response = null;
                }
            case ASSET_TAG:
                if (cap != null) {
                    if (!cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                        result = parseResult(cap.getParser(), response);
                    } else {
                        result = "";
                    }
                    
                    nodeSysInfo.assetTag = cap.getPrefix() + result + cap.getSuffix();
                }
                
                // The same step as above, for the device type, the last property.
                cap = deviceProfile.getCapacityContentByName("DEVICE_TYPE");
                
                if (cap != null && !cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                    try {
                        response = session.executeCommand(cap.getCmd());
                    } catch (Exception e) {
                        response = null;
                    }
                } else {
                    response = null;
                }
            case DEVICE_TYPE:
                if (cap != null) {
                    if (!cap.getCmd().isEmpty() && !cap.getParser().isEmpty()) {
                        result = parseResult(cap.getParser(), response);
                    } else {
                        result = "";
                    }
                    
                    nodeSysInfo.deviceType = cap.getPrefix() + result + cap.getSuffix();
                }
                
                break;
            default:
                return;
        }
        
        // Sent once, after all four properties have been handled.
        userHandler.handleEvent(nodeSysInfo, null);
    }
}

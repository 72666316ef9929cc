/*
 * Connects to a device over SSH and identifies it by trying each configured device profile in
 * turn. issue loads the profiles for the node's entity type, checks the address and starts an
 * asynchronous connect with this object as the listener. onResponse then runs each profile's
 * terminal commands on the open session and gives the node the first profile whose responses all
 * pass that profile's rules. Results go to the caller's NodeCommEventHandler: true on success,
 * otherwise null or false with an exception. issue must run before the connect callback, because
 * onResponse uses the handler, node and profile list that issue stores.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.HashMap;
import java.util.List;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class ConnectHandler implements SSH2ResponseListener {
    String sshAddress;
    String sshUser;
    String sshPassword;
    
    SshCommand session;
    NodeCommEventHandler userHandler;
    BrimeRelImpl node;
    List<SshDeviceProfile> profileList;
    SshDeviceProfile currentProfile;
    int profileIndex = 0;
    
    String regex;
    
    public ConnectHandler(String sshAddress, String sshUser, String sshPassword, SshCommand session) {
        this.session = session;
        this.sshAddress = sshAddress;
        this.sshUser = sshUser;
        this.sshPassword = sshPassword;
    }
    
    public void issue(NodeCommEventHandler callerCallback, BrimeRelImpl node) {
        this.userHandler = callerCallback;
        this.node = node;
        
        try {
            // A configuration read failure is reported with a null result, and the connect is
            // never started.
            this.profileList = SshConfig.readConfig(node.entityType);
        } catch (PluginOperationFailedException e1) {
            userHandler.handleEvent(null, new PluginOperationFailedException("Invalid configuration, no "
                    + "profile is found."));
            
            return;
        }
        
        // A missing or empty profile list is reported with false rather than null.
        if (profileList == null || profileList.isEmpty()) {
            userHandler.handleEvent(false, new PluginOperationFailedException(
                    "Cannot identify entity."));
            
            return;
        }
        
        if (sshAddress.length() > 0) {
            try {
                // Reapplies the auth flag the session already holds before connecting.
                session.setAuth(session.enableAuth);
                // Completion or failure of the connect arrives in onResponse below.
                session.asynConnect(sshAddress, sshUser, sshPassword, this, null);
            } catch (Exception e) {
                userHandler.handleEvent(null, new PluginCommunicationException(
                        "Cannot connect to device. Expection message: " + e.getMessage()));
            }
        } else {
            userHandler.handleEvent(false, new PluginIllegalArgumentException(
                    "ssh address should not be empty."));
        }
    }
    
    @Override
    public void onResponse(String response, SSH2TransmitCtx ctx) {
        // A failed connect arrives here as ctx.error, and no profile is tried.
        if (ctx.error != null) {
            userHandler.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
            return;
        }
        
        // Caches responses by command text across all profiles of this connection, so a command
        // shared by several profiles is sent only once. Example: profiles A and B both begin with
        // the same command; B checks A's cached response against its own rule. Only responses that
        // passed a rule are cached.
        HashMap<String, String> cachedResponses = new HashMap<String, String>();
        
        for (int profileIndex = 0; profileIndex < profileList.size(); profileIndex++) {
            String resp;
            currentProfile = profileList.get(profileIndex);
            
            // A profile without a prompt keeps whatever prompt the previous profile set.
            if (currentProfile.getPrompt() != null) {
                session.setPrompt(currentProfile.getPrompt());
            }
            
            String cmd = currentProfile.getFirstTermCmd();
            boolean valid = true;
            
            // The profile hands out its commands one at a time until it returns null.
            for (; cmd != null; cmd = currentProfile.getNextTermCmd()) {
                try {
                    if (cachedResponses.containsKey(cmd)) {
                        resp = cachedResponses.get(cmd);
                    } else {
                        resp = session.executeCommand(cmd);
                    }
                } catch (Exception e) {
                    // A command that throws rejects this profile and moves on to the next one.
                    valid = false;
                    break;
                }
                
                // A null or empty response is accepted without checking the rule.
                if (resp == null || resp.isEmpty() || currentProfile.validateByRule(cmd, resp)) {
                    cachedResponses.put(cmd, resp);
                } else {
                    valid = false;
                    break;
                }
            }
            
            // A profile with no terminal commands passes at once.
            if (valid) {
                // On a match the session stays connected for later requests on this node.
                node.setDeviceProfile(currentProfile);
                userHandler.handleEvent(true, null);
                
                return;
            }
        }
        
        try {
            // The session is dropped only when no profile matched. The listener ignores the
            // result, and the finally block reports the failure even when the disconnect throws.
            session.DisConnect(new SSH2ResponseListener() {
                @Override
                public void onResponse(String response, SSH2TransmitCtx ctx) {
                    
                }
            }, null);
        } catch (Exception e) {
            
        } finally {
            userHandler.handleEvent(null, new PluginOperationFailedException(
                    "Cannot identify entity."));
        }
    }
}

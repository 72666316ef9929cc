/*
 * Holds one node's address, credentials, entity type and SSH session, and turns the host's
 * connect, system-info and disconnect requests into jobs on that session. Connect and system info
 * go to a new handler object per call, which gets the session. Disconnect runs here through the
 * session's asynchronous disconnect. The device profile is state shared between jobs: it starts
 * null and is read and replaced through the getter and setter.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/**
 * One node as the host creates and calls it. Its jobs share the node's one SSH session, and each
 * reports through the caller's handler.
 */
public class BrimeRelImpl {
    String address;
    String user;
    String password;
    String entityType;
    /**
     * Made once per node, so all three jobs use this same SshCommand; the constructor sets only
     * its port.
     */
    SshCommand session = new SshCommand();
    SshDeviceProfile deviceProfile;
    
    public BrimeRelImpl(String address, int port, String user, String password, String entityType) {
        this.address = address;
        this.user = user;
        this.password = password;
        this.entityType = entityType;
        session.setPort(port);
    }
    
    public SshDeviceProfile getDeviceProfile() {
        return deviceProfile;
    }
    
    public void setDeviceProfile(SshDeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }
    
    public void connect(NodeCommEventHandler callerCallback) {
        // The handler also receives this node, so it can reach entityType and setDeviceProfile.
        new ConnectHandler(address, user, password, session).issue(callerCallback, this);
    }
    
    public void getNodeSysInfo(NodeCommEventHandler callerCallback) {
        new GetNodeSysInfoHandler().issue(callerCallback, this, session);
    }
    
    public void disconnect(final NodeCommEventHandler callerCallback) {
        try {
            // An error in ctx gives (null, PluginCommunicationException with its message);
            // otherwise the result is (true, null).
            session.asynDisconnect(new SSH2ResponseListener() {
                @Override
                public void onResponse(String response, SSH2TransmitCtx ctx) {
                    if (ctx.error != null) {
                        callerCallback.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                    } else {
                        callerCallback.handleEvent(true, null);
                    }
                }
            }, null);
        } catch (Exception e) {
            // A failure to start the disconnect is reported in the same form as one delivered in
            // ctx.
            callerCallback.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        }
    }
}

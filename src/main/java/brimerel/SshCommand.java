/*
 * Wraps one SSH2Impl session from ssh2lib together with the connection settings, so that commands
 * can be sent and the session rebuilt after a failed send. Connect and asynConnect store the
 * address, user and password, which executeCommand and the asynchronous retry listener reuse to
 * reconnect. The timeout is held in seconds and converted to milliseconds only at connect time, so
 * setTimeout must come before connecting to take effect. executeCommand and asynExecuteCommand
 * each retry once after reconnecting. The synchronized methods and the retry block lock this
 * object, so commands sent through it do not interleave on the single shell channel.
 */
package brimerel;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class SshCommand {    
    /**
     * In seconds.
     */
    protected static final int defaultTimeout = 5;
    protected static final int defaultPort = 22;
    protected String address = "";
    protected String user = "";
    protected String password = "";
    protected int port = defaultPort;
    /**
     * Passed to ssh2.setInstance and to asynConnect. ConnectHandler reads it back and passes it to
     * setAuth.
     */
    protected boolean enableAuth = false;
    
    SSH2Instance ssh2 = new SSH2Instance();

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    protected int timeout = defaultTimeout;   
    
    /**
     * Created once per SshCommand. Field initializers run in textual order, so ssh2 already exists
     * here.
     */
    private SSH2Impl session = ssh2.createImplement();
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public int getTimeout() {
        return timeout;
    }   
    
    
    public void setAuth(boolean enableAuth) throws PluginInitializationException {
        this.enableAuth = enableAuth;
        ssh2.setInstance(session, enableAuth);        
    }
    
    public void setPrompt(String prompt) {
        session.setPrompt(prompt);
    }
    
    public synchronized void asynConnect(String address, String user, String password, 
            SSH2ResponseListener listener, Object context) throws IOException {
        this.address = address;
        this.user = user;
        this.password = password;
        
        // Example: the default 5 seconds becomes 5000 ms.
        session.setTimeout(timeout * 1000);
        session.setUseOneShellChannel(true);
        session.asynConnect(address, port, user, password, enableAuth, listener, context);
    }
    
    public void Connect(String address, String user, String password) throws IOException {
        this.address = address;
        this.user = user;
        this.password = password;
        
        session.setTimeout(timeout * 1000);
        session.setUseOneShellChannel(true);
        // The synchronous connect is given no auth flag, unlike asynConnect.
        session.connect(address, port, user, password);
    }
    
    /**
     * Does the same as asynDisconnect but without taking this object's lock.
     */
    public void DisConnect(SSH2ResponseListener listener, Object context) throws Exception {
        session.asynDisconnect(listener, context);
    }
    
    public synchronized void asynDisconnect(SSH2ResponseListener listener, Object context) throws Exception {
        session.asynDisconnect(listener, context);
    }
    
    public synchronized String executeCommand(String cmd) throws Exception {
        String resp;

        try {
            resp = session.exec(cmd, 1);
            PluginLogger.trace("Send command: " + cmd + ". Get response: " + resp);
        } catch (Exception e) {
            // The retry disconnects, reconnects with the stored credentials and sends the command
            // again. A second failure propagates to the caller, and the retried response is not
            // traced.
            session.disconnect();
            session.connect(address, port, user, password);
            resp = session.exec(cmd, 1);
        }
        
        return resp;
    }
    
    public synchronized void asynExecuteCommand(String cmd, SSH2ResponseListener listener, Object context) throws Exception {
        // Wraps the caller's listener so that every response is traced and an asynchronous failure
        // gets one synchronous retry.
        class SSHExecuteCmdListener implements SSH2ResponseListener {
            SSH2ResponseListener userHandler;
            String userCmd;
            
            public SSHExecuteCmdListener(SSH2ResponseListener userHandler, String userCmd){
                this.userHandler = userHandler;
                this.userCmd = userCmd;
            }
            
            @Override
            public void onResponse(String response, SSH2TransmitCtx ctx) {
                if (ctx.error != null) {
                    try {
                        String ret;
                        
                        // The lock of executeCommand, so their commands do not interleave.
                        synchronized (SshCommand.this) {
                            try {
                            session.disconnect();
                            } finally {
                                session.connect(address, port, user, password);
                            }
                            
                            ret = session.exec(userCmd, 1);
                        }
                        PluginLogger.trace("Send command: " + userCmd + ". Get response: " + ret);
                        
                        // Clears the error so the caller sees the retried response as a success on
                        // the original context.
                        ctx.error = null;
                        userHandler.onResponse(ret, ctx);
                        return;
                    }
                    catch( Exception e){
                        // A failed retry is reported on a fresh context that keeps the caller's
                        // userObj and wraps the message in a PluginOperationFailedException.
                        SSH2TransmitCtx retCtx = new SSH2TransmitCtx();
                        retCtx.error = new PluginOperationFailedException(e.getMessage());
                        retCtx.userObj = ctx.userObj;
                        PluginLogger.trace("Send command: " + userCmd + ". Get response failed with exception: " + e.getMessage());
                        
                        userHandler.onResponse(null, retCtx);
                        return;
                    }
                }
                
                PluginLogger.trace("Send command: " + userCmd + ". Get response: " + response);
                userHandler.onResponse(response, ctx);
            }
        }
        
        // The command is kept in the listener so that a failure can resend it.
        session.asynExec(cmd, new SSHExecuteCmdListener(listener, cmd), context, 1);
    }
}

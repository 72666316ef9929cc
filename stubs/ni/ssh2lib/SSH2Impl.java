// Stand-in for the SSH library's session: no registry serves that library, so Apache MINA SSHD's
// client does the SSH work.
package ni.ssh2lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

public class SSH2Impl {
    boolean enableAuth;
    int timeout = 5000;
    String prompt;
    SshClient client;
    ChannelShell shell;
    InputStream fromDevice;
    OutputStream toDevice;

    public void setTimeout(int milliseconds) {
        timeout = milliseconds;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setUseOneShellChannel(boolean useOneShellChannel) {
        // connect always opens one shell channel.
    }

    public synchronized void connect(String address, int port, String user, String password)
            throws IOException {
        disconnect();
        client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try {
            ClientSession session = client.connect(user, address, port).verify(timeout).getSession();
            session.addPasswordIdentity(password);
            session.auth().verify(timeout);
            shell = session.createShellChannel();
            shell.open().verify(timeout);
            fromDevice = shell.getInvertedOut();
            toDevice = shell.getInvertedIn();
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    public synchronized void disconnect() throws IOException {
        if (client != null) {
            client.stop();
        }
        client = null;
        shell = null;
    }

    /**
     * Sends cmd and returns the text between its echo and the n-th prompt after it, trimmed.
     */
    public synchronized String exec(String cmd, int n) throws IOException {
        if (shell == null) {
            throw new IOException("Not connected.");
        }
        toDevice.write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
        toDevice.flush();
        StringBuilder text = new StringBuilder();
        long end = System.currentTimeMillis() + timeout;
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < end) {
            int echo = text.indexOf(cmd);
            int from = echo < 0 ? -1 : echo + cmd.length();
            int last = from;
            for (int i = 0; i < n && last >= 0; i++) {
                last = text.indexOf(prompt, i == 0 ? from : last + prompt.length());
            }
            if (last >= 0) {
                return text.substring(from, last).trim();
            }
            if (shell.isClosing()) {
                throw new IOException("The device closed the session.");
            }
            int count = fromDevice.available();
            if (count > 0) {
                count = fromDevice.read(buf, 0, Math.min(count, buf.length));
                text.append(new String(buf, 0, count, StandardCharsets.UTF_8));
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        throw new IOException("Timed out waiting for the reply to " + cmd);
    }

    public void asynConnect(final String address, final int port, final String user,
            final String password, boolean enableAuth, SSH2ResponseListener listener, Object context) {
        this.enableAuth = enableAuth;
        runAsync(new Callable<String>() {
            public String call() throws Exception {
                connect(address, port, user, password);
                return null;
            }
        }, listener, context);
    }

    public void asynExec(final String cmd, SSH2ResponseListener listener, Object context, final int n) {
        runAsync(new Callable<String>() {
            public String call() throws Exception {
                return exec(cmd, n);
            }
        }, listener, context);
    }

    public void asynDisconnect(SSH2ResponseListener listener, Object context) {
        runAsync(new Callable<String>() {
            public String call() throws Exception {
                disconnect();
                return null;
            }
        }, listener, context);
    }

    private void runAsync(final Callable<String> work, final SSH2ResponseListener listener,
            final Object context) {
        new Thread(new Runnable() {
            public void run() {
                SSH2TransmitCtx ctx = new SSH2TransmitCtx();
                ctx.userObj = context;
                String reply = null;
                try {
                    reply = work.call();
                } catch (Exception e) {
                    ctx.error = e;
                }
                listener.onResponse(reply, ctx);
            }
        }).start();
    }
}

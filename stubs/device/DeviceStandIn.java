// Stand-in for a managed device: an SSH server on loopback whose shell answers commands from a
// table of answers.
package device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ShellFactory;

public class DeviceStandIn {
    /**
     * Starts the device on 127.0.0.1; port 0 takes any free port (SshServer.getPort tells it).
     */
    public static SshServer start(int port, final String user, final String password,
            final String prompt, final Properties answers) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator(new PasswordAuthenticator() {
            public boolean authenticate(String name, String secret, ServerSession session) {
                return user.equals(name) && password.equals(secret);
            }
        });
        server.setShellFactory(new ShellFactory() {
            public Command createShell(ChannelSession channel) {
                return new AbstractCommandSupport("shell", null) {
                    public void run() {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(
                                    getInputStream(), StandardCharsets.UTF_8));
                            OutputStream out = getOutputStream();
                            // The first pass, with no line yet, only shows the prompt.
                            for (String line = ""; line != null; line = in.readLine()) {
                                String cmd = line.trim();
                                String text = cmd.isEmpty() ? prompt : line + "\r\n"
                                        + answers.getProperty(cmd, "unknown command: " + cmd) + "\r\n" + prompt;
                                out.write(text.getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            }
                            onExit(0);
                        } catch (IOException e) {
                            onExit(1, e.getMessage());
                        }
                    }
                };
            }
        });
        server.start();
        return server;
    }

    /**
     * Arguments: port user password prompt answersFile (a properties file: command = reply).
     */
    public static void main(String[] args) throws Exception {
        Properties answers = new Properties();
        InputStream file = new FileInputStream(args[4]);
        answers.load(file);
        file.close();
        SshServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], answers);
        System.out.println("Device listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}

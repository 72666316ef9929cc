/*
 * Exercises BrimeRelImpl and SshCommand end to end against a DeviceStandIn SSH server. A new
 * server is started on a free loopback port before each test and stopped after it. The device
 * answers from the answers table, and the tests change that table mid-run to alter later replies.
 * Event turns the asynchronous handler callback into a blocking wait with a time limit. The
 * connect and awaitNoSession helpers build on Event and on the server's list of active sessions.
 */
package brimerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import device.DeviceStandIn;

public class BrimeRelImplTest {
    /**
     * Passed to the device by reference, so setProperty or clear here changes what the running
     * server replies.
     */
    Properties answers = new Properties();
    SshServer device;
    
    static class Event implements NodeCommEventHandler {
        /**
         * Counts down once. A later event overwrites result and error but cannot be awaited, so
         * each job gets a fresh Event.
         */
        CountDownLatch done = new CountDownLatch(1);
        Object result;
        Exception error;
        
        public void handleEvent(Object result, Exception error) {
            this.result = result;
            this.error = error;
            done.countDown();
        }
        
        Event await() throws InterruptedException {
            // Fails the test instead of hanging when no event arrives within 30 seconds.
            assertTrue(done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }
    
    @Before
    public void startDevice() throws Exception {
        // Fails the first profile's rule (BrimeOS) and passes the second's.
        answers.setProperty("show version", "RelOS 3.1\nModel RX-200");
        answers.setProperty("show inventory", "Platform: X9\nAsset: A-42");
        // Port 0 lets the server choose a free port, which node() reads back with getPort.
        device = DeviceStandIn.start(0, "admin", "secret", "switch# ", answers);
    }
    
    @After
    public void stopDevice() throws Exception {
        device.stop();
    }
    
    BrimeRelImpl node(String address, String password, String entityType) {
        // The user is always admin; the failure cases each vary only address, password or
        // entityType.
        return new BrimeRelImpl(address, device.getPort(), "admin", password, entityType);
    }
    
    Event connect(BrimeRelImpl node) throws InterruptedException {
        Event event = new Event();
        node.connect(event);
        return event.await();
    }
    
    void awaitNoSession() throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about 5 seconds, so a session that is still
        // closing does not fail the final assertion.
        for (int i = 0; i < 100 && !device.getActiveSessions().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, device.getActiveSessions().size());
    }
    
    @Test
    public void connectIdentifiesWithFirstPassingProfile() throws Exception {
        BrimeRelImpl node = node("127.0.0.1", "secret", "switch");
        Event event = connect(node);
        assertEquals(true, event.result);
        assertNull(event.error);
        // Shows which profile was kept: the DEVICE_TYPE prefix Rel is expected from the profile
        // whose rule passes.
        assertEquals("Rel", node.getDeviceProfile().getCapacityContentByName("DEVICE_TYPE").getPrefix());
    }
    
    @Test
    public void connectFailures() throws Exception {
        // An empty address is expected to give result false with an illegal-argument error.
        Event event = connect(node("", "secret", "switch"));
        assertEquals(false, event.result);
        assertTrue(event.error instanceof PluginIllegalArgumentException);
        
        // An entity type with no configured profiles is expected to give result false.
        assertEquals(false, connect(node("127.0.0.1", "secret", "router")).result);
        
        event = connect(node("127.0.0.1", "wrong", "switch"));
        // A rejected password is expected to give a null result with a communication error.
        assertNull(event.result);
        assertTrue(event.error instanceof PluginCommunicationException);
        
        // With no answers, every command gets an unknown-command reply. Connect must then fail,
        // set no profile and leave no open session.
        answers.clear();
        BrimeRelImpl node = node("127.0.0.1", "secret", "switch");
        event = connect(node);
        assertNull(event.result);
        assertTrue(event.error instanceof PluginOperationFailedException);
        assertNull(node.getDeviceProfile());
        awaitNoSession();
    }
    
    @Test
    public void getNodeSysInfo() throws Exception {
        BrimeRelImpl node = node("127.0.0.1", "secret", "switch");
        Event event = new Event();
        node.getNodeSysInfo(event);
        // Before connect, no profile is set, and the job is expected to report false with an
        // illegal-argument error.
        assertEquals(false, event.await().result);
        assertTrue(event.error instanceof PluginIllegalArgumentException);
        
        connect(node);
        event = new Event();
        node.getNodeSysInfo(event);
        NodeSysInfo info = (NodeSysInfo) event.await().result;
        // RX-200 and A-42 appear verbatim in the answers, while rel-X9 and Rel switch expect
        // configured text added around the parsed values.
        assertEquals("RX-200", info.deviceModel);
        assertEquals("rel-X9", info.nodePlatformId);
        assertEquals("A-42", info.assetTag);
        assertEquals("Rel switch", info.deviceType);
        
        // A command retried after the device closed the session; nothing parsed leaves
        // prefix + suffix.
        answers.setProperty("show version", "RelOS 3.1");
        // Closing the session on the server side makes the next job start on a dead session.
        device.getActiveSessions().get(0).close(true);
        awaitNoSession();
        event = new Event();
        node.getNodeSysInfo(event);
        info = (NodeSysInfo) event.await().result;
        // The new show version answer has no Model line, so only the capacity's prefix and suffix
        // remain; an empty string means both are empty.
        assertEquals("", info.deviceModel);
        assertEquals("A-42", info.assetTag);
    }
    
    @Test
    public void disconnect() throws Exception {
        BrimeRelImpl node = node("127.0.0.1", "secret", "switch");
        connect(node);
        Event event = new Event();
        node.disconnect(event);
        // Success is result true with no error, and the server must then see no open session.
        assertEquals(true, event.await().result);
        assertNull(event.error);
        awaitNoSession();
    }
    
    @Test
    public void sshCommandUsesPortAndRetriesAfterDeviceClosedSession() throws Exception {
        SshCommand command = new SshCommand();
        command.setPort(device.getPort());
        command.setPrompt("switch# ");
        try {
            // A wrong password must surface as an IOException from Connect; fail() catches the
            // case where Connect returns normally.
            command.Connect("127.0.0.1", "admin", "wrong");
            fail();
        } catch (IOException e) {
        }
        command.Connect("127.0.0.1", "admin", "secret");
        // Shows that the port set above was used: the one session is on this test's server.
        assertEquals(1, device.getActiveSessions().size());
        
        device.getActiveSessions().get(0).close(true);
        awaitNoSession();
        // The reply is expected without the echoed command or the prompt, although the server
        // closed the session before the call.
        assertEquals("Platform: X9\nAsset: A-42", command.executeCommand("show inventory"));
    }
}

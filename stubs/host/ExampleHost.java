// Stand-in for the management host: loads one node of the plug-in and runs its jobs in turn.
package host;

import brimerel.BrimeRelImpl;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ExampleHost {
    static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    
    static Object next(String job) throws InterruptedException {
        Object[] event = events.take();
        System.out.println(job + ": result " + event[0] + ", error " + event[1]);
        return event[0];
    }
    
    /**
     * Arguments: address port user password entityType.
     */
    public static void main(String[] args) throws Exception {
        NodeCommEventHandler handler = new NodeCommEventHandler() {
            public void handleEvent(Object result, Exception error) {
                events.add(new Object[] {result, error});
            }
        };
        BrimeRelImpl node = new BrimeRelImpl(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
        node.connect(handler);
        
        if (Boolean.TRUE.equals(next("connect"))) {
            node.getNodeSysInfo(handler);
            Object result = next("get system info");
            
            if (result instanceof NodeSysInfo) {
                NodeSysInfo info = (NodeSysInfo) result;
                System.out.println("device model: " + info.deviceModel);
                System.out.println("platform id: " + info.nodePlatformId);
                System.out.println("asset tag: " + info.assetTag);
                System.out.println("device type: " + info.deviceType);
            }
        }
        
        node.disconnect(handler);
        next("disconnect");
        System.exit(0);
    }
}

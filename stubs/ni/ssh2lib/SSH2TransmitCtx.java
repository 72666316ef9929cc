// Stand-in for the SSH library's call context: no registry serves that library.
package ni.ssh2lib;

public class SSH2TransmitCtx {
    public Exception error;
    public Object userObj;
}

// Stand-in for the SSH library's listener type: no registry serves that library.
package ni.ssh2lib;

public interface SSH2ResponseListener {
    void onResponse(String response, SSH2TransmitCtx ctx);
}

// Stand-in for the SSH library's session factory: no registry serves that library.
package ni.ssh2lib;

public class SSH2Instance {
    public SSH2Impl createImplement() {
        return new SSH2Impl();
    }

    public void setInstance(SSH2Impl impl, boolean enableAuth) {
        impl.enableAuth = enableAuth;
    }
}

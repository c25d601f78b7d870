// Stand-in for the host platform's schedule save plug-in: the address of the host this process runs on.
package kd.bos.schedule.formplugin;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SavePlugin {

    /** The local host's address; the loopback address when it cannot be resolved. */
    public static String getHostIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}

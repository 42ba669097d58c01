/*
 * Prints whether FOSDCCheck lets the product start, then hands the dependency services to
 * SDPStartupUtil. A shutdown hook is registered first so that it calls shutdownDependentServers
 * when the JVM exits, and startDependentServers then begins the start-up.
 */
import com.adventnet.me.servicedesk.start.FOSDCCheck;
import com.adventnet.me.servicedesk.start.SDPStartupUtil;

import java.util.logging.Logger;

/**
 * Does with the start-up helpers what the server's launcher does. Run it from the install home's
 * bin folder (run.sh does).
 */
public class Launcher {
    private static Logger logger = Logger.getLogger("Launcher");

    public static void main(String[] args) {
        System.out.println("FOS check: the attached product may start: " + FOSDCCheck.getInstance().fosDCCheck(logger));
        SDPStartupUtil sdpStartupUtil = new SDPStartupUtil();
        // Registered before starting, so an exit during start-up still reaches every service's
        // shutDown, which the tests show runs even for services that never started.
        Runtime.getRuntime().addShutdownHook(new Thread(sdpStartupUtil::shutdownDependentServers));
        sdpStartupUtil.startDependentServers();
        System.out.println("Waiting for the server's status URL before starting the dependency services");
    }
}

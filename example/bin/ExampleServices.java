/*
 * Two RunProcessInterface services that only print a line when they are started and when they are
 * shut down, so a run of the launcher shows on the console which services were loaded and in what
 * order.
 */
import com.adventnet.me.servicedesk.start.RunProcessInterface;

/** Two example dependency services, standing for the installation's own. */
public class ExampleServices {
    public static class Search implements RunProcessInterface {
        public void start() { System.out.println("SearchService started"); }
        public void shutDown() { System.out.println("SearchService shut down"); }
    }

    public static class Mail implements RunProcessInterface {
        public void start() { System.out.println("MailService started"); }
        public void shutDown() { System.out.println("MailService shut down"); }
    }
}

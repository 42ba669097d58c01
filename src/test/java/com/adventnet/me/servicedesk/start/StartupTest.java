/*
 * Tests the start-up helpers inside a temporary install home. setUp points user.dir at the home's
 * bin folder, because the helpers take the home as that folder's parent. It also writes a services
 * file listing b (Second), an unloadable class and a (First). Each test then writes the conf files
 * a helper reads, builds SDPStartupUtil or calls FOSDCCheck, and checks the outcome. Status
 * servers come either from a socket thread in this JVM or from StatusServer run as a second JVM.
 * First and Second record their calls in one shared list.
 */
package com.adventnet.me.servicedesk.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.manageengine.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job as the launcher calls it, in a temporary install home whose bin folder is user.dir. */
public class StartupTest {
    /**
     * Read when the class loads, before any setUp moves user.dir, so tearDown can restore it and
     * the https test can run StatusServer from the project folder.
     */
    private static final String PROJECT_DIR = System.getProperty("user.dir");
    /**
     * Static because the util, not the test, creates First and Second from their class names;
     * synchronized because the start test reads it while services may still be adding to it.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static class First implements RunProcessInterface {
        public void start() { events.add("First start"); }
        public void shutDown() { events.add("First shutDown"); }
    }

    public static class Second implements RunProcessInterface {
        public void start() { events.add("Second start"); }
        public void shutDown() { events.add("Second shutDown"); }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File home;
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        home = tmp.getRoot();
        new File(home, "bin").mkdir();
        // For example, a bin folder at /tmp/junit1/bin makes SDDataManager.getRootDir give
        // /tmp/junit1/bin/../, which is the temporary root where write puts the conf files.
        System.setProperty("user.dir", new File(home, "bin").getPath());
        events.clear();
        // Written in the order b, unloadable, a: the start and shutdown tests expect Second before
        // First, so file order is kept and the bad class does not stop the others.
        write("conf/dependency-services.xml", "<dependency-services>" + service("b", Second.class.getName())
                + service("missing", "no.such.Service") + service("a", First.class.getName()) + "</dependency-services>");
    }

    @After
    public void tearDown() throws IOException {
        // System properties are JVM-wide, so without this, later tests would keep the temporary
        // folder as their working directory.
        System.setProperty("user.dir", PROJECT_DIR);
        if (server != null) {
            server.close();
        }
    }

    private void write(String path, String content) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private static String service(String name, String className) {
        return "<dependency-service>\n<service-name>" + name + "</service-name>\n<impl-class-name>" + className
                + "</impl-class-name>\n</dependency-service>\n";
    }

    private static String bindings(String name, int port) {
        // The same shape SDInstallUtil.getWebServerPort walks: a service-config found by name,
        // then the port of its first binding.
        return "<server><service-config name=\"" + name + "\"><binding port=\"" + port + "\"/></service-config></server>";
    }

    /** Writes the conf files that the constructor reads and creates the util as the launcher does. */
    private SDPStartupUtil startupUtil(String scheme, int port) throws IOException {
        write("conf/TrayIconInfo.xml", "<TrayIconInfo><SystemInfo RequestScheme=\"" + scheme + "\" ipToBind=\"localhost\"/></TrayIconInfo>");
        write("conf/server.xml", bindings("jboss.web:service=WebServer", port));
        return new SDPStartupUtil();
    }

    /** An http server on localhost that answers every request with this body, written in one go. */
    private int serve(final String body) throws IOException {
        // Port 0 lets the OS pick a free port; the socket binds to localhost, the address
        // TrayIconInfo.xml gives as ipToBind.
        server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads up to the blank line that ends the request headers; if the client
                    // closes first, readLine gives null and the resulting exception ends the
                    // thread.
                    while (!in.readLine().isEmpty()) { }
                    // Content-Length counts chars, which equals bytes for these ASCII bodies; the
                    // headers and body go out in one write.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
                } catch (Exception e) {
                    // This is also the normal exit: closing server, in tearDown or mid-test, makes
                    // accept throw.
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    private static int freePort() throws IOException {
        // The socket closes on return, so the port is free and any connection to it is refused,
        // the case of a server that is not running.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void startDependentServersStartsEachServiceInOrderOnceTheServerAnswers() throws Exception {
        startupUtil("http", serve("ServiceDeskServerRunning")).startDependentServers();
        // Polls up to 100 times at 100 ms each, 10 s in all, for both start events, since they may
        // arrive after startDependentServers returns.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            Thread.sleep(100);
        }
        // The unloadable no.such.Service entry is skipped and leaves no event.
        assertEquals(Arrays.asList("Second start", "First start"), events);
    }

    @Test
    public void shutdownDependentServersReachesEachService() throws Exception {
        // Nothing listens on the port; shutdown still calls each service in file order.
        startupUtil("http", freePort()).shutdownDependentServers();
        assertEquals(Arrays.asList("Second shutDown", "First shutDown"), events);
    }

    @Test
    public void serverRunsOverHttpOnlyWhenTheStatusBodyIsExact() throws Exception {
        assertTrue(startupUtil("http", serve("ServiceDeskServerRunning")).isServerAlreadyRunning());
        // Closes the first socket before serve replaces the field, since tearDown closes only the
        // last one.
        server.close();
        // A 200 answer with any other body does not count as running, and neither does a refused
        // connection.
        assertFalse(startupUtil("http", serve("ServiceDeskServerStopped")).isServerAlreadyRunning());
        assertFalse(startupUtil("http", freePort()).isServerAlreadyRunning());
    }

    @Test
    public void serverRunsOverHttpsWhenTheHandshakeFailsButNotWhenRefused() throws Exception {
        int port = freePort();
        // Runs StatusServer.java as a single-file source program in a second JVM, with stdout and
        // stderr merged so its ready line can be read.
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StatusServer.java", "" + port, "https")
                .directory(new File(PROJECT_DIR)).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
            // Blocks until the ready line, skipping keytool's output; if the process dies first,
            // readLine gives null and the test fails.
            for (String line = out.readLine(); !line.startsWith("StatusServer listening"); line = out.readLine()) { }
            // StatusServer's certificate is self-signed at its start, so the default trust store
            // cannot verify it and the handshake fails; per the test's name, that still counts as
            // running.
            assertTrue(startupUtil("https", port).isServerAlreadyRunning());
        } finally {
            stub.destroy();
            // Waits for the process to exit so the port is closed and the next check is refused.
            stub.waitFor();
        }
        assertFalse(startupUtil("https", port).isServerAlreadyRunning());
    }

    @Test
    public void getWebServerPortReadsTheWebServerBinding() throws Exception {
        SDPStartupUtil util = startupUtil("http", 8443);
        assertEquals(8443, util.getWebServerPort(new File(home, "conf/server.xml").getPath()));
        write("conf/other.xml", bindings("jboss:service=Naming", 1099));
        // A file whose only service has another name gives -1.
        assertEquals(-1, util.getWebServerPort(new File(home, "conf/other.xml").getPath()));
    }

    @Test
    public void getPortReadsTheParsedServiceUnlessOldServerConfigHasOne() throws Exception {
        SDPStartupUtil util = startupUtil("http", 8080);
        assertEquals(-1, util.getPort("jboss.web:service=WebServer"));
        util.parseXml(new File(home, "conf/server.xml").getPath());
        // The upper-case lookup still finds the parsed service, because names match
        // case-insensitively.
        assertEquals(8080, util.getPort("JBOSS.WEB:service=WebServer"));
        // Here bin/ is the user.dir folder; with WebServer=true, its WebPort of 9090 wins over the
        // parsed 8080.
        write("bin/old_server_config.properties", "WebServer=true\nWebPort=9090\n");
        assertEquals(9090, util.getPort("jboss.web:service=WebServer"));
    }

    @Test
    public void parseXmlRefusesAnExternalEntity() throws Exception {
        write("ports.dtd", "<!ENTITY port \"7070\">");
        write("conf/xxe.xml", "<!DOCTYPE server [<!ENTITY % ports SYSTEM \"../ports.dtd\"> %ports;]>"
                + "<server><service-config name=\"web\"><binding port=\"&port;\"/></service-config></server>");
        SDPStartupUtil util = startupUtil("http", 8080);
        util.parseXml(new File(home, "conf/xxe.xml").getPath());
        // The port could be 7070 only if the external parameter entity in ports.dtd were read; -1
        // shows getPort found no usable port.
        assertEquals(-1, util.getPort("web"));
    }

    @Test
    public void loadXMLdatasMapsEachServiceOnceByName() throws Exception {
        // Name a appears twice; the expected map keeps the first a, with A1, and b, in file order.
        write("conf/services.xml", "<dependency-services>" + service("a", "A1") + service("b", "B") + service("a", "A2") + "</dependency-services>");
        LinkedHashMap map = new LinkedHashMap();
        SDPStartupUtil util = startupUtil("http", 8080);
        util.loadXMLdatas(new File(home, "conf/services.xml").getPath(), map);
        Map<String, String> a = new LinkedHashMap<>();
        a.put("service-name", "a");
        a.put("impl-class-name", "A1");
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(map.keySet()));
        assertEquals(a, map.get("a"));
        map.clear();
        // A missing file leaves the map empty rather than throwing.
        util.loadXMLdatas(new File(home, "conf/none.xml").getPath(), map);
        assertTrue(map.isEmpty());
    }

    private void fos(boolean ha) throws IOException {
        write("conf/Persistence/module-startstop-processors.xml", "<ModuleStartStopProcessors><ModuleStartStopProcessor PROCESSOR_NAME=\""
                + (ha ? "HA" : "Search") + "\"/></ModuleStartStopProcessors>");
    }

    private void persistence(String product, boolean startDBServer) throws IOException {
        write(product + "/conf/persistence/persistence-configurations.xml",
                "<persistence><configuration name=\"StartDBServer\" value=\"" + startDBServer + "\"/>"
                        + "<configuration name=\"DBName\" value=\"postgres\"/></persistence>");
    }

    @Test
    public void fosStartMayNotStartAProductThatStartsItsOwnDatabase() throws Exception {
        Logger logger = Logger.getLogger("test");
        persistence("DesktopCentral_Server", true);
        fos(false);
        // A DesktopCentral_Server that starts its own database may start without an HA processor,
        // but not with one.
        assertTrue(FOSDCCheck.getInstance().fosDCCheck(logger));
        fos(true);
        assertFalse(FOSDCCheck.getInstance().fosDCCheck(logger));
    }

    @Test
    public void fosCheckAsksUemWhenDcIsMissingOrDoesNotStartItsDatabase() throws Exception {
        Logger logger = Logger.getLogger("test");
        fos(true);
        // With the HA processor but no product config, the product may start.
        assertTrue(FOSDCCheck.getInstance().fosDCCheck(logger));
        persistence("UEMS_CentralServer", true);
        assertFalse(FOSDCCheck.getInstance().fosDCCheck(logger));
        persistence("DesktopCentral_Server", false);
        // A DesktopCentral_Server that does not start its own database leaves UEMS_CentralServer's
        // refusal in force.
        assertFalse(FOSDCCheck.getInstance().fosDCCheck(logger));
    }

    @Test
    public void pkixPathUtilFindsAWrappedHandshakeFailureOnly() {
        PKIXPathUtil util = PKIXPathUtil.getInstance();
        // The handshake failure is two causes deep.
        assertTrue(util.detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false,
                new IOException(new RuntimeException(new SSLHandshakeException("bad certificate")))));
        // A plain refusal has no handshake failure in its chain.
        assertFalse(util.detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, new IOException("Connection refused")));
    }
}

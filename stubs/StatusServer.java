/*
 * A stand-in for the help-desk server's web front, which this library does not hold: it answers
 * the status URL that SDPStartupUtil.isServerAlreadyRunning polls, and nothing else.
 *
 *   java stubs/StatusServer.java PORT          http on localhost:PORT
 *   java stubs/StatusServer.java PORT https    https, with a self-signed certificate for localhost
 *                                              made at start with the JDK's keytool
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StatusServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean https = args.length > 1 && args[1].equals("https");
        InetAddress localhost = InetAddress.getByName("localhost");
        ServerSocket server = https
                ? selfSignedContext().getServerSocketFactory().createServerSocket(port, 50, localhost)
                : new ServerSocket(port, 50, localhost);
        System.out.println("StatusServer listening on " + (https ? "https" : "http") + "://localhost:" + port);
        while (true) {
            try (Socket socket = server.accept()) {
                String requestLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                boolean status = requestLine != null && requestLine.startsWith("GET /servlets/SDServerStatusServlet ");
                String body = status ? "ServiceDeskServerRunning" : "Not Found";
                // Status line, headers and body in one write: the client reads only bytes already buffered.
                String response = "HTTP/1.1 " + (status ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                        + body.length() + "\r\nConnection: close\r\n\r\n" + body;
                socket.getOutputStream().write(response.getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
            } catch (Exception e) {
                System.out.println("request failed: " + e);
            }
        }
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("statusserver").toFile();
        File keystore = new File(dir, "localhost.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", new String(password))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        keystore.delete();
        dir.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}

/*
 * Runs the start and shutDown hooks of the classes listed in dependency-services.xml, and reads
 * the local server's address and ports from configuration. The constructor calls initialize, which
 * fills the static scheme, host and port that isServerAlreadyRunning uses to query the status
 * servlet. startDependentServers repeats that check on a background thread until it succeeds. It
 * then loads dependency-services.xml through loadXMLdatas and getNodeList and calls start on each
 * listed class; shutdownDependentServers walks the same map calling shutDown. parseXml must run
 * before getPort, which reads a service's binding port from the parsed document.
 */
package com.adventnet.me.servicedesk.start;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.manageengine.servicedesk.security.VulnerabilityUtil;
import com.manageengine.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDPStartupUtil {
    private static Logger logger = Logger.getLogger("SDPStartupUtil");
    /**
     * Written by the polling thread in startDependentServers with the latest status result.
     */
    private boolean isServerAlreadyRunning=false;

    public SDPStartupUtil() {
        initialize();
    }

    /**
     * Builds an ordered map from service name to that service's child-element map. A missing or
     * unparsable file gives an empty map.
     */
    private LinkedHashMap getDependencyServiceXML(){
        String dependencyServicesPathXml = SDDataManager.getInstance().getRootDir()+"conf"+ File.separator +"dependency-services.xml";
        LinkedHashMap dependencyServicesPathMap = new LinkedHashMap();
        loadXMLdatas(dependencyServicesPathXml, dependencyServicesPathMap);
        return dependencyServicesPathMap;
    }

    /**
     * Shuts down every dependency service listed in dependency-services.xml.
     */
    public void shutdownDependentServers(){
        logger.log(Level.INFO, "Shutdown Hook shutdownDependentServers() invoked");
        LinkedHashMap dependencyServicesPathMap = getDependencyServiceXML();
        for ( Iterator itr = dependencyServicesPathMap.keySet().iterator(); itr.hasNext(); ) {
            // Each value is the map built for one dependency-service element; its impl-class-name
            // entry names the class to load.
            LinkedHashMap map = (LinkedHashMap) dependencyServicesPathMap.get(itr.next());
            String className=(String)map.get("impl-class-name");
            try {
                // The class needs a public no-argument constructor and must implement
                // RunProcessInterface. Any failure to load, create, cast or run it is logged, and
                // the loop goes on to the next service; the start loop below follows the same
                // rules.
                RunProcessInterface runProcessInterface=(RunProcessInterface) Class.forName(className).newInstance();
                runProcessInterface.shutDown();
            }catch (Exception e){
                logger.log(Level.INFO,"Exception occurred",e);
            }
        }
        logger.log(Level.INFO, "Shutdown Hook shutdownDependentServers() END ");
    }

    /**
     * Starts the dependency services on a background thread once the SDP server
     * reports that it is running.
     */
    public void startDependentServers(){
        // The thread has no time limit: the loop ends only when isServerAlreadyRunning returns
        // true. startDependentServers itself returns right after starting the thread.
        Thread serverRunningCheckThread = new Thread("ServerRunningCheckThread") {
            public void run() {
                    boolean canStart=false;
                    do{
                        try{
                            // The wait comes before each check, so the first status request goes
                            // out about two seconds after the thread starts.
                            Thread.sleep(2000);

                        }catch(Exception e){
                            logger.log(Level.INFO,"Exception occurred",e);
                        }
                       isServerAlreadyRunning = isServerAlreadyRunning();

                        if(isServerAlreadyRunning){
                            canStart=true;
                        }else{
                            canStart=false;
                        }
                    }while(!canStart);

                logger.log(Level.INFO,"=====================FINAL===================================");
                logger.log(Level.INFO," SDP Server isServerAlreadyRunning {0}", isServerAlreadyRunning);
                logger.log(Level.INFO,"========================================================");
                if(isServerAlreadyRunning){
                    SDDataManager.getInstance().getRootDir();
                    LinkedHashMap dependencyServicesPathMap = getDependencyServiceXML();
                    for ( Iterator itr = dependencyServicesPathMap.keySet().iterator(); itr.hasNext(); ) {
                        LinkedHashMap map = (LinkedHashMap) dependencyServicesPathMap.get(itr.next());
                        String className=(String)map.get("impl-class-name");
                        try {
                            RunProcessInterface runProcessInterface=(RunProcessInterface) Class.forName(className).newInstance();
                            runProcessInterface.start();
                        }catch (Exception e){
                            logger.log(Level.INFO,"Exception occurred",e);
                        }
                    }
                }
            }
        };
        serverRunningCheckThread.start();
    }

    /**
     * Appended to the scheme, host and port taken from the static fields to form the status URL.
     */
    private String servlet = "/servlets/SDServerStatusServlet";
    private static final int MAX_COUNT = 3;
    /**
     * Counts IOException failures for isServerAlreadyRunning. It is static and nothing in this
     * class resets it, so the limit is shared by all calls and instances. The third counted
     * failure stops retrying, which allows at most two retries over the process lifetime.
     */
    static int currentCount = 0;

    /**
     * Queries the server status servlet; on I/O errors retries up to MAX_COUNT times in total.
     */
    public boolean isServerAlreadyRunning(){
        // Rebuilt on every call from the static fields set by initialize.
        urlStr = requestScheme + "://" + ipToBind + ":" + webPort ;
        BufferedInputStream is = null, isHttps = null;
        HttpURLConnection connection = null;
        HttpsURLConnection httpsConnection = null;
        ByteArrayOutputStream bos = null, bosHttps = null;
        boolean toReturn = false;
        try {
            // Only "http" and "https" are handled; any other scheme leaves toReturn false and
            // sends no request.
            if (requestScheme.equals("http")) {
                connection = this.openConnection(urlStr + servlet);
                if (connection == null) {
                    return false;
                }

                connection.setRequestMethod("GET");
                is = new BufferedInputStream(connection.getInputStream());
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length = -1;
                // The body is read only when available() already reports buffered bytes; if none
                // are buffered yet, this attempt returns false.
                if (is.available() > 0) {
                    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, length);
                    }
                    byte[] result = bos.toByteArray();
                    if (result.length > 0) {
                        String resultString = new String(result);
                        // The whole body, decoded with the platform default charset, must equal
                        // this marker exactly. Extra characters such as a trailing newline count
                        // as not running.
                        if (resultString.equals("ServiceDeskServerRunning")) {
                            toReturn = true;
                        }
                    }
                }
            } else if (requestScheme.equals("https")) {
                try {
                    // This branch catches every exception itself, so HTTPS failures never reach
                    // the handlers below and are never retried.
                    httpsConnection = this.openHttpsConnection(urlStr + servlet);

                    if (httpsConnection == null) {
                        return false;
                    }

                    httpsConnection.setRequestMethod("GET");
                    isHttps = new BufferedInputStream(httpsConnection.getInputStream());
                    bosHttps = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int length = -1;
                    if (isHttps.available() > 0) {
                        while ((length = isHttps.read(buffer, 0, buffer.length)) != -1) {
                            bosHttps.write(buffer, 0, length);
                        }
                        byte[] result = bosHttps.toByteArray();
                        if (result.length > 0) {
                            String resultString = new String(result);
                            if (resultString.equals("ServiceDeskServerRunning")) {
                                toReturn = true;
                            }
                        }
                    }
                    logger.log(Level.INFO, " toReturn {0}", toReturn);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "inside sdpstartuputil:::::::: {0}", ex.getMessage());
                    int index1 = ex.getMessage().indexOf("CertificateException");
                    // Class.toString() yields "class " followed by the qualified name, so this
                    // matches only when the exact class is SSLHandshakeException.
                    int index2 = ex.getClass().toString().indexOf("javax.net.ssl.SSLHandshakeException");
                    // A certificate/handshake failure still means the server is up and answering
                    if (index1 != -1 || index2 != -1 || PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, ex)) {
                        toReturn = true;
                    }
                    logger.log(Level.INFO, "Exception occurred", ex);
                }
            }
        } catch (ConnectException ce) {
            // ConnectException extends IOException, so it has to be caught first. A refused
            // connection returns false at once and leaves the retry count unchanged.
            logger.log(Level.INFO, "Exception while checking server status. {0}", ce.getMessage());
            return toReturn;
        } catch (IOException ie) {
            // Any other IOException from the HTTP branch, including one thrown by getInputStream
            // for an error status, is counted. Example: with currentCount at 0, the failure makes
            // it 1, canCheckAgain is true, and the method waits one second and calls itself.
            currentCount++;
            if (canCheckAgain()) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception occurred", ex);
                }
                // The recursive result becomes this call's result, and the finally block still
                // closes this attempt's stream and connection.
                toReturn = isServerAlreadyRunning();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred", e);
        } finally {
            // Each resource is closed only if it was opened. One failing close is logged and skips
            // the remaining closes.
            try {
                if (is != null) {
                    is.close();
                }
                closeConnection(connection);

                if (bos != null) {
                    bos.close();
                }
                if (isHttps != null) {
                    isHttps.close();
                }
                closeHttpsConnection(httpsConnection);

                if (bosHttps != null) {
                    bosHttps.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception occurred", e);
            }
        }
        return toReturn;
    }

    /**
     * These static fields are shared by all instances, and each initialize call overwrites them.
     * The initial values stay in use for any field that initialize does not reach.
     */
    private static String urlStr = null;

    private static String ipToBind = "localhost";
    private static int webPort = 8080;
    private static String requestScheme="http";

    /**
     * Only builds the connection object; connecting and response errors surface later, when the
     * caller calls getInputStream.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception {
        URL urlObj = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    private HttpsURLConnection openHttpsConnection(String urlStr) throws Exception {
        URL urlObj = new URL(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        return connection;
    }

    private void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private void closeHttpsConnection(HttpsURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * With MAX_COUNT 3, returns false once currentCount reaches 3.
     */
    private boolean canCheckAgain() {
        return currentCount < MAX_COUNT;
    }

    /**
     * Reads the scheme and bind address from TrayIconInfo.xml and the web port from server.xml.
     * Any exception is logged and skips the remaining steps, so a failure in the tray parser
     * leaves webPort at its earlier value.
     */
    private void initialize(){
        try {
            String trayIconFilePath = SDDataManager.getInstance().getRootDir()+"conf"+ File.separator +"TrayIconInfo.xml";
            TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
            Properties sysProp = trayIconInfoParser.getSystemInfo();
            if(sysProp != null) {
                // RequestScheme keeps the current scheme when absent, but ipToBind becomes null
                // when missing; the null check below resets it to localhost.
                requestScheme = sysProp.getProperty("RequestScheme", requestScheme);
                ipToBind = (String) sysProp.get("ipToBind");
            }
                String serverXmlPath = SDDataManager.getInstance().getRootDir()+"conf"+ File.separator +"server.xml";
                webPort = getWebServerPort(serverXmlPath);

            if (ipToBind==null){
                ipToBind = "localhost";
            }

            urlStr = requestScheme+"://"+ipToBind+":"+webPort;

        }catch (Exception e) {
            logger.log(Level.INFO,"Exception occurred",e);
        }
    }

    /**
     * These are evaluated once when the class is initialized, so SDDataManager must return the
     * root directory at that point.
     */
    public static final String DC_BIN_LOC = SDDataManager.getInstance().getRootDir()+"DesktopCentral_Server"+ File.separator +"bin";
    public static final String UEM_BIN_LOC = SDDataManager.getInstance().getRootDir()+"UEMS_CentralServer"+ File.separator +"bin";

    public int getWebServerPort(String sampleBindingPath) {
        return SDInstallUtil.getWebServerPort(sampleBindingPath);
    }

    /**
     * Parsed state set by parseXml and read by getPort. A failed parse leaves the previous values,
     * which are null before the first successful parse.
     */
    Element rootElement =  null;
    Document document = null;
    String fileName= null;

    private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";

    /**
     * The factory is passed through VulnerabilityUtil.applyXXEFix, and the object that call
     * returns parses the file. Errors are logged with the path only, not thrown.
     */
    public void parseXml(String filePath) {
        try {
            fileName = filePath;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            File portFile = new File(filePath);
            document = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(portFile);
            rootElement = document.getDocumentElement();
        } catch (Exception e) {
            logger.log(Level.INFO, " Error reading/parsing file {0}", filePath);
        }
    }

    /**
     * A WebPort read from old_server_config.properties in the working directory overrides the
     * lookup for every serviceName. Otherwise the method returns the port attribute of the first
     * binding inside the service-config whose name matches, ignoring case. Example: name="X" with
     * binding port="8080" and serviceName "x" gives 8080. A missing binding, a bad number or no
     * match gives -1.
     */
    public int getPort(String serviceName) {
        try {
            int port = -1;
            if (rootElement == null) {
                return -1;
            }
            String filePath = System.getProperty("user.dir") + File.separator + "old_server_config.properties";
            File f = new File(filePath);

            if (f.exists()) {
                port = getOldPort(f);
            }
            if (port > -1) {
                return port;
            }
            if (rootElement == null) {
                return -1;
            }
            NodeList nlist = rootElement.getElementsByTagName("service-config");
            for (int j = 0; j < nlist.getLength(); j++) {
                Node nl = nlist.item(j);
                String nodeName = ((Element) nl).getAttribute("name");
                if (nodeName.equalsIgnoreCase(serviceName)) {
                    NodeList portList = ((Element) nl).getElementsByTagName("binding");
                    Element portElement = (Element) portList.item(0);
                    String portValue = portElement.getAttribute("port");
                    return Integer.parseInt(portValue);
                }
            }
            return -1;
        } catch (Exception e) {
            logger.log(Level.FINEST, "");
            return -1;
        }
    }

    /**
     * Reads WebPort only when a WebServer key is also present. Example: WebServer=x with
     * WebPort=8443 gives 8443, while WebPort alone gives -1, and a non-numeric value is logged and
     * gives -1.
     */
    private int getOldPort(File f) {
        Properties prop = new Properties();
        InputStream input = null;

        try {
            input = new FileInputStream(f);
            prop.load(input);
            if (prop.containsKey("WebServer")) {
                String port = prop.getProperty("WebPort");
                if(port == null) {
                    return -1;
                }
                return Integer.parseInt(port);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred", e);
                }
            }
        }
        return -1;
    }

    /**
     * Fills servicesMap in place from every dependency-service element. A missing file leaves the
     * map untouched, and parse errors are logged rather than thrown.
     */
    public void loadXMLdatas(String xmlFile, LinkedHashMap servicesMap) {
        try {
            File file = new File(xmlFile);
            if (file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(xmlFile);
                NodeList nodeLst = doc.getElementsByTagName("dependency-service");
                // With isFirstTime set to true, getNodeList keeps only dependency-service elements
                // whose parent is dependency-services.
                getNodeList(nodeLst, servicesMap, true);

            }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occurred",e);
        }
    }

    /**
     * An element with more than one child node, counting the whitespace text around nested
     * elements, is recursed into. An element with at most one child is a leaf, and its first
     * child's text is stored under the element's name. Example: a dependency-service holding
     * service-name X and impl-class-name a.B yields the entry X mapped to {service-name=X,
     * impl-class-name=a.B}.
     */
    private static LinkedHashMap getNodeList(NodeList nodeLst, LinkedHashMap sourceMap, boolean isFirstTime) throws Exception {
        try{
            for (int s = 0; s < nodeLst.getLength(); s++) {
                Node fstNode = nodeLst.item(s);
                NodeList childNodes = fstNode.getChildNodes();
                String nodeName = fstNode.getNodeName();
                int len = childNodes.getLength();

                if (len > 1) {
                    LinkedHashMap childMap = new LinkedHashMap();
                    LinkedHashMap nodeMap = getNodeList(childNodes, childMap, false);
                    Node parentNode = fstNode.getParentNode();
                    String parenNodeName = parentNode.getNodeName();
                    // The child map is stored under its service-name value. A later element with
                    // the same service name is ignored, so the first one wins.
                    if (parenNodeName != null && parenNodeName.equalsIgnoreCase("dependency-services")) {
                        if (sourceMap.get(nodeMap.get("service-name")) == null) {
                            sourceMap.put(nodeMap.get("service-name"), nodeMap);
                        }
                    } else {
                        // Other parents group the child map in a sub-map keyed by the parent's
                        // name. At the top level, where isFirstTime is true, that sub-map is never
                        // added, so such elements are dropped.
                        LinkedHashMap subMap = (LinkedHashMap) sourceMap.get(parenNodeName);

                        if (subMap == null) {
                            subMap = new LinkedHashMap();
                        }
                        if (subMap.get(nodeMap.get("service-name")) == null) {
                            subMap.put(nodeMap.get("service-name"), nodeMap);
                        }
                        if (sourceMap.get(parenNodeName) == null && !isFirstTime) {
                            sourceMap.put(parenNodeName, subMap);
                        }
                    }
                } else {
                    // Non-element nodes such as whitespace text are skipped. An element with no
                    // children makes item(0) null, and the resulting exception ends the whole loop
                    // while keeping the entries already added.
                    if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element fstElmnt = (Element) fstNode;
                        NodeList lstNm = fstElmnt.getChildNodes();
                        String nodeValue = lstNm.item(0).getNodeValue();
                        sourceMap.put(nodeName, nodeValue);

                    }
                }
        }}catch(Exception e){
            logger.log(Level.INFO, "Exception occurred", e);
        }

        return sourceMap;
    }
}

/*
 * Reads the web server's port from a JBoss-style bindings XML file, which it parses through
 * VulnerabilityUtil's applyXXEFix. Every failure is caught, so callers only need to test for -1.
 */
package com.adventnet.servicedesk.server.utils;

import com.manageengine.servicedesk.security.VulnerabilityUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDInstallUtil {
    private static Logger logger = Logger.getLogger("SDInstallUtil");

    private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";

    /**
     * Returns the port of the first binding of the WebServer service-config in the bindings file,
     * or -1 when the file, the service or the port is missing or unreadable.
     */
    public static int getWebServerPort(String sampleBindingPath) {
        try {
            // applyXXEFix turns the factory into the builder that does the parsing; a missing or
            // malformed file throws into the catch below.
            Element root = VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance()).parse(new File(sampleBindingPath)).getDocumentElement();
            NodeList nlist = root.getElementsByTagName("service-config");
            for (int j = 0; j < nlist.getLength(); j++) {
                Element service = (Element) nlist.item(j);
                // Names match case-insensitively and the first match returns, so a later
                // service-config with the same name is never read.
                if (service.getAttribute("name").equalsIgnoreCase(WEB_SERVICE_NAME)) {
                    Element binding = (Element) service.getElementsByTagName("binding").item(0);
                    // With no binding element, binding is null, and a non-numeric port makes
                    // parseInt fail; both cases land in the catch and give -1.
                    return Integer.parseInt(binding.getAttribute("port"));
                }
            }
        } catch (Exception e) {
            // Only the path is logged, not the exception.
            logger.log(Level.INFO, " Error reading web server port from {0}", sampleBindingPath);
        }
        return -1;
    }
}

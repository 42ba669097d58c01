/*
 * Answers one startup check from XML files located relative to the parent of the working
 * directory. fosDCCheck first asks isStartedAsFOSService whether the processor list names an HA
 * processor. Only then does it ask isDCDbInternal whether the DC persistence configuration, and
 * failing that the UEM one, starts its own database server. Every error resolves to true, so a
 * false result needs a successful read that finds an internal database.
 */
package com.adventnet.me.servicedesk.start;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FOSDCCheck {
    /**
     * Holds the single instance that getInstance creates on its first call; the class keeps no
     * per-instance state.
     */
    private static FOSDCCheck fosDCCheck = null;

    private static Logger logger = Logger.getLogger("FOSDCCheck");

    public static FOSDCCheck getInstance() {
        if(fosDCCheck==null){
            fosDCCheck = new FOSDCCheck();
        }
        return fosDCCheck;
    }

    /**
     * Returns true as soon as any ModuleStartStopProcessor element has PROCESSOR_NAME exactly
     * "HA", otherwise false. A missing or malformed file throws, and fosDCCheck turns that into a
     * true result.
     */
    private boolean isStartedAsFOSService() throws Exception {
        logger.log(Level.FINE, "inside start of isstartedasfosservice()");
        boolean isFOS = false;
        String fileLocation = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "Persistence" + File.separator + "module-startstop-processors.xml";
        File file = new File(fileLocation);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(file);
        document.getDocumentElement().normalize();
        NodeList nList = document.getElementsByTagName("ModuleStartStopProcessor");

        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) node;
                if ("HA".equals(eElement.getAttribute("PROCESSOR_NAME"))) {
                    logger.log(Level.FINE, "returning true -> FOS mode");
                    isFOS = true;
                    break;
                }
            }
        }

        logger.log(Level.INFO, "returing {0}", isFOS);
        return isFOS;
    }

    /**
     * Returns false when started as a FOS service and the DC or UEM persistence configuration
     * starts its own database server; returns true otherwise or on errors.
     * @return boolean
     */
    public boolean fosDCCheck(Logger logger) {

        // Both paths are built from the parent of user.dir. Errors in this method go to the logger
        // parameter, not to the class logger that the helpers use.
        String dcPersistanceConfigPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "DesktopCentral_Server" + File.separator + "conf" + File.separator + "persistence" + File.separator + "persistence-configurations.xml";
        String uemPersistanceConfigPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "UEMS_CentralServer" + File.separator + "conf" + File.separator + "persistence" + File.separator + "persistence-configurations.xml";

        try {
            if (isStartedAsFOSService()) {
                boolean dc = false;

                // Example: a DC file with StartDBServer="true" returns false without reading the
                // UEM file. With StartDBServer="false" the UEM file is read, and if it is absent
                // isDCDbInternal throws and the catch below returns true.
                try {
                    // Short-circuits: the UEM file is read only when the DC file is missing or
                    // yields false.
                    if ((new File(dcPersistanceConfigPath).exists() && isDCDbInternal(dcPersistanceConfigPath)) || isDCDbInternal(uemPersistanceConfigPath)) {
                        dc = false;
                    } else {
                        dc = true;
                    }

                } catch (Exception e) {
                    dc = true;
                    logger.log(Level.SEVERE, "Exception in DC plugin FOS checks", e);
                }

                return dc;
            }else {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in FOS mode check", e);
            return true;
        }
    }

    /**
     * Returns whether the configuration starts a database server, defaulting to true when no
     * configuration element sets it. A missing file throws rather than returning that default.
     */
    private boolean isDCDbInternal(String confFile) throws Exception {
        File file = new File(confFile);
        boolean isInternalDB = true;

        if (!file.exists()) {
            throw new FileNotFoundException("File: " + confFile + "doesnt exists");
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(file);

        Element root = doc.getDocumentElement();

        // Matches configuration elements at any depth, in document order. Boolean.parseBoolean is
        // true only for "true" in any letter case, so "yes" or an absent value attribute reads as
        // false.
        NodeList configList = root.getElementsByTagName("configuration");
        int length = configList.getLength();

        for (int i = 0; i < length; i++) {
            Element configEl = (Element) configList.item(i);
            // A configuration element sets the result from its StartDBServer attribute, and then,
            // when its name attribute is StartDBServer, from its value attribute; the last such
            // element decides and elements with neither leave it as it is.
            if (configEl.hasAttribute("StartDBServer")) {
                isInternalDB = Boolean.parseBoolean(configEl.getAttribute("StartDBServer"));
            }
                String name = configEl.getAttribute("name");
                if (name != null && name.equals("StartDBServer")) {
                    isInternalDB = Boolean.parseBoolean(configEl.getAttribute("value"));
                }
        }

        return isInternalDB;
    }
}

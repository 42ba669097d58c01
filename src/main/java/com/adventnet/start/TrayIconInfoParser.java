/*
 * Turns the attributes of the first SystemInfo element in the tray-icon XML file into a Properties
 * object, parsing the file afresh on every call.
 */
package com.adventnet.start;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads conf/TrayIconInfo.xml, e.g.
 * &lt;TrayIconInfo&gt;&lt;SystemInfo RequestScheme="http" ipToBind="localhost"/&gt;&lt;/TrayIconInfo&gt;
 */
public class TrayIconInfoParser {
    private String filePath;

    public TrayIconInfoParser(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Returns the attributes of the SystemInfo element, or null when the file has none. Throws
     * when the file is missing or cannot be parsed.
     */
    public Properties getSystemInfo() throws Exception {
        // getElementsByTagName searches the whole document, so SystemInfo need not sit directly
        // under the root element.
        Element systemInfo = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath)).getElementsByTagName("SystemInfo").item(0);
        if (systemInfo == null) {
            return null;
        }
        Properties props = new Properties();
        NamedNodeMap attributes = systemInfo.getAttributes();
        // Every attribute becomes a property of the same name; the example above gives
        // RequestScheme=http and ipToBind=localhost.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            props.setProperty(attribute.getNodeName(), attribute.getNodeValue());
        }
        return props;
    }
}

/*
 * Converts between a message map and a flat XML document whose root element is data. packetShell
 * turns each entry into a child element holding the value's toString text, and dePacket reads each
 * node under the root back into a map from name to text. Values come back as strings, so a command
 * sent as 5 returns as "5".
 */
package com.dorriza.beacon.filter.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class DataTransformUtil {
    public static final String DATA_PACKAGE_ROOT = "data";

    /**
     * Writes one child element of the data root per map entry, named by the key; an entry with a
     * null value is left out.
     */
    public static Document packetShell(Map<String, Object> message) {
        Document document = DocumentHelper.createDocument();

        Element root = document.addElement(DATA_PACKAGE_ROOT);

        for(String key : message.keySet()) {
            if (message.get(key) == null) {
                continue;
            }
            root.addElement(key).addText(message.get(key).toString());
        }

        return document;
    }

    public static Map<String, Object> dePacket(Document document) throws Exception {
        Element root = document.getRootElement();

        Map<String, Object> fields = new HashMap<String, Object>();

        // When an element name repeats, only the last text is kept, since put replaces the earlier
        // entry.
        Iterator iterator = root.nodeIterator();

        while(iterator.hasNext()){
            Node node = (Node) iterator.next();
            fields.put(node.getName(), node.getText());
        }

        return fields;
    }
}

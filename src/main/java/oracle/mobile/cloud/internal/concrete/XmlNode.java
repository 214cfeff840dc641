/*
 * Wraps a parsed XmlAnyDefinition element and exposes its tag, attributes, text and direct
 * children, with children returned as new XmlNode wrappers. Each call re-reads the wrapped node's
 * child list and builds fresh lists and wrappers, so changing a returned list does not change the
 * tree. Platform.loadXML wraps the root node with it for ConfigFileHelper.
 */
package oracle.mobile.cloud.internal.concrete;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.util.XmlAnyDefinition;

/**
 *
 * A class to represent an XML Node
 */
public class XmlNode {
    private XmlAnyDefinition node;
    public XmlNode(XmlAnyDefinition node) {
        this.node = node;
    }

    public String getTag() {
        return node.getElementName();
    }

    public String getAttributeValue(String name) {
        // A non-String attribute value makes this cast throw ClassCastException.
        return (String)this.node.getAttributeValue(name);
    }

    public String getText() {
        return this.node.getText();
    }

    /**
     * Keys direct children by element name, skipping null or empty text; grandchildren are
     * ignored, and for repeated names the later child wins, e.g. <a>1</a><a>2</a> gives a=2.
     */
    public Map getMap() {
        List list = node.getChildren();
        Map map = new HashMap();
        for (int i=0; i<list.size(); i++) {
            XmlAnyDefinition cNode = (XmlAnyDefinition)list.get(i);
            String text = cNode.getText();
            if (text!=null && text.length()>0)
                map.put(cNode.getElementName(), cNode.getText());
        }
        return map;
    }

    public List getChildren() {
        List list = node.getChildren();
        List newList = new ArrayList();
        for (int i=0 ; i<list.size(); i++) {
            XmlAnyDefinition cNode = (XmlAnyDefinition)list.get(i);
            newList.add(new XmlNode(cNode));
        }
        return newList;
    }
    
    /**
     * Case-insensitive and stops at the first match, so "URL" finds <url>; returns null when no
     * child matches.
     */
    public XmlNode getChild(String tagName) {
        List list = node.getChildren();
        XmlNode rNode = null;
        for (int i=0 ; i<list.size(); i++) {
            XmlAnyDefinition cNode = (XmlAnyDefinition)list.get(i);
            String tag = cNode.getElementName();
            if (tag.equalsIgnoreCase(tagName)) {
                rNode = new XmlNode(cNode);
                break;
            }
        }
        return rNode;
    }
    
    /**
     * Collects every case-insensitive match in document order; an empty list, not null, when none
     * match.
     */
    public List getChildren(String tagName) {
        List list = node.getChildren();
        List newList = new ArrayList();
        for (int i=0 ; i<list.size(); i++) {
            XmlAnyDefinition cNode = (XmlAnyDefinition)list.get(i);
            String tag = cNode.getElementName();
            if (tag.equalsIgnoreCase(tagName)) {
                newList.add(new XmlNode(cNode));
            }
        }
        return newList;
    }


}

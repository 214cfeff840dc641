/*
 * Stand-in for the host framework's XML element. It parses the stream with the JDK's XML parser
 * and gives the element's name, attributes, trimmed text and child elements in document order.
 */
package oracle.adfmf.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlAnyDefinition {
    private final Element element;

    private XmlAnyDefinition(Element element) {
        this.element = element;
    }

    /**
     * Returns the element named rootElement: the document element when it has that name (or when
     * the name is empty), else the first such element inside it, else null.
     */
    public static XmlAnyDefinition loadXmlFromStream(String namespace, InputStream stream, String rootElement) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder().parse(stream).getDocumentElement();
        if (rootElement == null || rootElement.length() == 0 || rootElement.equals(root.getTagName())) {
            return new XmlAnyDefinition(root);
        }
        NodeList found = root.getElementsByTagName(rootElement);
        return found.getLength() == 0 ? null : new XmlAnyDefinition((Element) found.item(0));
    }

    public String getElementName() {
        return element.getTagName();
    }

    public Object getAttributeValue(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        return text.toString().trim();
    }

    public List getChildren() {
        List children = new ArrayList();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                children.add(new XmlAnyDefinition((Element) n));
            }
        }
        return children;
    }
}

/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * look-ups in a DOM tree.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Element;

/**
 * Static look-ups of elements and attributes in a DOM tree.
 **/
public class MyDOM {

    /**
     * Searches the descendants of parent in document order (with a Document, the root element
     * counts too).
     * @return the first element with the namespace and local name, null if none
     **/
    public static Node get1stElementByTagNameNS(final Node parent, final String nsURI,
            final String localName) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                if (matches(c, nsURI, localName)) {
                    return c;
                }
                final Node found = get1stElementByTagNameNS(c, nsURI, localName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches the direct children of parent only.
     * @return the first child element with the namespace and local name, null if none
     **/
    public static Node get1stElementByTagNameNS2(final Element parent, final String nsURI,
            final String localName) {
        final NodeList l = getElementsByTagNameNS(parent, nsURI, localName);
        return l.getLength() > 0 ? l.item(0) : null;
    }

    /**
     * Lists the direct child elements with the namespace and local name (nested blocks of the
     * same name are not included).
     **/
    public static NodeList getElementsByTagNameNS(final Element parent, final String nsURI,
            final String localName) {
        final List<Node> found = new ArrayList<>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && matches(c, nsURI, localName)) {
                found.add(c);
            }
        }
        return new NodeList() {
            public Node item(final int index) {
                return (index >= 0 && index < found.size()) ? found.get(index) : null;
            }

            public int getLength() {
                return found.size();
            }
        };
    }

    /**
     * @return the value of the attribute, "" if the node has no such attribute
     **/
    public static String getAttributeVal(final Node n, final String attrName) {
        final Node a = (n.getAttributes() == null) ? null : n.getAttributes().getNamedItem(attrName);
        return (a == null) ? "" : a.getNodeValue();
    }

    /**
     * @return the first child element with the local name (the node name if it has none),
     *         whatever its namespace; null if none
     **/
    public static Node getChildElement(final Node parent, final String localName) {
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(c))) {
                return c;
            }
        }
        return null;
    }

    private static boolean matches(final Node n, final String nsURI, final String localName) {
        return localName.equals(localName(n)) && nsURI.equals(n.getNamespaceURI());
    }

    private static String localName(final Node n) {
        return (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
    }
}

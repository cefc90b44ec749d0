/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * evaluation of registered XPath expressions over a document.
 */
package com.sap.b1i.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Holds XPath 1.0 expressions, registered once, and their results for the last document given to
 * process(). An expression gives either markup (each matched element as a stand-alone fragment
 * that declares the namespaces in scope, without XML declaration) or values (the unescaped XPath
 * string value of each matched node). An expression whose result is not a node-set (e.g.
 * concat(...)) gives one string result.
 * <p>
 * The namespace list binds the prefixes used in the expressions: whitespace-separated
 * xmlns:prefix="uri" declarations in either quote style. With a leading ';' the prefixes declared
 * on the document's root element are bound as well.
 **/
public abstract class SAXDocRetriever extends SAXDocBase {

    /**
     * One result of an expression.
     **/
    public static class ResultPlusNSList {

        /** Markup or string value. */
        public StringBuffer result;

        ResultPlusNSList(final String result) {
            this.result = new StringBuffer(result);
        }
    }

    private static final Pattern NS_DECL = Pattern.compile("xmlns(?::([^\\s=]+))?\\s*=\\s*(['\"])(.*?)\\2");

    /** expression -> true for values, false for markup */
    private final Map<String, Boolean> expressions = new LinkedHashMap<String, Boolean>();
    private final Map<String, List<ResultPlusNSList>> results = new HashMap<String, List<ResultPlusNSList>>();
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private boolean rootNamespaces = false;

    SAXDocRetriever(final XMLHandler handler) {
    }

    /**
     * @param nsList the namespace declarations for the expressions' prefixes; may be "" or null.
     **/
    public void setNSList(final String nsList) {
        namespaces.clear();
        rootNamespaces = nsList != null && nsList.trim().startsWith(";");
        if (nsList == null) return;
        final Matcher m = NS_DECL.matcher(nsList);
        while (m.find()) {
            namespaces.put(m.group(1) == null ? "" : m.group(1), m.group(3));
        }
    }

    protected void add(final String xp, final boolean values) {
        expressions.put(xp, values);
    }

    /**
     * Parses the document and evaluates every registered expression.
     * @param doc the document bytes.
     * @throws UtilException on parse or XPath errors.
     **/
    public void process(final byte[] doc) throws UtilException {
        results.clear();
        final Document d = XMLHandler.parse(doc);
        final XPath xpath = XPathFactory.newDefaultInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(final String prefix) {
                if (XMLConstants.XML_NS_PREFIX.equals(prefix)) return XMLConstants.XML_NS_URI;
                String uri = namespaces.get(prefix);
                if (uri == null && rootNamespaces && d.getDocumentElement() != null) {
                    uri = d.getDocumentElement().lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
                }
                return uri == null ? XMLConstants.NULL_NS_URI : uri;
            }

            public String getPrefix(final String uri) {
                return null;
            }

            public Iterator<String> getPrefixes(final String uri) {
                return Collections.emptyIterator();
            }
        });
        for (Map.Entry<String, Boolean> e : expressions.entrySet()) {
            final List<ResultPlusNSList> list = new ArrayList<ResultPlusNSList>();
            try {
                try {
                    final NodeList nodes = (NodeList) xpath.evaluate(e.getKey(), d, XPathConstants.NODESET);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        final Node n = nodes.item(i);
                        list.add(new ResultPlusNSList(e.getValue() ? stringValue(n) : markup(n)));
                    }
                } catch (XPathExpressionException ex) {
                    // not a node-set
                    list.add(new ResultPlusNSList(xpath.evaluate(e.getKey(), d)));
                }
            } catch (XPathExpressionException ex) {
                throw new UtilException("XPath expression " + e.getKey() + ": " + ex.getMessage(), ex);
            }
            results.put(e.getKey(), list);
        }
    }

    /**
     * @param xp a registered expression.
     * @return a new iterator over its results for the last processed document; empty if none.
     **/
    public ResultIterator getXPathExpressionResult(final String xp) {
        final List<ResultPlusNSList> list = results.get(xp);
        return new ResultIterator(list == null ? Collections.<ResultPlusNSList>emptyList() : list);
    }

    private static String stringValue(final Node n) {
        if (n instanceof Document) return ((Document) n).getDocumentElement().getTextContent();
        if (n instanceof Text) {
            // XPath sees adjacent text and CDATA nodes as one text node
            final StringBuilder sb = new StringBuilder();
            for (Node t = n; t instanceof Text; t = t.getNextSibling()) sb.append(((Text) t).getData());
            return sb.toString();
        }
        return n.getTextContent();
    }

    /**
     * An element (the document element for "/") as stand-alone markup, declaring the namespaces
     * in scope from its ancestors; other nodes as escaped text.
     **/
    private static String markup(Node n) {
        if (n instanceof Document) n = ((Document) n).getDocumentElement();
        if (!(n instanceof Element)) return XMLTagAssembler.escape(stringValue(n), false);
        final Set<String> declared = new HashSet<String>();
        final StringBuilder decls = new StringBuilder();
        for (Node p = n; p instanceof Element; p = p.getParentNode()) {
            final NamedNodeMap atts = p.getAttributes();
            for (int i = 0; i < atts.getLength(); i++) {
                final Attr a = (Attr) atts.item(i);
                if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) continue;
                final String prefix = XMLConstants.XMLNS_ATTRIBUTE.equals(a.getName()) ? "" : a.getLocalName();
                if (declared.add(prefix) && p != n && a.getValue().length() > 0) {
                    decls.append(' ').append(a.getName()).append("=\"").append(XMLTagAssembler.escape(a.getValue(), true)).append('"');
                }
            }
        }
        final StringBuilder sb = new StringBuilder();
        serialize(n, decls.toString(), sb);
        return sb.toString();
    }

    private static void serialize(final Node n, final String decls, final StringBuilder sb) {
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                final Element e = (Element) n;
                sb.append('<').append(e.getTagName());
                final NamedNodeMap atts = e.getAttributes();
                for (int i = 0; i < atts.getLength(); i++) {
                    final Attr a = (Attr) atts.item(i);
                    sb.append(' ').append(a.getName()).append("=\"").append(XMLTagAssembler.escape(a.getValue(), true)).append('"');
                }
                sb.append(decls);
                if (!e.hasChildNodes()) {
                    sb.append("/>");
                    return;
                }
                sb.append('>');
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) serialize(c, "", sb);
                sb.append("</").append(e.getTagName()).append('>');
                return;
            case Node.CDATA_SECTION_NODE:
                sb.append("<![CDATA[").append(n.getNodeValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
                return;
            case Node.TEXT_NODE:
                sb.append(XMLTagAssembler.escape(n.getNodeValue(), false));
                return;
            case Node.COMMENT_NODE:
                sb.append("<!--").append(n.getNodeValue()).append("-->");
                return;
            case Node.PROCESSING_INSTRUCTION_NODE:
                sb.append("<?").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append("?>");
                return;
            default:
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) serialize(c, "", sb);
        }
    }
}

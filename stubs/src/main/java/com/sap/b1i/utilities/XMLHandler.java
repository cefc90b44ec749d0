/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the XML toolkit facade (parsers, XSLT transformers, schema validation).
 */
package com.sap.b1i.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes document manipulators: parsers, XSLT transformers and schema validators.
 * <p>
 * XSLT profiles (see XMLProfile): 2 "sapxml" uses Xalan-J, 1 "jrexml" the JDK's XSLTC; both are
 * requested by factory class name. Every xsl:include, xsl:import and document() of a stylesheet,
 * and every schema a validation loads, is fetched through the supplier's loadDocument.
 * <p>
 * Stylesheets reach the supplier's handleCmd through the static extension function
 * {@link #handleCmd(String, String)}:
 * <pre>
 *   xmlns:h="http://xml.apache.org/xalan/java/com.sap.b1i.utilities.XMLHandler"
 *   (or xmlns:h="xalan://com.sap.b1i.utilities.XMLHandler")
 *   &lt;xsl:if test="h:handleCmd('logging', 'some text')"/&gt;
 * </pre>
 **/
public class XMLHandler {

    private static final String XALAN = "org.apache.xalan.processor.TransformerFactoryImpl";
    private static final String XSLTC = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
    private static final String LOAD_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
    private static final String EXT_FUNCTIONS = "http://www.oracle.com/xml/jaxp/properties/enableExtensionFunctions";

    /** The supplier of the transformation running on the current thread. */
    private static final ThreadLocal<XMLHandlerSupplier> CURRENT = new ThreadLocal<XMLHandlerSupplier>();

    /** Rethrows errors, so that a failing extension function aborts the transformation. */
    private static final ErrorListener RETHROW = new ErrorListener() {
        public void warning(final TransformerException ex) {
        }

        public void error(final TransformerException ex) throws TransformerException {
            throw ex;
        }

        public void fatalError(final TransformerException ex) throws TransformerException {
            throw ex;
        }
    };

    private volatile XMLHandlerSupplier supplier = null;
    private final int profile;

    /**
     * A handler without supplier, profile "sapxml".
     **/
    public XMLHandler() {
        this.profile = 2;
    }

    /**
     * @param supplier loads referenced documents and handles stylesheet commands.
     * @param profile  0 "best", 1 "jrexml", 2 "sapxml".
     * @throws UtilException declared for the callers.
     **/
    public XMLHandler(final XMLHandlerSupplier supplier, final int profile) throws UtilException {
        this.supplier = supplier;
        this.profile = XMLProfile.determineEffectiveProfile(profile);
    }

    public void setXMLHandlerSupplier(final XMLHandlerSupplier supplier) {
        this.supplier = supplier;
    }

    /**
     * @return the profile in use: 1 "jrexml" or 2 "sapxml".
     **/
    public int getEffectiveProfile() {
        return profile;
    }

    /**
     * @param validating true for a parser that validates against the schemas named by the
     *                   document's schemaLocation hints.
     * @return a parser.
     **/
    public DocumentManipulator getDocumentManipulator(final boolean validating) {
        return new DocumentManipulator(validating, null, null);
    }

    /**
     * @param validating as above.
     * @param xslt       the stylesheet; compiled on first use or by earlyInit().
     * @param systemId   the stylesheet's URI, or "".
     * @return a transformer.
     * @throws UtilException declared for the callers.
     **/
    public DocumentManipulator getDocumentManipulator(final boolean validating, final byte[] xslt, final String systemId)
        throws UtilException {
        return new DocumentManipulator(validating, xslt, systemId);
    }

    /**
     * Extension function for stylesheets: hands the command to the supplier of the transformation
     * running on the current thread.
     * @param command   the command, e.g. "logging", "warning", "softex", "hardex".
     * @param arguments its arguments.
     * @return whether the supplier handled it; false without a running transformation.
     * @throws Throwable whatever the supplier throws; it aborts the transformation.
     **/
    public static boolean handleCmd(final String command, final String arguments) throws Throwable {
        final XMLHandlerSupplier s = CURRENT.get();
        return s != null && s.handleCmd(command, arguments);
    }

    /**
     * @return a namespace-aware SAX reader that loads no external DTD.
     **/
    static XMLReader newXMLReader() throws Exception {
        final SAXParserFactory f = SAXParserFactory.newDefaultInstance();
        f.setNamespaceAware(true);
        f.setFeature(LOAD_DTD, false);
        return f.newSAXParser().getXMLReader();
    }

    /**
     * Parses to a namespace-aware DOM without loading external DTDs.
     **/
    static Document parse(final byte[] doc) throws UtilException {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
            f.setNamespaceAware(true);
            f.setFeature(LOAD_DTD, false);
            final DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            return b.parse(new ByteArrayInputStream(doc));
        } catch (Exception ex) {
            throw new UtilException(ex.getMessage(), ex);
        }
    }

    private static SAXSource source(final byte[] doc, final String systemId) throws Exception {
        final SAXSource src = new SAXSource(newXMLReader(), new InputSource(new ByteArrayInputStream(doc)));
        if (systemId != null && systemId.length() > 0) src.setSystemId(systemId);
        return src;
    }

    /**
     * Strips wrapper exceptions (TransformerException, SAXException, reflection and Xalan
     * wrappers, plain IOExceptions of suppliers) down to the original one.
     **/
    static Throwable unwrap(Throwable th) {
        while (true) {
            Throwable next = null;
            if (th instanceof TransformerException) {
                next = ((TransformerException) th).getException();
            } else if (th instanceof SAXException) {
                next = ((SAXException) th).getException();
            } else if (th instanceof org.apache.xml.utils.WrappedRuntimeException) {
                next = ((org.apache.xml.utils.WrappedRuntimeException) th).getException();
            } else if (th instanceof InvocationTargetException || th instanceof UncheckedIOException
                || th.getClass() == IOException.class) {
                next = th.getCause();
            }
            if (next == null || next == th) return th;
            th = next;
        }
    }

    /**
     * Loads a referenced document through the supplier; its system id is the URI the supplier
     * resolved.
     **/
    private Source load(final String href, final String base) throws TransformerException {
        final XMLHandlerSupplier s = supplier;
        if (s == null) throw new TransformerException("No supplier to load " + href);
        try {
            final StringBuffer nuri = new StringBuffer();
            final byte[] doc = s.loadDocument(href, base, nuri);
            if (doc == null) throw new FileNotFoundException("Document not found: " + href);
            return source(doc, nuri.length() > 0 ? nuri.toString() : href);
        } catch (Exception ex) {
            throw new TransformerException(ex);
        }
    }

    /**
     * A parser, validator or transformer. Used by one thread at a time.
     **/
    public class DocumentManipulator {

        private final boolean validating;
        private final byte[] xslt;
        private final String systemId;
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();
        private Transformer transformer = null;
        private Validator validator = null;
        /** The last failed document load: XSLTC reports a failed document() only by its URI. */
        private TransformerException loadFailure = null;

        DocumentManipulator(final boolean validating, final byte[] xslt, final String systemId) {
            this.validating = validating;
            this.xslt = xslt;
            this.systemId = systemId;
        }

        /**
         * Parses the document (and validates it if this is a validating manipulator).
         * @param doc the document bytes.
         * @return the namespace-aware DOM.
         * @throws UtilException on parse errors; validation errors joined in its message.
         **/
        public Document getParsedDocument(final byte[] doc) throws UtilException {
            if (validating) validate(doc);
            return parse(doc);
        }

        /**
         * Same as getParsedDocument(doc).
         **/
        public Document getParsedDocument(final byte[] doc, final boolean b) throws UtilException {
            return getParsedDocument(doc);
        }

        /**
         * Compiles the stylesheet now.
         **/
        public void earlyInit() throws UtilException {
            try {
                transformer();
            } catch (Exception ex) {
                throw fail(ex);
            }
        }

        public void clearParameters() throws UtilException {
            params.clear();
        }

        /**
         * @param name  the xsl:param name.
         * @param value a String or any Java object (e.g. a java.sql.Connection); null is ignored.
         **/
        public void setParameter(final String name, final Object value) throws UtilException {
            if (value != null) params.put(name, value);
        }

        /**
         * Runs the stylesheet on the calling thread.
         * @param in the input document; null or empty for none.
         * @return the serialized result; empty if only an XML declaration was written.
         * @throws UtilException whose cause is the original exception.
         **/
        public byte[] transformDocument2Array(final byte[] in) throws UtilException {
            final XMLHandlerSupplier previous = CURRENT.get();
            CURRENT.set(supplier);
            loadFailure = null;
            try {
                final Transformer t = transformer();
                t.clearParameters();
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    t.setParameter(e.getKey(), e.getValue());
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // A nil message (no payload) is transformed as an empty document.
                final Document src = in == null || in.length == 0
                    ? DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument() : parse(in);
                t.transform(new DOMSource(src), new StreamResult(out));
                final byte[] ret = out.toByteArray();
                return declarationOnly(ret, t.getOutputProperty("encoding")) ? new byte[0] : ret;
            } catch (UtilException ex) {
                throw ex;
            } catch (Exception ex) {
                throw fail(ex);
            } finally {
                CURRENT.set(previous);
            }
        }

        /**
         * @param name an output property, e.g. "doctype-system".
         * @return its value for the last transformation (null if none).
         **/
        public String getOutputProperty(final String name) throws UtilException {
            try {
                return transformer().getOutputProperty(name);
            } catch (Exception ex) {
                throw fail(ex);
            }
        }

        private UtilException fail(final Exception ex) {
            final Throwable cause = unwrap(loadFailure != null ? loadFailure : ex);
            loadFailure = null;
            return new UtilException(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
        }

        private Transformer transformer() throws Exception {
            if (transformer == null) {
                final TransformerFactory f = TransformerFactory.newInstance(profile == 1 ? XSLTC : XALAN,
                    XMLHandler.class.getClassLoader());
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, false);
                if (profile == 1) f.setFeature(EXT_FUNCTIONS, true);
                final URIResolver resolver = (href, base) -> {
                    try {
                        return load(href, base);
                    } catch (TransformerException ex) {
                        loadFailure = ex;
                        throw ex;
                    }
                };
                f.setURIResolver(resolver);
                f.setErrorListener(RETHROW);
                final Transformer t = xslt == null ? f.newTransformer() : f.newTransformer(source(xslt, systemId));
                t.setURIResolver(resolver);
                t.setErrorListener(RETHROW);
                transformer = t;
            }
            return transformer;
        }

        private boolean declarationOnly(final byte[] out, final String encoding) {
            if (out.length > 200) return false;
            String s = new String(out, Charset.forName(encoding == null ? "UTF-8" : encoding));
            s = s.replace("\uFEFF", "").trim();
            return s.isEmpty() || (s.startsWith("<?xml") && s.indexOf("?>") == s.length() - 2);
        }

        /**
         * W3C XML Schema validation driven by the document's schemaLocation hints; the schemas
         * are fetched through the supplier and kept for later validations.
         **/
        private void validate(final byte[] doc) throws UtilException {
            final List<String> errors = new ArrayList<String>();
            Throwable failure = null;
            try {
                if (validator == null) {
                    validator = SchemaFactory.newDefaultInstance().newSchema().newValidator();
                    final DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newDefaultInstance()
                        .newDocumentBuilder().getDOMImplementation();
                    validator.setResourceResolver((type, ns, publicId, sysId, baseURI) -> loadSchema(ls, sysId, baseURI));
                }
                validator.setErrorHandler(new DefaultHandler() {
                    public void error(final SAXParseException ex) {
                        errors.add(text(ex));
                    }

                    public void fatalError(final SAXParseException ex) throws SAXException {
                        errors.add(text(ex));
                        throw ex;
                    }
                });
                validator.validate(source(doc, null));
            } catch (SAXParseException ex) {
                // already recorded
            } catch (Exception ex) {
                failure = unwrap(ex);
                errors.add(String.valueOf(failure));
            }
            if (!errors.isEmpty()) throw new UtilException(String.join("\n", errors), failure);
        }

        private String text(final SAXParseException ex) {
            return "line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + ex.getMessage();
        }

        /**
         * The resolver of the validator: the first load (systemId "bizstore://dummy-eyecatcher",
         * no base) gets the systemId as base.
         **/
        private LSInput loadSchema(final DOMImplementationLS ls, final String sysId, final String baseURI) {
            final XMLHandlerSupplier s = supplier;
            if (s == null || sysId == null) return null;
            final StringBuffer nuri = new StringBuffer();
            final byte[] doc;
            try {
                doc = s.loadDocument(sysId, baseURI != null && baseURI.length() > 0 ? baseURI : sysId, nuri);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            if (doc == null) throw new UncheckedIOException(new IOException("Schema not found: " + sysId));
            final LSInput in = ls.createLSInput();
            in.setByteStream(new ByteArrayInputStream(doc));
            in.setSystemId(nuri.length() > 0 ? nuri.toString() : sysId);
            return in;
        }
    }
}

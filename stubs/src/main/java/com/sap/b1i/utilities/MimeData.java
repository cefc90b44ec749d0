/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * reading a multipart/form-data body.
 */
package com.sap.b1i.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The parts of a multipart/form-data body (an HTML form upload), read one after the other. The
 * boundary is taken from the body's first line.
 **/
public class MimeData {

    private final MimeMultipart multipart;
    private final String encoding;
    private int next;

    private MimeData(final MimeMultipart multipart, final String encoding) {
        this.multipart = multipart;
        this.encoding = encoding;
    }

    /**
     * @param body     the multipart body, starting with "--" and the boundary
     * @param encoding decodes parameter values and header values
     **/
    public static MimeData getInstance(final byte[] body, final String encoding)
            throws MessagingException {
        // The first line "--<boundary>", leading line breaks skipped.
        final String head = new String(body, 0, Math.min(body.length, 1024), StandardCharsets.ISO_8859_1);
        final Matcher m = Pattern.compile("^[\r\n]*--([^\r\n]+)").matcher(head);
        if (!m.find()) {
            return new MimeData(null, encoding);
        }
        final String type = "multipart/form-data; boundary=\"" + m.group(1).trim() + "\"";
        return new MimeData(new MimeMultipart(new ByteArrayDataSource(body, type)), encoding);
    }

    /**
     * @return the next part: a MimePartFile if its Content-Disposition has a file name, else a
     *         MimePartParameter; null after the last part
     **/
    public MimePart readNextPart() throws MessagingException, IOException {
        if (multipart == null || next >= multipart.getCount()) {
            return null;
        }
        final BodyPart bp = multipart.getBodyPart(next++);
        final String disp = header(bp, "Content-Disposition");
        final byte[] content;
        try (InputStream in = bp.getInputStream()) {
            content = in.readAllBytes();
        }
        final String name = param(disp, "name");
        final String fileName = param(disp, "filename");
        if (fileName == null) {
            return new MimePartParameter(name, new String(content, encoding));
        }
        return new MimePartFile(name, fileName, bp.getContentType(), content);
    }

    /** The header value, decoded with the encoding ("" if absent). */
    private String header(final BodyPart bp, final String headerName)
            throws MessagingException, UnsupportedEncodingException {
        final String[] v = bp.getHeader(headerName);
        // javax.mail reads header bytes as ISO-8859-1
        return (v == null) ? "" : new String(v[0].getBytes(StandardCharsets.ISO_8859_1), encoding);
    }

    /** A parameter of a Content-Disposition value, unquoted; null if absent. */
    private static String param(final String disp, final String paramName) {
        final Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + paramName + "\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))")
            .matcher(disp);
        if (!m.find()) {
            return null;
        }
        return (m.group(1) != null) ? m.group(1) : m.group(2).trim();
    }

    /**
     * A part of the body with the name of its form field.
     **/
    public static class MimePart {

        private final String name;

        MimePart(final String name) {
            this.name = name;
        }

        /**
         * @return the form field name
         **/
        public String getName() {
            return name;
        }

        /**
         * @return true for an uploaded file (a MimePartFile)
         **/
        public boolean isFilePart() {
            return false;
        }
    }

    /**
     * An uploaded file.
     **/
    public static class MimePartFile extends MimePart {

        private final String fullName;
        private final String contentType;
        private final byte[] content;

        MimePartFile(final String name, final String fullName, final String contentType,
                final byte[] content) {
            super(name);
            this.fullName = fullName;
            this.contentType = contentType;
            this.content = content;
        }

        public boolean isFilePart() {
            return true;
        }

        /**
         * @return the file name without a path (after the last '/' or '\')
         **/
        public String getFileName() {
            return fullName.substring(Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf('\\')) + 1);
        }

        /**
         * @return the file name as the client sent it, possibly with a path
         **/
        public String getFullName() {
            return fullName;
        }

        public String getContentType() {
            return contentType;
        }

        /**
         * @return the file's bytes
         **/
        public byte[] getContent() {
            return content;
        }
    }

    /**
     * A plain form field.
     **/
    public static class MimePartParameter extends MimePart {

        private final String value;

        MimePartParameter(final String name, final String value) {
            super(name);
            this.value = value;
        }

        /**
         * @return the field value, decoded with the encoding
         **/
        public String getValue() {
            return value;
        }
    }
}

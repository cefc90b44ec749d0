/*
 * Registers the htm, html and hta payload types as TxtConverter subclasses that differ only in the
 * pltype name and MIME type passed to the super constructor; htm and html both pass text/html, and
 * all three keep the content as text.
 */
package com.sap.b1i.bpc_pltype;

/**
 * Converters for the HTML payload types. Like TxtConverter.Pem they do not parse the content:
 * it is embedded into a CDATA block of bfa:io, and converted back as the text of the root element.
 */
public class HTMLConverter
{
    /**
     * converter for pltype htm
     */
    public static class Html extends TxtConverter
    {
        public Html() {
            super("htm", "text/html");
        }
    }

    /**
     * converter for pltype html
     */
    public static class Html2 extends TxtConverter
    {
        public Html2() {
            super("html", "text/html");
        }
    }

    /**
     * converter for pltype hta (HTML application)
     */
    public static class Hta extends TxtConverter
    {
        public Hta() {
            super("hta", "application/hta");
        }
    }
}

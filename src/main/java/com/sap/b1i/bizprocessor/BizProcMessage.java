/*
 * Registers converter classes by name with the base message when the class loads, and defines the
 * short type codes that callers pass as payload types. Constructors and setters store bytes tagged
 * with a type code. Each getter first asks the inherited convert2PayloadType for the wanted type
 * and then reads the inherited payload bytes, so what it returns depends on what that conversion
 * leaves in the message. The StringBuffer constructor picks the byte encoding for XML from the
 * text itself. main_ runs one file conversion from the command line along the same path.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.FileHelper;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * A subclass of BasicMessage that allows object conversion to various
 * representation.
 */

public class BizProcMessage extends BasicMessage implements Cloneable,
		Serializable {
	static {
		// A single try covers every registration, so a BMException from any call skips the
		// remaining calls, and the empty catch drops it.
		try {
			// Names are binary class names, where "$" marks a nested class. Every call passes
			// false except the final UniversalBinConverter call, which passes true.
			addConverterClass("com.sap.b1i.bpc_pltype.StructuredTxtConverter$Txt", false);

			addConverterClass("com.sap.b1i.bpc_pltype.StructuredTxtConverter$Csv", false);

			addConverterClass("com.sap.b1i.bpc_pltype.StructuredTxtConverter$Iif", false);

			addConverterClass("com.sap.b1i.bpc_pltype.TxtConverter$Pem", false);

			addConverterClass("com.sap.b1i.bpc_pltype.NilConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.PropertiesConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.URLEncodedConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.RegexTxtConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.JSONConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.B64DataConverter", false);

			addConverterClass("com.sap.b1i.bpc_pltype.MultipartConverter$Mup", false);

			addConverterClass("com.sap.b1i.bpc_pltype.MultipartConverter$Muh", false);

			addConverterClass("com.sap.b1i.bpc_pltype.Multipart2Converter$Mum", false);

			addConverterClass("com.sap.b1i.bpc_pltype.Multipart2Converter$Mur", false);

			addConverterClass("com.sap.b1i.bpc_pltype.HTMLConverter$Html", false);

			addConverterClass("com.sap.b1i.bpc_pltype.HTMLConverter$Html2", false);

			addConverterClass("com.sap.b1i.bpc_pltype.HTMLConverter$Hta", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Xml", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Xsl", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Xsd", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Bfd", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Ipo", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Dui", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Rss", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Atom", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Spp", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Mfd", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Wsdl", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Bpel", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Xhtml", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Svg", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Bpmn", false);

			addConverterClass("com.sap.b1i.bpc_pltype.XMLConverter$Bpm", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$Zip", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$Bst", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$Sda", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$Ear", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$War", false);

			addConverterClass("com.sap.b1i.bpc_pltype.ZipConverter$Jar", false);

			addConverterClass("com.sap.b1i.bpc_pltype.GZIPConverter$GZIP", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Rtf", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Bin", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Pdf", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Swf", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Doc", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Xls", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Ppt", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Chm", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Mht", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Dll", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Exe", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Jpeg", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Bmp", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Gif", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Png", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Tiff", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Css", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Js", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Xap", false);

			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter$Jks", false);

			// fallback converter
			addConverterClass("com.sap.b1i.bpc_pltype.UniversalBinConverter", true);

		} catch (BMException ex) {
		}
	}

	/**
	 * Type codes are lowercase strings compared by callers and converters; main_ derives a type
	 * from a file extension and upper-cases it before use.
	 */
	static public final String textContent = "txt";
	static public final String javaScriptContent = "js";
	static public final String cfgContent = "cfg";
	static public final String cssContent = "css";
	static public final String propertyContent = "prp";
	static public final String urlEncodedContent = "ure";
	static public final String nilContent = "nil";
	static public final String binaryContent = "bin";
	static public final String base64Content = "b64";
	static public final String htmlContent = "htm";
	/**
	 * HTML has two codes, "htm" and "html", just as two HTML converters are registered.
	 */
	static public final String htmlContent2 = "html";
	static public final String htaContent = "hta";
	static public final String svgContent = "svg";
	static public final String xmlContent = "xml";
	static public final String xslContent = "xsl";
	static public final String xsdContent = "xsd";

	static public final String sppContent = "spp";

	static public final String mfdContent = "mfd";

	static public final String bfdContent = "bfd";

	static public final String ipoContent = "ipo";

	static public final String rssContent = "rss";
	static public final String atomContent = "atom";

	static public final String duiContent = "dui";

	static public final String wsdlContent = "wsdl";

	static public final String bpelContent = "bpel";

	static public final String bpmnContent = "bpmn";

	static public final String bpmContent = "bpm";

	static public final String xhtmlContent = "xhtml";
	static public final String bstContent = "bst";
	static public final String csvContent = "csv";
	static public final String iifContent = "iif";
	static public final String regexContent = "rgx";
	static public final String jsonContent = "json";
	static public final String rtfContent = "rtf";
	static public final String wordContent = "doc";
	static public final String pptContent = "ppt";
	static public final String xlsContent = "xls";

	static public final String pdfContent = "pdf";
	static public final String flashContent = "swf";
	static public final String chmContent = "chm";
	static public final String mhtContent = "mht";
	static public final String dllContent = "dll";
	static public final String exeContent = "exe";

	static public final String zipContent = "zip";
	static public final String xapContent = "xap";
	static public final String sdaContent = "sda";
	static public final String earContent = "ear";
	static public final String warContent = "war";
	static public final String jarContent = "jar";

	static public final String gzipContent = "gz";

	static public final String multiPartContent = "mup";
	static public final String multiPartHarmonizedContent = "muh";
	static public final String multiPartMixedContent = "mum";
	static public final String multiPartRelatedContent = "mur";

	static public final String jpegContent = "jpg";

	static public final String tiffContent = "tif";
	static public final String bmpContent = "bmp";
	static public final String gifContent = "gif";

	static public final String pngContent = "png";


	static public final String jksContent = "jks";
	static public final String pemContent = "pem";


	/**
	 * An empty message starts with the nil type code.
	 */
	public BizProcMessage() {
		super(nilContent);
	}

	public BizProcMessage(final byte[] payload, final String payloadType)
			throws BMException {
		super(payload, payloadType);
	}

	/**
	 * No type is given here, so the base class's one-argument constructor sets it.
	 */
	public BizProcMessage(final byte[] payload) {
		super(payload);
	}

	/**
	 * The message starts as nil and then has its payload replaced. XML text is encoded in the
	 * encoding found in the text itself; every other type is encoded as UTF-8.
	 */
	public BizProcMessage(final StringBuffer payload, final String payloadType)
			throws BMException {
		super(nilContent);
		// special handling for XML
		if (payloadType.equals(xmlContent)) {
			// An empty buffer is stored as zero bytes typed xml without reaching
			// EncodingDeterminator.
			if (payload.length() == 0) {
				final byte[] dummy = {};
				setMsgPayload(dummy, payloadType);
				return;
			}
			final EncodingDeterminator enc = new EncodingDeterminator(
					payload.toString());
			if (!enc.isKnownEncoding(true)) {
				// Error code 10 carries the rejected encoding name under the key "encoding".
				final BMException ex = new BMException(10);
				ex.addInformation("encoding", enc.getEncoding());
				throw ex;
			}
			byte[] data;
			try {
				data = payload.toString().getBytes(enc.getEncoding());
			} catch (final UnsupportedEncodingException e) {
				throw new BMException(e);
			}
			// The comparison is exact and case-sensitive, so only the string "UTF-8" takes the
			// setXMLMSGPayload branch; any other name is stored through setMsgPayload with the xml
			// type.
			if (enc.getEncoding().equals("UTF-8"))
				setXMLMSGPayload(data);
			else
				setMsgPayload(data, payloadType);
			// Returning here keeps XML input from also going through the UTF-8 path below.
			return;
		}
		try {
			// Any type other than "xml", including unregistered codes, gets UTF-8 bytes, and the
			// base class checks the type.
			setMsgPayload(payload.toString().getBytes("UTF-8"), payloadType);
		} catch (final UnsupportedEncodingException e) { // ignore since UTF-8 is always supported
		}
	}

	@Override
	public synchronized Object clone() throws CloneNotSupportedException {
		// Being synchronized, the copy is not taken while another synchronized method of this
		// object is changing the payload.
		return (BizProcMessage) super.clone();
	}

	/**
	 * A nil payload is an empty array, not null.
	 */
	public void setNilPayload() throws BMException {
		setMsgPayload(new byte[0], nilContent);
	}

	public void setBinaryPayload(final byte[] payload) throws BMException {
		super.setMsgPayload(payload, binaryContent);
	}

	public void setHTMLPayload(final byte[] payload) throws BMException {
		super.setMsgPayload(payload, htmlContent);
	}

	/**
	 * Synchronized so that the conversion and the following read act as one step against other
	 * synchronized methods on this object. The accessor goes straight to the conversion; main_
	 * passes null.
	 */
	private synchronized byte[] getXYZPayload(final String payloadType,
			final BizStoreAccessor acc) throws BMException {
		convert2PayloadType(payloadType, acc);
		return super.getMSGPayload();
	}

	public byte[] getBinaryPayload(final BizStoreAccessor acc)
			throws BMException {
		return getXYZPayload(binaryContent, acc);
	}

	public byte[] getHTMLPayload(final BizStoreAccessor acc) throws BMException {
		return getXYZPayload(htmlContent, acc);
	}

	/**
	 * The payload is converted to the txt type and then decoded. A null encoding decodes with the
	 * platform default charset, and an unsupported charset name is wrapped in a BMException.
	 */
	public StringBuffer getTextualPayload(final BizStoreAccessor acc,
			final String encoding) throws BMException {
		final byte[] result = getXYZPayload(textContent, acc);
		String ret;
		if (encoding == null)
			ret = new String(result);
		else
			try {
				ret = new String(result, encoding);
			} catch (final UnsupportedEncodingException e) {
				throw new BMException(e);
			}
		return new StringBuffer(ret);
	}

	/**
	 * The bytes come from getUtf8XmlPayload, so they are decoded as UTF-8 without asking for an
	 * encoding.
	 */
	public synchronized StringBuffer getTextualXMLPayload(final BizStoreAccessor acc)
			throws BMException {
		final byte[] result = getUtf8XmlPayload(acc);
		String ret;
		try {
			ret = new String(result, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			throw new BMException(e);
		}
		return new StringBuffer(ret);
	}

	/**
	 * The arguments are an input path, a target extension and an optional representation. For
	 * example, "order.xml json" gives fromType "XML", toType "JSON" and the output file
	 * "order.json".
	 */
	public static void main_(final String[] args) throws BMException {
		if (args.length < 2) {
			System.out
					.println("Usage: BizProcMessage <Input-File> <toConversion> [<toRepresentation>]");
			return;
		}
		final File inFile = new File(args[0]);
		if (!inFile.exists()) {
			System.out.println("InFile " + args[0] + " does not exist!");
			return;
		}
		// With no dot in the path, lastIndexOf returns -1. The whole path then becomes the type,
		// and the output file is just args[1]; for example, "data json" writes to "json".
		String fromType = args[0].substring(args[0].lastIndexOf(".")
				+ 1);
		fromType = fromType.toUpperCase(Locale.ENGLISH);
		String toType = args[1];
		toType = toType.toUpperCase(Locale.ENGLISH);
		final String toFile = args[0].substring(0,
				args[0].lastIndexOf(".") + 1)
				+ args[1];
		String viaRep = "MSG";
		if (args.length > 2) {
			viaRep = args[2];
			viaRep = viaRep.toUpperCase(Locale.ENGLISH);
		}
		System.out.println("Converting file " + args[0]);
		System.out.println("from type " + fromType);
		System.out.println("to file " + toFile);
		System.out.println("to type " + toType);
		System.out.println("via representation " + viaRep);
		// The file is read before the try, so only BMExceptions from the conversion and write are
		// printed below.
		final byte[] srcFile = FileHelper.readFile(args[0]);
		try {
			final BizProcMessage msg = new BizProcMessage(srcFile, fromType);
			// A null accessor is passed, so the conversion runs without a BizStoreAccessor.
			msg.convert2PayloadType(toType, null);
			final byte[] ret = msg.getMSGPayload();
			FileHelper.writeFile(toFile, ret);
		} catch (final BMException e) {
			System.out.println(e.toString());
		}
	}
}

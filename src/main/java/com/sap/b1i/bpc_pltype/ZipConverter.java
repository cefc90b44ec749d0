/*
 * Converts zip-style payloads to an XML document of entries and back again. In the zip-to-XML
 * direction, the entry comments are first read from the raw bytes. Each file entry is then
 * streamed, its path is split into dataset, group, document and alias, its bytes are converted to
 * XML through BizProcMessage, and the result is appended as a bfa:zipentry element under a bfa:io
 * root. The reverse direction parses that structure with a lazily built SAXDocSplitter and walks
 * parallel XPath result iterators one entry at a time. It converts each entry back to its payload
 * type and writes the resulting properties as the entry comment. Payloads flagged transparent, and
 * XML without entries, go through a shared UniversalBinConverter instead, and both public
 * conversions are synchronized because they share the splitter and fallback fields.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.BizStoreAccessor;
import com.sap.b1i.bizprocessor.BizStoreURI;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipConverter implements PayloadTypeConverter {

	/**
	 * Each subclass only fixes the payload-type abbreviation and keeps the default zip MIME type,
	 * so all of them share the same conversion code.
	 */
	public static class Zip extends ZipConverter {
		public Zip() {
			super("zip");
		}
	}
	public static class Sda extends ZipConverter {
		public Sda() {
			super("sda");
		}
	}
	public static class War extends ZipConverter {
		public War() {
			super("war");
		}
	}
	public static class Ear extends ZipConverter {
		public Ear() {
			super("ear");
		}
	}
	public static class Jar extends ZipConverter {
		public Jar() {
			super("jar");
		}
	}
	public static class Bst extends ZipConverter {
		public Bst() {
			super("bst");
		}
	}

	/**
	 * The payload type given here is what abbrevNChars returns, and it is written as the pltype
	 * attribute of the bfa:io root.
	 */
	public ZipConverter(String payloadType) {
		this.payloadType = payloadType;
		mimeType = "application/x-zip-compressed";
	}
	public ZipConverter(String payloadType, String mimeType) {
		this.payloadType = payloadType;
		this.mimeType = mimeType;
	}

	public void afterCreate(PLTProperties props) {}
	public void mustDestroy() {}

	public String getMIMEType() {return mimeType;}
	public String abbrevNChars() {return payloadType;}
	public String[] getConfigKeys() {return null;}

	/**
	 * Replaces cont.MSGpayload with UTF-8 XML. Each bpm.* flag is on only when its property is
	 * exactly "true", so a missing property or any other value counts as false.
	 */
	public synchronized void convertXXX2XML(ContentWrapper cont) throws Exception {
		String fsfriendly = cont.msgProps.getProperty("bpm.fsfriendly");
		if (fsfriendly == null) fsfriendly = "false";
		boolean fsfr = fsfriendly.equals("true");

		String unescape = cont.msgProps.getProperty("bpm.unescape");
		if (unescape == null) unescape = "false";
		boolean unesc = unescape.equals("true");

		String transparent = cont.msgProps.getProperty("bpm.transparent");
		if (transparent == null) transparent = "false";
		// convertXML2XXX sets this flag when it passed an entry-less document to the fallback, so
		// the bytes return through the same converter.
		if (transparent.equals("true")) {
			if (fallback == null) fallback = new UniversalBinConverter();
			fallback.convertXXX2XML(cont);
			return;
		}

		ByteArrayInputStream bIStr = new ByteArrayInputStream(cont.MSGpayload);
		ZipInputStream zIStr = new ZipInputStream(bIStr);
		XMLTagAssembler result = new XMLTagAssembler("bfa:io", "UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", cont.MSGpayload.length);
		result.appendAttribute("pltype", this.abbrevNChars());
		// Comments are taken from the raw bytes before streaming, then copied onto each entry by
		// name; an entry without a match gets null, which unzipEntry treats as an empty property
		// list.
		HashMap comments = readComments(cont.MSGpayload);
		ZipEntry zEnt = zIStr.getNextEntry();
		while (zEnt != null) {
			zEnt.setComment((String) comments.get(zEnt.getName()));
			unzipEntry(zEnt, zIStr, result, cont.acc, fsfr, unesc);
			zIStr.closeEntry();
			zEnt = zIStr.getNextEntry();
		}
		zIStr.close();
		result.close();
		String resStr = result.getResult().toString();
		byte[] retB = resStr.getBytes("UTF-8");
		cont.MSGpayload = retB;
	}

	private void unzipEntry(ZipEntry zEnt, ZipInputStream zIStr, XMLTagAssembler res, BizStoreAccessor acc, boolean fsfr, boolean unesc) throws Exception {
		// Directory entries produce no element, so only file entries appear in the XML.
		if (zEnt.isDirectory()) return;

		String entName = zEnt.getName();
		if (entName == null) throw new BizProcException(33);

		// this is the fallback, if 'bpm.pltype' is not defined in comment field
		String plType = "bin";

		// The type is taken from the last dot of the whole entry name and lowercased, e.g.
		// "ds/grp/Doc.XML" gives "xml"; a bpm.pltype property in the comment overrides it below.
		int lastPoint = entName.lastIndexOf('.');
		if (lastPoint != -1) {
			String tmp = entName.substring(lastPoint+1, entName.length());
			plType = tmp.toLowerCase(Locale.ENGLISH);
		}

		String dataset = "";
		String group = "";
		String docName = "";
		String alias = "";

		// Names are split on both '/' and '\'. Only names with at least three parts fill dataset,
		// group and docname from the last three parts; shorter names leave all four fields empty.
		String pathParts[] = entName.split("[/\\\\]");
		int parts = pathParts.length;
		if (parts >= 3) {
			dataset = pathParts[parts-3];
			group = pathParts[parts-2];
			docName = pathParts[parts-1];
			// Traced for "doc(al)..xml": ext is "xml", the ".." sits right before the last dot so
			// remExt is true, docName becomes "doc(al)", then the alias "al" is cut off, leaving
			// "doc", and no extension is re-added.
			if (fsfr) {
				String ext = "";
				lastPoint = docName.lastIndexOf(".");
				if (lastPoint != -1) ext = docName.substring(lastPoint + 1);
				boolean remExt = false;
				// A ".." marks an extension that processOneEntry appended as the payload type, so
				// it is dropped. A single-dot extension belongs to the document and is re-appended
				// after the alias is removed, e.g. "doc(al).txt" gives docName "doc.txt" and alias
				// "al".
				int last2Points = docName.lastIndexOf("..");
				if (last2Points != -1) {
					if (lastPoint == last2Points+1) remExt = true;
				}
				if (lastPoint != -1) {
					if (remExt) docName = docName.substring(0, last2Points);
					else        docName = docName.substring(0, lastPoint);	
				}
				alias = "unified";
				int closer = docName.lastIndexOf(")");
				if (closer != -1) {
					int opener = docName.lastIndexOf("(");
					if (opener != -1) {
						if (opener < closer) {
							alias = docName.substring(opener + 1, closer);
							docName = docName.substring(0, opener);
						}
					}
				}
				if (remExt == false) {
					if (ext.length() > 0) docName = docName + "." + ext;
				}
			}
			else {
				// Here the alias is read only when the name ends with ')'; it starts after the
				// first '(', e.g. "doc(al)" gives docName "doc" and alias "al".
				alias = "unified";
				int startAlias = docName.indexOf('(');
				if (startAlias != -1) {
					int endAlias = docName.lastIndexOf(")");
					if (endAlias == docName.length()-1) {
						String completeName = docName;
						docName = completeName.substring(0, startAlias);
						alias = completeName.substring(startAlias+1, completeName.length()-1);
					}
				}
			}
		}

		// try to get the plType from the comment field
		String comment = zEnt.getComment();
		if (comment == null) comment = "";
		// The comment text is parsed as a property list and later handed to the content
		// conversion.
		BFProperties props = new BFProperties(comment);

		String tmp = props.getProperty("bpm.pltype");
		if (tmp != null) plType = tmp;

		// URL-decoding is applied to every name part, including the type taken from the comment;
		// decode yields an empty string if the UTF-8 charset is reported unsupported.
		if (unesc) {

			entName = decode(entName);
			dataset = decode(dataset);
			group   = decode(group);
			docName = decode(docName);
			alias   = decode(alias);
			plType  = decode(plType);
		}

		XMLTagAssembler ent = res.attachTag("bfa:zipentry");
		ent.appendAttribute("entryname", entName);
		ent.appendAttribute("dataset", dataset);
		ent.appendAttribute("group", group);
		ent.appendAttribute("docname", docName);
		ent.appendAttribute("alias", alias);
		ent.appendAttribute("pltype", plType);
		// The raw comment is kept as an attribute, and processOneEntry restores it as the zip
		// entry comment.
		ent.appendAttribute("properties", comment);
		this.appendContent(zEnt, zIStr, ent, plType, props, acc);
		ent.close();
	}
	
	/**
	 * ZipInputStream reads the local headers only, which hold no entry comment: the comments (the
	 * entries' property lists) are taken from the central directory at the end of the data.
	 */
	private static HashMap readComments(byte[] zip) {
		HashMap ret = new HashMap();
		ByteBuffer bb = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
		// The search walks backward from the last offset where a 22-byte record still fits until
		// it finds the record signature; if none is found, no comments are returned.
		int end = zip.length - 22;
		while (end >= 0 && bb.getInt(end) != 0x06054b50) end--;
		if (end < 0) return ret;
		// Offset 16 of that record gives where the directory records start, and offset 10 gives
		// how many there are; the lengths are read unsigned via the 0xffff mask.
		int pos = bb.getInt(end + 16);
		for (int i = bb.getShort(end + 10) & 0xffff; i > 0; i--) {
			int nLen = bb.getShort(pos + 28) & 0xffff;
			int xLen = bb.getShort(pos + 30) & 0xffff;
			int cLen = bb.getShort(pos + 32) & 0xffff;
			// Each directory record has 46 fixed bytes followed by the name, extra field and
			// comment, so pos advances by their sum. Names and comments are decoded as UTF-8, and
			// a duplicated name keeps the later comment.
			ret.put(new String(zip, pos + 46, nLen, StandardCharsets.UTF_8),
			        new String(zip, pos + 46 + nLen + xLen, cLen, StandardCharsets.UTF_8));
			pos += 46 + nLen + xLen + cLen;
		}
		return ret;
	}

	private String decode(String data) {
		try {
			return URLDecoder.decode(data, "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	private void appendContent(ZipEntry zEnt, ZipInputStream zIStr, XMLTagAssembler res, String plType, BFProperties props, BizStoreAccessor acc) throws Exception {
		// The buffer starts at the declared size when it is known and below 10000 bytes; ZipEntry
		// reports -1 for an unknown size, which keeps the 10000 default.
		long declaredSize = zEnt.getSize();
		int eSize = 10000;
		if (declaredSize >= 0 && declaredSize < eSize) eSize = (int)declaredSize;
		ByteArrayOutputStream oStr = new ByteArrayOutputStream(eSize);
		byte[] buffer = new byte[10000];
		int offset = 0;
		// Reads until the stream reports -1, which marks the end of the current entry, not of the
		// archive.
		int read = zIStr.read(buffer, offset, 10000);
		while(read != -1) {
			oStr.write(buffer, 0, read);
			offset += read;
			read = zIStr.read(buffer, 0, 10000);
		}
		BizProcMessage msg = new BizProcMessage(oStr.toByteArray(), plType);
		msg.setBFProperties(props);
		// The raw entry bytes are converted to UTF-8 XML according to the entry's payload type and
		// its properties, then appended as a child document.
		byte[] converted = msg.getUtf8XmlPayload(acc);
		res.appendDocument(converted, true);
	}


	/**
	 * Always returns null; the zip bytes or fallback output are returned through cont.MSGpayload.
	 */
	public synchronized String convertXML2XXX(ContentWrapper cont) throws Exception {
		String fsfriendly = cont.msgProps.getProperty("bpm.fsfriendly");
		if (fsfriendly == null) fsfriendly = "false";
		boolean fsfr = fsfriendly.equals("true");

		// Builds the splitter on the first call only; later calls reuse it with the same XPath
		// expressions.
		this.CTor();
		byte[] msg = cont.MSGpayload;
		entries.process(msg);
		ByteArrayOutputStream bostr = new ByteArrayOutputStream();
		ZipOutputStream zostr = new ZipOutputStream(bostr);

		// Matches the child elements of each bfa:zipentry; if there are none, the document
		// describes no entries.
		SAXDocBase.ResultIterator zipEntry = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/*");
		if (zipEntry.hasNext() == false) {
			// no zip entries: let the binary fallback handle the payload and mark it transparent
			if (fallback == null) fallback = new UniversalBinConverter();
			fallback.convertXML2XXX(cont);
			// A non-empty fallback result is kept and flagged transparent, so convertXXX2XML later
			// routes it back through the fallback.
			if (cont.MSGpayload.length > 0) {
				cont.msgProps.setProperty("bpm.transparent", "true", false, true);
				return null;
			}
			// nothing left: produce a zip file with a single empty entry
			createEmpty(zostr);
			zostr.close();
			bostr.close();
			cont.MSGpayload = bostr.toByteArray();
			return null;
		}

		SAXDocBase.ResultIterator entryName    = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@entryname");
		SAXDocBase.ResultIterator dataset      = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@dataset");
		SAXDocBase.ResultIterator group        = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@group");
		SAXDocBase.ResultIterator docName      = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@docname");
		SAXDocBase.ResultIterator alias        = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@alias");
		SAXDocBase.ResultIterator pltype       = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@pltype");
		SAXDocBase.ResultIterator properties   = entries.getXPathExpressionResult("/bfa:io/bfa:zipentry/@properties");

		// The entry number starts at 1 and is reported when an attribute iterator runs out.
		int entryNo = 0;
		while (zipEntry.hasNext()) {
			entryNo++;
			this.processOneEntry(zostr, entryNo, 
			                     zipEntry, entryName, dataset, group, docName, 
			                     alias, pltype, properties, cont.acc, fsfr);
		}
		zostr.close();
		bostr.close();
		cont.MSGpayload = bostr.toByteArray();
		return null;
	}

	private void processOneEntry(ZipOutputStream zostr, int entryNo, 
			       SAXDocBase.ResultIterator zipEntry, SAXDocBase.ResultIterator entryName, SAXDocBase.ResultIterator dataSet,
		         SAXDocBase.ResultIterator group, SAXDocBase.ResultIterator docName, SAXDocBase.ResultIterator alias,
		         SAXDocBase.ResultIterator pltype, SAXDocBase.ResultIterator properties,
		         BizStoreAccessor acc, boolean fsfr) throws Exception {
        
		String zipEntry_   = this.getResult(zipEntry, entryNo);
		String entryName_  = this.getResult(entryName, entryNo);
		String dataset_    = this.getResult(dataSet, entryNo);
		String group_      = this.getResult(group, entryNo);
		String docName_    = this.getResult(docName, entryNo);
		String alias_      = this.getResult(alias, entryNo);
		String pltype_     = this.getResult(pltype, entryNo);
		String properties_ = this.getResult(properties, entryNo);

		// An empty pltype attribute defaults to "bin"; otherwise the value is lowercased, as on
		// the unzip side.
		if (pltype_.length() == 0) pltype_ = "bin";
		else                       pltype_ = pltype_.toLowerCase(Locale.ENGLISH);

		String finalName = entryName_;

		// An explicit entry name is used as-is; only an empty one is rebuilt from the other
		// attributes.
		if (entryName_.length() == 0) {

			// entry name empty, create filename from dataset, group, docName, alias, plType
			BizStoreURI uri = new BizStoreURI(dataset_, group_, docName_, alias_, true);

			// Traced: dataset "ds", group "grp", document "doc", alias "al" and type "xml" give
			// "ds/grp/doc(al)..xml", while document "doc.txt" gives "ds/grp/doc(al).txt". These
			// are the forms unzipEntry parses back when bpm.fsfriendly is set.
			if (fsfr) {

				// 'filesystem-friendly' version
				StringBuffer ret = new StringBuffer();
				ret.append(uri.getDataset());
				ret.append("/");
				ret.append(uri.getGroup());
				ret.append("/");

				String docWoExt = uri.getDocument();
				int lastPoint = docWoExt.lastIndexOf(".");
				if (lastPoint == -1) {
					ret.append(docWoExt);
					if (alias_.length() > 0) {
						ret.append("(");
						ret.append(uri.getAlias());
						ret.append(")");
					}
					ret.append("..");
					ret.append(pltype_);
				}
				else {
					ret.append(docWoExt.substring(0, lastPoint));
					if (alias_.length() > 0) {
						ret.append("(");
						ret.append(uri.getAlias());
						ret.append(")");
					}
					ret.append(".");
					ret.append(docWoExt.substring(lastPoint + 1));
				}
				finalName = ret.toString();
			}
			else {
				// Without an alias the unified URI is used, otherwise the canonical one, and the
				// first character of the URI string is dropped.
				if (alias_.length() == 0) finalName = uri.getUnifiedURI(true);
				else                      finalName = uri.getCanonicalURI(true);
				finalName = finalName.substring(1);
			}
			// Separators are switched to the platform's file separator; unzipEntry splits on both
			// '/' and '\', so either form reads back.
			finalName = finalName.replace('/', File.separatorChar);
		}

		// The entry markup gets an XML declaration and is converted to the target payload type
		// using the stored properties.
		BizProcMessage tmp = new BizProcMessage(mkXMLMsg(zipEntry_, "UTF-8"), "xml");
		BFProperties props = new BFProperties(properties_);
		tmp.setBFProperties(props);
		tmp.convert2PayloadType(pltype_, acc);
		byte[] payload = tmp.getMSGPayload();
		// Takes back the properties that remain on the message after conversion; they become the
		// entry comment, which readComments recovers on the way back.
		BFProperties outProps = tmp.setBFProperties(null);
		String outPropsS = outProps.getProperties(false, 0);
		ZipEntry currEnt = new ZipEntry(finalName);
		currEnt.setComment(outPropsS);
		zostr.putNextEntry(currEnt);
		zostr.write(payload);
		zostr.closeEntry();
	}

	private StringBuffer mkXMLMsg(String markup, String encoding) {
		StringBuffer ret = new StringBuffer(markup.length() + 100);
		ret.append("<?xml version=\"1.0\" encoding=\"");
		ret.append(encoding);
		ret.append("\"?>");
		ret.append(markup);
		return ret;
	}

	/**
	 * All iterators advance in lockstep, one value per call, so the nth value of each belongs to
	 * the nth entry. When one runs out, exception 34 is thrown with the entry number.
	 */
	private String getResult(SAXDocBase.ResultIterator it, int line) throws Exception {
		SAXDocRetriever.ResultPlusNSList nsl = (SAXDocRetriever.ResultPlusNSList)it.next();
		if (nsl == null) {
			BizProcException ex = new BizProcException(34);
			ex.addInformation("entryNo", "" + line);
			throw ex;	
		} 
		return nsl.result.toString();
	}

	private void createEmpty(ZipOutputStream zostr) throws Exception {
		// The single entry has no content.
		ZipEntry zEnt = new ZipEntry("can_be_deleted");
		zostr.putNextEntry(zEnt);
		zostr.closeEntry();
	}
	
	/**
	 * Lazily sets up the splitter with the bfa namespace, the element expression and one
	 * multi-value expression per attribute; the xml field doubles as the "already built" marker.
	 */
	private void CTor() throws Exception {
		if (xml != null) return;
		xml = new XMLHandler();
		entries = new SAXDocSplitter(xml, true);
		entries.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
		entries.addXPathExpression("/bfa:io/bfa:zipentry/*", false);
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@entryname");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@dataset");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@group");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@docname");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@alias");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@pltype");
		entries.addXPathMValuesExpression("/bfa:io/bfa:zipentry/@properties");
	}

	/**
	 * Created on first use and reused by both conversion directions.
	 */
	private UniversalBinConverter fallback = null;

	private String payloadType;
	private String mimeType;

	/**
	 * Created together by CTor and shared across calls, which is why the conversions are
	 * synchronized.
	 */
	private XMLHandler xml        = null;
	private SAXDocSplitter entries        = null;


	/**
	 * The target name swaps a three-letter extension, e.g. "in.zip" becomes "in.xml" and "in.xml"
	 * becomes "in.zip"; an "xml" source is zipped, and anything else is unzipped.
	 */
	public static void main_(String[] args) {
		if (args.length == 0) {
			System.out.println("Usage: ZipConverter <inputfile>");
			return;
		}
		String srcName = args[0];
		String base = srcName.substring(0, srcName.length() - 4);
		String sExt = srcName.substring(srcName.length() - 3, srcName.length());
		String dExt = sExt.equals("xml") ? "zip" : "xml";
		String dstName = base + "." + dExt;
		System.out.println("Converting file " + srcName + " to " + dstName);
		byte msg[] = FileHelper.readFile(srcName);
		if (msg == null) {
			System.out.println("Error: Source-File " + srcName + " could not be read!");
			return;
		}
		ZipConverter conv = new ZipConverter("zip");

		BFProperties props = new BFProperties();
		props.setProperty("bpm.transparent", "truhe", false, false);
		ContentWrapper content = new ContentWrapper(msg, sExt, props, null);

		try {
			if (sExt.equals("xml")) {
				conv.convertXML2XXX(content);
			}
			else {
				conv.convertXXX2XML(content);
			}
		}
		catch(Exception ex) {
			System.out.println(ex.toString());
			return;
		}
		FileHelper.writeFile(dstName, content.MSGpayload);
		System.out.println("Done!");
	}
}

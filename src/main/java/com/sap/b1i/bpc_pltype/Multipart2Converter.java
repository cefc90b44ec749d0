/*
 * Converts MIME multipart messages ("mum" for multipart/mixed, "mur" for multipart/related) to and
 * from an XML form in which each bfa:part holds one body part with its content ID, content type,
 * payload type, start flag and properties. convertXXX2XML parses the raw bytes with javax.mail,
 * turns each part into UTF-8 XML through a BizProcMessage of the payload type the converter pool
 * assigns to its content type, and nests it under bfa:io. convertXML2XXX runs a lazily built
 * SAXDocSplitter over the XML, rebuilds each part in processOneEntry and writes a multipart
 * delimited by the fixed BOUNDARY. Both are synchronized because the splitter is shared instance
 * state.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BasicMessageInternal;
import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.BizStoreAccessor;
import com.sap.b1i.bizprocessor.PLTConvPool;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * MultiPart2 Converter
 * <p>The xml form of multipart data looks like this:<p>
 * <blockquote><pre>
 * &lt?xml version="1.0" encoding="UTF-8"?>
 * &ltbfa:io pltype="mum" xmlns:bfa="urn:com.sap.b1i.bizprocessor:bizatoms">
 * &ltbfa:part properties="" start="" pltype="..." contenttype="..." contentID="...">...
 * &lt/bfa:part>
 * &lt/bfa:io>
 * </pre></blockquote>
 * @see Mum 
 * @see Mur 
 */
public class Multipart2Converter implements PayloadTypeConverter
{

	/**
	 * Either "mum" or "mur"; it selects the multipart subtype and whether Content-ID and start
	 * handling apply.
	 */
	private String payloadType;
	/**
	 * Created once by CTor and reused; a non-null value marks the splitter as ready.
	 */
	private XMLHandler xml = null;
	/**
	 * Its registered XPath strings must match, character for character, the ones queried in
	 * convertXML2XXX.
	 */
	private SAXDocSplitter entries = null;
	/**
	 * Every generated multipart uses this one boundary, both as the part delimiter and in the
	 * reported content type.
	 */
	private static final String BOUNDARY = "061030083021452186360A13261D02ED";
	private static final String CRLF = "\r\n";

	public static class Mum extends Multipart2Converter
	{
		public Mum()
		{
			super("mum");
		}
	}

	public static class Mur extends Multipart2Converter
	{
		public Mur()
		{
			super("mur");
		}
	}

	/**
	 * Read-only DataSource over an in-memory payload, used only so MimeMultipart can parse it.
	 */
	private static class PltConvMultipartDataSource implements DataSource
	{
		String contentType;
		InputStream inputStream;
	
		private PltConvMultipartDataSource( byte[] payload, String cntType) throws UnsupportedEncodingException
		{
			this.inputStream = new ByteArrayInputStream( payload);
			contentType = cntType;
		}
	
		public InputStream getInputStream() throws IOException
		{
		  // Returns the stream created in the constructor every time, so the bytes can be consumed
		  // only once.
		  return this.inputStream;
		}
	
		public OutputStream getOutputStream() throws IOException
		{
		  return null;
		}
	
		public String getContentType()
		{
		  return this.contentType;
		}
	
		public String getName()
		{
		  return "PltConvMultipartDataSource";
		}
	}



	/**
	 * Setting the inherited contentType to carry BOUNDARY makes writeTo delimit the parts with the
	 * constant rather than a generated boundary.
	 */
	private static class PltConvMimeMultipart extends MimeMultipart
	{
		private transient ContentType type;

		private PltConvMimeMultipart(String subtype )
		{
			super( subtype);
			// The subtype may already contain start and type parameters appended by
			// processOneEntry; the boundary parameter is added after them.
			type = new ContentType( "multipart", subtype, null);
			type.setParameter( "boundary", BOUNDARY);
			this.contentType = type.toString();
		}
	}

	/**
	 * <p>Constructor for Multipart2Converter</p>
	 * @param plType Payloadtype of the converter. Supported values are<br>
	 * "mum" for multipart/mixed, "mur" for multipart/related
	 */
	protected Multipart2Converter(String plType)
	{
		payloadType = plType;
	}

	/**
	 * Builds the handler and splitter on the first XML-to-multipart conversion; later calls return
	 * at once because xml is already set.
	 */
	private void CTor() throws Exception
	{

    if (xml!=null)
        return;

    xml = new XMLHandler();
    
    // create a sax document splitter to split the document into its parts
    
    entries = new SAXDocSplitter( xml, true);
    entries.setNSList( "xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'" );
    // The attribute expressions below each collect one value per part in document order, which
    // keeps them aligned with this part markup when processOneEntry reads them.
    entries.addXPathExpression( "/bfa:io/bfa:part/*");
    entries.addXPathMValuesExpression("/bfa:io/bfa:part/@contentID");
    entries.addXPathMValuesExpression("/bfa:io/bfa:part/@pltype");
    entries.addXPathMValuesExpression("/bfa:io/bfa:part/@start");
    entries.addXPathMValuesExpression("/bfa:io/bfa:part/@properties");
	}


	public void afterCreate(PLTProperties props)
	{

		return;
	}

	public void mustDestroy()
	{

		return;
	}

	/**
	 * Method getMIMEType
	 *
	 *
	 * @return MIME type string of the converter including the boundary, e.g. "multipart/mixed; boundary=...".
	 *
	 */
	public java.lang.String getMIMEType()
	{

		// Example for "mum": multipart/mixed; boundary= followed by BOUNDARY.
		return getPlainMimeType() + "; boundary=" + BOUNDARY;
	}

	private String getPlainMimeType()
	{
		if (payloadType.equals( "mum"))
			return "multipart/mixed";
		else if (payloadType.equals( "mur"))
			return "multipart/related";
		else
			return "";
	}

	/**
	 * Method abbrevNChars
	 *
	 *
	 * @return The payload type abbreviation, "mum" or "mur".
	 *
	 */
	public java.lang.String abbrevNChars()
	{

		return payloadType;
	}

	/**
	 * Method getConfigKeys
	 *
	 *
	 * @return <strong>null</strong>, the converter has no configurable properties
	 *
	 */
	public java.lang.String[] getConfigKeys()
	{

		return null;
	}

	/**
	 * Method convertXXX2XML
	 *
	 *
	 * @param payload ContentWrapper, containing the payload and attached properties.<br>
	 * The wrapper is mutable, so the payload is replaced by its xml form.
	 * @exception Exception
	 *
	 */
	public synchronized void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload)
	    throws Exception
	{

		byte[] payloadB = payload.MSGpayload;
		String cntType = payload.msgProps.getProperty( "httpheader.content-type");
		if ( cntType == null)
			cntType = "";
		if( cntType.length() == 0)
			cntType = this.getPlainMimeType();
		// MimeMultipart takes the boundary from cntType, which is why the incoming header is
		// preferred over the plain type.
		MimeMultipart mimu = new MimeMultipart( new PltConvMultipartDataSource( payloadB, cntType));
		String startCid = "";
		if ( payloadType.equals( "mur"))
		{
			StringTokenizer stk = new StringTokenizer( cntType, " ;");
			while( stk.hasMoreElements())
			{
				String curr = stk.nextToken();
				int startInd = curr.indexOf( "start=");
				if ( startInd != -1)
				{
					// Example: the token start="<root@x>" gives "<root@x>" after the six
					// characters of start=, then root@x once the quotes and angle brackets are
					// removed; the first matching token wins.
					startCid = curr.substring( startInd + 6);
					if ( startCid.startsWith( "\"") && startCid.endsWith( "\""))
						startCid = startCid.substring( 1, startCid.length() - 1);
					if ( startCid.startsWith( "<") && startCid.endsWith( ">"))
						startCid = startCid.substring( 1, startCid.length() - 1);
					break;
				}
			}
		}
		// Initial capacity is twice the raw payload length, only a size estimate for the growing
		// XML.
		XMLTagAssembler result = new XMLTagAssembler( "bfa:io",
			"UTF-8", "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",
			payload.MSGpayload.length *2);
		result.appendAttribute("pltype", payloadType );

		int pCnt = mimu.getCount();
		for ( int i=0; i<pCnt; i++)
		{
			BodyPart bp = mimu.getBodyPart( i);
			String contentType = bp.getContentType();
			InputStream istr = bp.getInputStream();
			ByteArrayOutputStream ostr = new ByteArrayOutputStream();
			int read;
			byte[] buffer = new byte[8096];
			// Copies the decoded part body into memory; the loop ends on the first read that
			// returns 0 or -1.
			do {
				read = istr.read( buffer);
				if (read > 0)
					ostr.write( buffer, 0, read);
			} while ( read > 0);
			byte[] data = ostr.toByteArray();
			String dstEnc = null;
			// Example: text/plain; charset="ISO-8859-1" yields ISO-8859-1, since the search
			// ignores case, the value ends at the next space or semicolon, and surrounding quotes
			// are removed.
			String lowerCase = contentType.toLowerCase( Locale.ENGLISH);
			int encodingStart = lowerCase.indexOf( "charset=");
			if (encodingStart != -1)
			{
				dstEnc = contentType.substring( encodingStart + 8);
				StringTokenizer stk = new StringTokenizer( dstEnc, " ;");
				if ( stk.hasMoreElements())
					dstEnc = stk.nextToken();
				if ( dstEnc.startsWith( "\"") && dstEnc.endsWith( "\""))
					dstEnc = dstEnc.substring( 1, dstEnc.length() - 1);
			}
			PLTConvPool pool = BasicMessageInternal.getPLTConverterPool();
			// The payload type found for the content type both converts the bytes and is written
			// to the pltype attribute, so convertXML2XXX converts the part back to the same type.
			PLTConvPool.ConvNode node = pool.getConvByMimeType( contentType, true);
			BizProcMessage bpm = new BizProcMessage( data, node.plType);
			if ( dstEnc != null)
				bpm.setProperty( "bpm.encoding", dstEnc);
			data = bpm.getUtf8XmlPayload( payload.acc);
			XMLTagAssembler partEntry = result.attachTag( "bfa:part");
			String cID = "";
			// Only the first Content-ID header is used; quotes and then angle brackets are
			// removed, so <a@b> is stored as a@b, and processOneEntry adds the brackets back.
			String[] vals = bp.getHeader( "Content-ID");
			if( vals != null)
				cID = vals[0];
			if ( cID.startsWith("\"") && cID.endsWith( "\""))
				cID = cID.substring( 1, cID.length() - 1);
			if ( cID.startsWith( "<") && cID.endsWith( ">"))
				cID = cID.substring( 1, cID.length() - 1);
			partEntry.appendAttribute( "contentID", cID);
			partEntry.appendAttribute( "contenttype", contentType);
			partEntry.appendAttribute( "pltype", node.plType);
			String start = "";
			// When the header named no start part, the first part with a non-empty Content-ID
			// becomes the start part and earlier parts without an ID get "false"; for "mum" start
			// stays empty.
			if ( payloadType.equals( "mur"))
			{
				if ( startCid.length() == 0)
					startCid = cID;
				start = "false";
				if ( startCid.length() > 0)
				{
					if ( startCid.equals( cID))
						start = "true";
				}
			}
			partEntry.appendAttribute( "start", start);
			partEntry.appendAttribute( "properties", "");
			// If the part's XML cannot be embedded, conversion stops with BizProcException 30 and
			// the payload is left unchanged.
			if ( partEntry.appendDocument( data, true) == false)
				throw new BizProcException( 30);
			partEntry.close();
		}
		result.close();

		String resStr = result.getResult().toString();
		byte[] retB = resStr.getBytes("UTF-8");
		payload.MSGpayload = retB;
	}

	/**
	 * Method convertXML2XXX
	 *
	 *
	 * @param payload ContentWrapper, containing the payload and attached properties.<br>
	 * The wrapper is mutable, so the payload is replaced by the multipart message
	 * and the content-type property is set.
	 * @exception Exception
	 *
	 * @return Always <strong>null</strong>.
	 *
	 */
	public synchronized String convertXML2XXX(PayloadTypeConverter.ContentWrapper payload)
	    throws Exception
	{
		CTor();

		byte[] msg = payload.MSGpayload;

		// Parsing the whole message fills the result iterators read below.
		entries.process(msg);

		SAXDocBase.ResultIterator part     = entries.getXPathExpressionResult( "/bfa:io/bfa:part/*");
		SAXDocBase.ResultIterator contID   = entries.getXPathExpressionResult( "/bfa:io/bfa:part/@contentID");
		SAXDocBase.ResultIterator pltype   = entries.getXPathExpressionResult( "/bfa:io/bfa:part/@pltype");
		SAXDocBase.ResultIterator start    = entries.getXPathExpressionResult( "/bfa:io/bfa:part/@start");
		SAXDocBase.ResultIterator properties = entries.getXPathExpressionResult( "/bfa:io/bfa:part/@properties");

		// With no part children nothing is written: the payload stays the XML input and no content
		// type is set.
		if( part.hasNext())
		{
			Vector bodyParts =  new Vector();
			StringBuffer cntType = new StringBuffer();
			if ( payloadType.equals( "mum"))
				cntType.append("mixed");
	    if ( payloadType.equals( "mur"))
				cntType.append( "related");
			boolean startDetected = false;
			int partNo = 0;
			while( part.hasNext())
			{
				partNo++;
        // The returned flag carries forward, so only the first part marked start="true" adds the
        // start and type parameters.
        startDetected = processOneEntry( bodyParts, cntType, partNo, startDetected,
          part, contID, pltype, start, properties, payload.acc);
			}

			PltConvMimeMultipart mimu = new PltConvMimeMultipart( cntType.toString());

			for (int i = 0; i < bodyParts.size (); i++)
			{
				mimu.addBodyPart( (MimeBodyPart) bodyParts.get ( i));
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			mimu.writeTo( bos);
			payload.MSGpayload = bos.toByteArray();
			// Example for a related message whose start part has ID root: multipart/related;
			// start="<root>"; type="..."; boundary= followed by BOUNDARY.
			String fullContentType = "multipart/" + cntType.toString() +
			  "; boundary=" + BOUNDARY;
			payload.msgProps.setProperty( "httpheader.content-type", fullContentType, false, true);
		}

		return null;
	}

	/**
	 * Takes exactly one value from each iterator, so successive calls stay on the same part across
	 * all five; it returns the updated start flag.
	 */
	private boolean processOneEntry(Vector bodyParts, StringBuffer cntType, int partNo, boolean startDetected,
	  SAXDocBase.ResultIterator part, SAXDocBase.ResultIterator contID, SAXDocBase.ResultIterator pltype, SAXDocBase.ResultIterator start,
    SAXDocBase.ResultIterator properties, BizStoreAccessor acc)
	  throws Exception
	{
    String partXml      = getResult(part, partNo);
    String contentId   = getResult(contID, partNo);
    String plType       = getResult(pltype, partNo);
    String startValue     = getResult(start, partNo);
    String propertiesValue = getResult(properties, partNo);

    // A missing pltype means "bin"; other values are lower-cased so "XML" and "xml" match.
    if( plType.length() == 0)
      plType = "bin";
    else
      plType = plType.toLowerCase( Locale.ENGLISH) ;
    // wrap the part markup into a standalone xml document

    BizProcMessage tmp = new BizProcMessage(mkXMLMsg(partXml, "UTF-8"), "xml");
    BFProperties props = new BFProperties( propertiesValue);
    tmp.setBFProperties( props);
    tmp.convert2PayloadType( plType, acc);

    byte[] payload = tmp.getMSGPayload( );
    // The converted part's full MIME type becomes its Content-Type header and, for the start part,
    // the type parameter.
    String cnType = tmp.getFullMIMEType();
    InternetHeaders ih1 = new InternetHeaders();
    ih1.addHeader( "Content-Type", cnType );
    if( payloadType.equals( "mur"))
    {
		  ih1.addHeader( "Content-ID", "<" + contentId + ">" );
			if ( startValue.equals( "true") && startDetected == false)	// There is only one 'true' allowed
			{
				cntType.append( "; start=\"<" + contentId + ">\"; type=\"" + cnType + "\"");
				startDetected = true;
			}
		}
		MimeBodyPart mbp = new MimeBodyPart ( ih1, payload);
		bodyParts.add ( mbp);
		return startDetected;
	}

  /**
   * Each call advances the iterator by one; a null result means fewer values than parts and is
   * reported as BizProcException 134 with the 1-based part number.
   */
  private String getResult(SAXDocBase.ResultIterator it, int line) throws Exception
  {
    SAXDocRetriever.ResultPlusNSList nsl = (SAXDocRetriever.ResultPlusNSList) it.next();
    if ( nsl == null)
    {
		  BizProcException ex = new BizProcException ( 134);
      ex.addInformation("partNo", "" + line);
      throw ex;
    }
    return nsl.result.toString();
  }

	/**
	 * The declaration makes the part markup parseable as a standalone document; the extra 100
	 * characters of capacity leave room for it.
	 */
	private StringBuffer mkXMLMsg( String markup, String encoding)
	{
		StringBuffer ret = new StringBuffer( markup.length() + 100);
		ret.append( "<?xml version=\"1.0\" encoding=\"");
		ret.append( encoding);
		ret.append( "\"?>");

		ret.append( markup);

		return ret;
	}

	/**
	 * This main-routine takes a multipart/mixed file
	 * and writes its xml form to &lt;inputfile&gt;.xml.
	 *
	 * @param args command line arguments
	 */
	public static void main( String[] args)
	{
		if ( args.length == 0)
		{
			System.out.println( "Usage: MultiPart2Converter <inputfile>");
			return;
		}

		byte[] srcMsg = FileHelper.readFile(args[0]);
		if ( srcMsg == null)
		{
			System.out.println( "Error: Source-File " + args[0] + " could not be read!");
			return;
		}
		String dstName = args[0] + ".xml";
		try
		{
			new BizProcMessage();
			Multipart2Converter conv = new Multipart2Converter.Mum();
			BFProperties msgProps = new BFProperties();
			// The properties are empty, so convertXXX2XML falls back to the plain multipart/mixed
			// type.
			PayloadTypeConverter.ContentWrapper cont = new ContentWrapper( srcMsg, "mum", msgProps, null);
			conv.convertXXX2XML( cont);
			FileHelper.writeFile( dstName, cont.MSGpayload);
		}
		catch ( Exception ex)
		{
			System.out.println( ex.toString() );
			return;
		}
		System.out.println( "Done!");


	}
}

package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLHandlerSupplier;

import java.io.Serializable;

import org.w3c.dom.Document;

/** Basic message abstraction of BizProcessor
 *  Class instances carry arbitrary payloads
 *  along with BizFlow related information (e.g. type
 *  id, message Initiator, etc.)
 *  Message handling primitives (clone(), size(), convert2PayloadType(),
 *  etc are also included in this class.)
 */
public abstract class BasicMessage implements Serializable {

	private XMLHandlerSupplier supplier=null;
	private XMLHandler xmlHandler = null;
	private XMLHandler.DocumentManipulator docMan  = null;

	/**
	 * Starts empty rather than null, but setMsgPayload and the constructors may still store null.
	 */
	private byte[]      MSGpayloadData = new byte[0] ;
	private String      payloadType = "";
	private String      uri = ""; // may be "" though!
	private String      initiator = "[----]B1iP_BizProcessor";
	private BFProperties   msgProps = new BFProperties();
	private String      appliedEncoding = null;
	/**
	 * True only while the payload is internal XML. That comes from the byte[] constructor,
	 * setXMLMSGPayload or pass1 of a conversion.
	 */
	private boolean      isIntXML = false;

	 //
	 // MANAGEMENT BEGINS HERE
	 //

	/** creates an empty message with given PL type.
	 */
	protected BasicMessage(String payloadType){
		this.payloadType = payloadType;
	}

	/** creates a new message with given binary payload of given PL type
	 */
	protected BasicMessage(byte[] payload, String payloadType){
		this.payloadType = payloadType;
		MSGpayloadData = payload;
	}

	/** creates a message container with given UTF-8 byte stream
	 *  the newly created message has set the "xml" type.
	 */
	protected BasicMessage(byte[] payload){
		payloadType = xmlContent;
		MSGpayloadData = payload;
		isIntXML = true;
	}

	/**
	 * Creates the handler and its manipulator once per instance, and only on first need.
	 */
	private void initXMLStuff(){
		if (xmlHandler == null){
			xmlHandler = new XMLHandler();
			xmlHandler.setXMLHandlerSupplier(supplier);
			docMan = xmlHandler.getDocumentManipulator(false);
		}
	}

	/** creates a copy of the current message including its properties
	 *  and payload. The clone is an independent message.
	 * @return the cloned message.
	 * @throws CloneNotSupportedException if runtime error occured.
	 */
	public synchronized Object clone() throws CloneNotSupportedException{
		BasicMessage    copy = null;

		copy = (BasicMessage)super.clone();

		// super.clone() copies references, so without this the copy would share the parser state.
		// initXMLStuff() builds fresh objects on first use.
		copy.xmlHandler = null; // will renew on next use!!!
		copy.docMan = null; // will renew on next use!!!
		copy.msgProps = msgProps.cloneCurrent(1);
		// After super.clone() this array is still the original's. The new array keeps byte changes
		// in one message from showing in the other. A null payload stays null.
		if (copy.MSGpayloadData != null){
			// deep copy of the payload
			copy.MSGpayloadData = new byte[MSGpayloadData.length];
			System.arraycopy(MSGpayloadData, 0, copy.MSGpayloadData, 0, MSGpayloadData.length);
		}

		return copy;
	}

	/** Replaces the whole set of BF managed individual properties.
	 *  A null argument leaves the current set unchanged.
	 * @param newProps is the new BF properties web to be used.
	 * @return the previous property set.
	 */
	public synchronized BFProperties setBFProperties(BFProperties newProps){
		// When newProps is null the current set is returned and kept.
		BFProperties tmp = msgProps;
		if (newProps != null) msgProps = newProps;
		return tmp;
	}

	/** sets the container property with the specified
	 *  keyword (name) value. Protected names cannot be set this way.
	 * @param name is the name for property to be defined.
	 * @param value is the String property value in UTF-16.
	 * @return true if succesful, false if e.g. property cannot be set
	 */
	public synchronized boolean setProperty(String name, String value) {
		// Differs from setPrivilegedProperty only in the third argument, which is false here. The
		// boolean result is passed through.
		return msgProps.setProperty(name, value, false, true);
	}

	/** sets the container property with the specified
	 *  keyword (name) value. Same as "setProperty" but sets also protected names.
	 * @param name is the name for property to be defined.
	 * @param value is the String property value in UTF-16.
	 */
	public synchronized void setPrivilegedProperty(String name, String value){
		msgProps.setProperty(name, value, true, true);
	}

	/** returns the container property with the
	 *  specified keyword (name)
	 *
	 * @param name is the name of a property to return.
	 * @return NULL if property does not exist
	 */
	public synchronized String getProperty(String name) {
		return msgProps.getProperty(name);
	}

	/** Returns names of filtered Container Properties of this message.
	 *  The getter mode defines the properties to be returned.
	 * @param getMode defines what group of properties are to be returned.
	 * @return a String array of property names
	 */
	public synchronized String[] enumProperties(int getMode){
		return msgProps.enumProperties(getMode);
	}

	/** Returns actual URI of BasicMessage.
	 * @return the URI or "" (length() == 0)
	 */
	public synchronized String getURI(){
		return uri;
	}

	/** Sets the URI for message persistency purposes.
	 *
	 * @param uri the URI to be set
	 */
	public synchronized void setURI(String uri){
		this.uri = uri;
	}

	/** Returns the Initiator of message processing
	 * @return the initiator
	 * @see setInitiator
	 */
	public synchronized String getInitiator(){
		return initiator;
	}

	/** Sets the Initiator of message processing, allowing
	 *  tracing of the message's way through the BizFlow components.
	 * @param initiator the string to set
	 */
	public synchronized void setInitiator(String initiator){
		this.initiator = initiator;
	}

	/** Returns actual size of message e.g. how many bytes are needed to hold
	 *  current message in its explicit form (byte[]).
	 * @return the size in bytes.
	 */
	public synchronized int size(){
		// The payload can be null through setMsgPayload or a constructor.
		if (MSGpayloadData == null){
			return 0;
		}else{
			return MSGpayloadData.length;
		}
	}

	/**
	 * Creates the handler if needed before handing it the supplier, and returns the previous
	 * supplier.
	 */
	synchronized XMLHandlerSupplier setXMLHandlerSupplier(XMLHandlerSupplier newSupplier){
		XMLHandlerSupplier oldSupplier = this.supplier;
		this.supplier = newSupplier;
		initXMLStuff();
		xmlHandler.setXMLHandlerSupplier(this.supplier);
		return oldSupplier;
	}

	/** returns the MIME type registered for this message's PL type.
	 * @param fallback the flag indicating the default PL type to be used if there is no bijection.
	 *
	 * @return the MIME type or an empty string ("") if not known
	 */
	public synchronized String  getMIMEType(boolean fallback){
		PLTConvPool.ConvNode node = pltCnv.getPlTypeInfo(payloadType, fallback);
		if (node == null) return "";
		else return node.mimeType;
	}

	/** returns the MIME type registered for this message's PL type.
	 *  The default bijection is used if this message's payload type does not have specific one.
	 * @return the MIME type or an empty string ("") if not known
	 */
	public String getMIMEType(){
		return this.getMIMEType(true);
	}

	/** returns the full MIME type registered for this message's PL type.
	 * @param fallback the flag indicating the default PL type to be used if there is no bijection.
	 *
	 * @return the full MIME type or an empty string ("") if not known
	 */
	public synchronized String  getFullMIMEType(boolean fallback){
		PLTConvPool.ConvNode node = pltCnv.getPlTypeInfo(payloadType, fallback);
		if (node == null) return "";
		else return node.fullMimeType;
	}

	/** returns the full MIME type registered for this message's PL type.
	 *  The default bijection is used if this message's payload type does not have specific one.
	 * @return the full MIME type or an empty string ("") if not known
	 */
	public String  getFullMIMEType(){
		return getFullMIMEType(true);
	}

	//
	// MANAGEMENT ENDS HERE
	// MESSAGE ENCODING/DECODING BEGINS HERE
	//

	/** converts the payload to internal XML and returns it as byte array.
	 *  The message itself is converted as well.
	 * @param acc is the actual BizStore reference.
	 * @return the encoded payload
	 */
	public synchronized byte[] getUtf8XmlPayload(BizStoreAccessor acc) throws BMException{
		// Returns the array the message holds, not a copy. Changes to it change the message.
		convert2PayloadType(xmlContent, true, acc);
		return this.MSGpayloadData;
	}

	/** converts the current payload to the desired PL type.
	 *
	 * @param payloadType the new PL type
	 * @param acc is the actual BizStore reference.
	 * @throws BMException if no converter is available or conversion fails
	 */
	public synchronized void convert2PayloadType(String payloadType, BizStoreAccessor acc) throws BMException{
		convert2PayloadType(payloadType, false, acc);
	}

	/** converts the current payload to the desired PL type.
	 *  Conversion goes through XML: first from the current type to XML,
	 *  then from XML to the requested type, as needed.
	 *
	 * @param payloadType - the new PL type
	 * @param toIntXML - true requests internal XML when converting to "xml"
	 * @param acc is the actual BizStore reference.
	 *
	 * @throws BMException if no converter is available or conversion fails
	 */
	public synchronized void convert2PayloadType(String payloadType, boolean toIntXML, BizStoreAccessor acc) throws BMException{

		// pass1 turns the current payload into internal XML and pass2 turns XML into the requested
		// type. If the type is already X, the target is X and X is not "xml", neither pass runs.
		// From X to "xml" with toIntXML false both passes run. From internal "xml" to "xml" with
		// toIntXML false only pass2 runs. From internal "xml" to "xml" with toIntXML true, nothing
		// runs.
		boolean pass1 = false, pass2 = false;
		if (!this.payloadType.equals(xmlContent)
				&&
			!this.payloadType.equals(payloadType)
		) pass1 = true;

		// XML that is not internal must first go through the "xml" converter before it can be
		// turned into another type.
		if (this.payloadType.equals(xmlContent)
				&&
			!payloadType.equals(xmlContent)
				&&
			!isIntXML
		) pass1 = true;

		// Plain "xml" asked for as internal XML only needs pass1.
		if (this.payloadType.equals(xmlContent)
				&&
			payloadType.equals(xmlContent)
				&&
			toIntXML
				&&
			!isIntXML
		) pass1 = true;

		if (!payloadType.equals(xmlContent)
				&&
			!this.payloadType.equals(payloadType)
		) pass2 = true;

		if (payloadType.equals(xmlContent)
				&&
			!this.payloadType.equals(xmlContent)
				&&
			!toIntXML
		) pass2 = true;

		// Internal XML asked for as plain "xml" only needs pass2, through the "xml" converter.
		if (payloadType.equals(xmlContent)
				&&
			this.payloadType.equals(xmlContent)
				&&
			!toIntXML
				&&
			this.isIntXML
		) pass2 = true;

		if (pass1 || pass2){
			// there is something to do
		}else{
			// nothing to do
			return;
		}

		// pass2 reads content.MSGpayload, so when both passes run it sees pass1's output.
		PayloadTypeConverter convertIt = null;
		PayloadTypeConverter.ContentWrapper content = new PayloadTypeConverter.ContentWrapper(MSGpayloadData,
				this.payloadType, msgProps, acc);

		if (pass1){

			// check whether there is a converter for current Payload Type to XML
			PLTConvInstance inst = null;

			// A missing converter and a failed lookup both end up as error 2. The BMException
			// thrown inside is caught and wrapped again by the catch below.
			try {
				try{
					inst = pltCnv.getInstance(this.payloadType, msgProps, acc);
					if (inst == null){
						throw new BMException(2,
								this.payloadType,
								xmlContent
						);
					}
				}catch(Throwable th){
					throw new BMException(th,
						2,
						this.payloadType,
						xmlContent
					);
				}

				try{
					// perform conversion
					convertIt = inst.getConverter();
					convertIt.convertXXX2XML(content);
				}catch(Throwable th){
					throw new BMException(th,
						3,
						this.payloadType,
						xmlContent
					);
				}
			} finally {
				// The instance is released on success and on failure. The message fields below
				// change only after a conversion succeeds.
				if (inst != null) inst.release();
			}

			// If pass2 later fails, the message stays as internal XML from here.
			this.MSGpayloadData = content.MSGpayload;
			this.payloadType = xmlContent;
			this.isIntXML = true;

		}// end pass1

		if (pass2){

			// check whether there is a converter for XML to requested Payload Type
			PLTConvInstance inst = null;

			try{
				try{
					inst = pltCnv.getInstance(payloadType, msgProps, acc);
					if (inst == null){
						throw new BMException(4,
							this.payloadType,
							payloadType
						);
					}
				}catch(Throwable th){
					throw new BMException(th,
						4,
						this.payloadType,
						payloadType
					);
				}

				// The wrapper carries the target type into convertXML2XXX.
				content.payloadType = payloadType;
				try{
					// perform conversion
					convertIt = inst.getConverter();
					// reset info for user
					appliedEncoding = convertIt.convertXML2XXX(content);
				}catch(Throwable th){
					throw new BMException(th,
						5,
						this.payloadType,
						payloadType
					);
				}
			}finally{
				if (inst != null) inst.release();
			}

			this.MSGpayloadData = content.MSGpayload;
			this.payloadType = payloadType;
			// The result of pass2 is never internal, even when the target is "xml".
			this.isIntXML = false;

		}// end pass2

	}// end method


	/** getAppliedEncodingToXXX
	 *  returns the encoding reported by the last conversion from XML
	 *  to another PL type.
	 * @return the encoding name
	 */
	public synchronized String getAppliedEncodingToXXX(){
		// null until a conversion from XML has succeeded.
		return appliedEncoding;
	}

	/** getPayloadType
	 *  returns the payload type identifier of the current message's payload.
	 *  The type of a particular message can be changed
	 *  with help of method convert2PayloadType().
	 *
	 * @return the type
	 */
	public synchronized String getPayloadType(){
		return payloadType;
	}

	/** returns the raw payload bytes as currently held by the message.
	 * @return the payload
	 */
	public synchronized byte[] getMSGPayload() throws BMException{
		// Returns the held array itself, which may be null.
		return MSGpayloadData;
	}

	//
	// MESSAGE ENCODING/DECODING ENDS HERE
	// XML HANDLING BEGINS HERE
	//

	/** Returns payload as an XML DOM tree produced by XML handler.
	 *  The payload is converted to internal XML first.
	 * @param acc is the reference of the actual BizStore Accessor implementation.
	 *
	 * @return valid DOM document as an XML representation
	 * @throws BMException if parsing failed.
	 */
	public synchronized Document getXMLDOMPayload(BizStoreAccessor acc) throws BMException{
		// Parsing always happens on internal XML, so the payload is converted first.
		convert2PayloadType(xmlContent, true, acc);
		initXMLStuff();
		try{
			return docMan.getParsedDocument(MSGpayloadData);
		}catch(UtilException e){
			throw new BMException(e);
		}
	}

	//
	// XML HANDLING ENDS HERE
	//

	/** declares the PL type of the current payload without conversion.
	 * @param payloadType the PL type; must be known or "xml"
	 * @throws BMException if the PL type is unknown
	 */
	public synchronized void statePlType(String payloadType) throws BMException{
		// "xml" is accepted even when no converter is registered for it.
		if (!pltCnv.exists(payloadType) && !payloadType.equals(xmlContent)){
			throw new BMException(9);
		}
		this.payloadType = payloadType;
		// Declared content is treated as not internal, even for "xml".
		isIntXML = false;
	}

	/** replaces the payload and its PL type.
	 */
	public synchronized void setMsgPayload(byte[] payload, String payloadType){
		this.payloadType = payloadType;
		MSGpayloadData = payload;
		isIntXML = false;
	}

	/** replaces the payload with internal XML data.
	 */
	public synchronized void setXMLMSGPayload(byte[] payload) throws BMException{
		setMsgPayload(payload, xmlContent);
		// setMsgPayload clears the flag, so it has to be set after that call.
		isIntXML = true;
	}

	//
	// CLASS SPECIFIC METHODS BEGIN HERE
	//

	/** checks whether payload of particular payload type must be declared as
	 *  XML like based on its converter class.
	 * @param plType is the PL type to check
	 *
	 * @return true if must be "XML like"
	 */
	public static boolean isXmlLikePlType(String plType){

		// With fallback false, only types with their own registration can count as XML-like.
		PLTConvPool.ConvNode node = pltCnv.getPlTypeInfo(plType, false);

		if (node == null) return false;
		String name = node.cls.getName();
		// This is a prefix test, so any converter class whose name starts with this text
		// qualifies.
		if (name.startsWith("com.sap.b1i.bpc_pltype.XMLConverter")) return true;
		return false;
	}

	static void addConverterClass(String className, boolean setAsDefault)
			throws BMException{
		try{
			pltCnv.addConverterClass(className, setAsDefault);
		}catch(BizProcException ex){
			throw new BMException(ex);
		}
	}

	static void removeConverterClass(String plType){
		pltCnv.removeConverterClass(plType);
	}

	// forwarder to original instance
	static void resetDefaultConverter(){ pltCnv.resetDefaultConverter(); }

	/**
	 * A single pool shared by every message. Adding or removing a converter affects all of them.
	 */
	private static PLTConvPool pltCnv = new PLTConvPool();

	static PLTConvPool getPLTConverterPool(){ return pltCnv; }

	/**
	 * The payload type of XML content. The conversion rules treat it specially.
	 */
	public static final String xmlContent = "xml";

}// end class

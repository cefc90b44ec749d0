package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.DataSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
*	This class wraps documents into a protected 'prcdoc' envelope and unwraps them again.
*	The wrapped document is serialized together with a key; unwrapping only succeeds
* if the key matches the key of this instance.
*/
public class CPHandler {

	/**
	 * null only after the no-arg constructor; unwrapping then accepts any key, and wrapping fails
	 * with 143.
	 */
	private String			k = null;
	private DataSerializer	ds = null;
	private boolean lastWasProtected = false;
	/**
	 * The only class, together with byte[], accepted when reading; changing it breaks reading
	 * documents that were wrapped earlier.
	 */
	private static class CPDoc implements Serializable {
		byte[] data;
		CPDoc(byte[] data) {
			this.data = data;
		}
	}

	/**
	* CTor with a key. A null key is replaced by an empty key.
	*/
	CPHandler(String k) {
		if(k == null)k = "";
		this.k = k;
		check();
	}

	/**
	* CTor without a key. The key can be set or changed later.
	*/
	CPHandler() {
		check();
	}

	/**
	* Sets (or changes) the key on an existing instance.<br>
	* Returns the old key (can be null).<p>
	*	Documents protected with the prior key can not be unwrapped after the key was changed.
	*/
	synchronized String setKey(String nk) {
		String ret = k;
		k = nk;
		return ret;
	}

	/**
	* Derives the serializer parameters and creates the DataSerializer.
	*/
	private void check() {
		// Every parameter is derived from the others, so changing any constant changes the
		// serializer, and documents wrapped earlier can no longer be unwrapped.
		long i1 = 3424;
		long i2 = get(i1, 5666);
		long i3 = get(4534, i2);
		long i4 = get(get(45, 6799), get(0, 456));
		long i5 = i4 - i2;
		long i6 = 6456456 + i5 - i3;
		ds = new DataSerializer(i2, i3, i1, i6, i4, i5);
	}

	/**
	 * Returns base + 678 - subtrahend, e.g. get(10, 100) = 768.
	 */
	private long get(long subtrahend, long base) {
		long sum = base + 678;
		return sum - subtrahend;
	}
	
	/**
	* Unwraps a protected document. Returns the input unchanged if it is not a protected
	* document, and null if it was protected with a different key.
	*/
	synchronized byte[] handle(byte[] input) throws BizProcException {

		try {
			// Cleared first so the flag reflects only this call, also when it fails.
			lastWasProtected = false;
			if(input == null)throw new NullPointerException("input document is 'null'");
			String id = new String(input, "UTF-8");
			
			int lt = id.indexOf(">");
			if(lt == -1)return input;

			String r = id;
			String r2 = r;
			// Strips every leading processing instruction, repeating until none is left.
			while(r != null) {
				r = rmLeadingPIs(r2);
				if(r != null)r2 = r;
			}
			
			int p = r2.indexOf(">");
			if(p == -1)return input;
			int t = r2.indexOf("prcdoc");
			if(t == -1)return input;
			// "prcdoc" must appear within the first tag after the processing instructions;
			// otherwise the input is not a protected document.
			if(p < t)return input;

			// The payload lies between the end of the first tag and the last "</".
			int e = r2.lastIndexOf("</");
			if(e == -1)return input;
			
			r2 = r2.substring(p+1, e);
			if(r2.trim().length() == 0)return input;
			byte[] dd = ds.serialize3(null, r2, null, 56757);
			if(dd == null)return input;

			ByteArrayInputStream bistr = new ByteArrayInputStream(dd);
			ObjectInputStream oistr = new ObjectInputStream(bistr) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if(!name.equals(CPDoc.class.getName()) && !name.equals("[B")) {
						throw new InvalidClassException(name, "unexpected class in protected document");
					}
					return super.resolveClass(desc);
				}
			};
			// The read order must mirror the wrapping method: version int, key, then CPDoc.
			oistr.readInt(); // throw away version info
			String ik = oistr.readUTF();
			// A key mismatch returns null with the flag set, so callers can tell it apart from an
			// unprotected input, which comes back unchanged.
			if((k != null) && (k.equals(ik) == false)) {
				lastWasProtected = true;
				return null;
			}
			
			CPDoc data = (CPDoc) oistr.readObject();
			lastWasProtected = true;
			return data.data;
		}
		catch(Throwable th) {
			throw new BizProcException(th);
		}
	}
	
	/**
	* Removes a leading processing instruction: if the first '&gt;' in the text directly follows
	* a '?', the text after it is returned.
	*	@return the remaining text, or null if nothing was removed
	*/
	private String rmLeadingPIs(String text) {
		int pi = text.indexOf("?>");
		int lt = text.indexOf(">");
		// The first '>' must be the end of the "?>": "<?xml version=\"1.0\"?><prcdoc>" leaves
		// "<prcdoc>". A "?>" at index 0 does not count.
		if((pi > 0) && (lt == pi+1)) {
			String r = text.substring(lt+1);
			return r;
		}
		return null;
	}

	/**
	* returns true if the last call to handle(byte[]) found a protected document.
	*	@return true if the last document was protected
	*/
	synchronized boolean lastWasProtected() {
		return lastWasProtected;
	}

	/**
	* @param data - the document to wrap; null returns null
	* @param docType - the document type string to put into the docType attribute, can be null
	* @return encoded data
	*/
	synchronized byte[] handle(byte[] data, String docType) throws BizProcException {
		// The key is checked before the data, so without a key even null data throws.
		if(k == null)throw new BizProcException(143);
		if(data == null)return null;

		try {
			ByteArrayOutputStream bostr = new ByteArrayOutputStream();
			ObjectOutputStream ostr = new ObjectOutputStream(bostr);
			// Read back and ignored when unwrapping.
			ostr.writeInt(1); // format version
			ostr.writeUTF(k);
			CPDoc oDoc = new CPDoc(data);
			ostr.writeObject(oDoc);
			ostr.close();
			bostr.close();

			byte[] ba = bostr.toByteArray();
			String r = ds.serialize4(ba, null, null, 64568);

			StringBuffer rd = new StringBuffer();
			// The envelope layout must match what unwrapping searches for. docType is not escaped
			// and must not contain '"', '<' or '>'.
			rd.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prcdoc docType=\"");
			if(docType == null)rd.append("");
			else rd.append(docType);
			rd.append("\" xsi:schemaLocation=\"");
			rd.append("urn:com.sap.b1i.bizprocessor:bizatoms");
			rd.append(" ../../com.sap.b1i.system/xsd/prc.xsd\" xmlns=\"");
			rd.append("urn:com.sap.b1i.bizprocessor:bizatoms");
			rd.append("\" xmlns:xsi=\"");
			rd.append("http://www.w3.org/2001/XMLSchema-instance");
			rd.append("\">");
			rd.append(r);
			rd.append("</prcdoc>");
			
			byte[] ret = rd.toString().getBytes("UTF-8");
			return ret;
		}
		catch(Throwable th) {
			throw new BizProcException(th);
		}
	}

}

/*
 * Decompresses gzip payloads into the XML form of an inner message and gzips the XML form back.
 * When the message property bpm.transparent is "true", both directions are instead handed to a
 * lazily created UniversalBinConverter. Properties whose names start with "gz." are copied,
 * without that prefix, onto the inner BizProcMessage, while gz.bpm.pltype only chooses the inner
 * payload type. Both conversion methods are synchronized because they share the lazily created
 * fallback.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Converts gzip'ed data from and to xml.<br>
 * GZIP compression is done using the java.util.zip classes.
 * Properties prefixed with "gz." are passed on to the inner message,
 * "gz.bpm.pltype" selects the payload type of the inner message.
 */
public class GZIPConverter implements PayloadTypeConverter
{
       /**
        * Abbreviation returned by abbrevNChars; set once by the constructor.
        */
       private String payloadType;
       /**
        * Created on the first transparent conversion and then reused by both directions; it is
        * touched only inside the synchronized conversion methods.
        */
       private UniversalBinConverter fallback = null;

       /**
        * Public no-argument subclass that fixes the abbreviation to "gz".
        */
       public static class GZIP extends GZIPConverter
       {
              public GZIP()
              {
                     super("gz");
              }
       }

       public GZIPConverter(String payloadType)
       {
              this.payloadType = payloadType;
       }

       public void afterCreate(PLTProperties props)
       {
              return;
       }

       public void mustDestroy()
       {
              return;
       }

       public java.lang.String getMIMEType()
       {
              return "application/x-gzip";
       }

       public java.lang.String abbrevNChars()
       {
              return payloadType;
       }

       public java.lang.String[] getConfigKeys()
       {
              return null;
       }

       public synchronized void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload) throws Exception
       {
              // A missing bpm.transparent counts as "false"; only the exact string "true" selects
              // pass-through, so "TRUE" or "yes" still decompress.
              String transparent = payload.msgProps.getProperty("bpm.transparent");
              if (transparent == null)
                     transparent = "false";
              if (transparent.equals("true"))
              {
                     if (fallback == null)
                            fallback = new UniversalBinConverter();
                     // The fallback rewrites payload.MSGpayload itself, so no decompression
                     // happens on this path.
                     fallback.convertXXX2XML(payload);
              }
              else
              {
                     // The whole payload is decompressed into memory; input that is not valid gzip
                     // makes the stream throw, and the payload is left unchanged because it is
                     // only replaced at the end.
                     ByteArrayInputStream bIStr = new ByteArrayInputStream(payload.MSGpayload);
                     GZIPInputStream gIStr = new GZIPInputStream(bIStr);
                     // The buffer size only limits each read; the output stream grows to the full
                     // decompressed length.
                     int bSize = 10000, read;
                     ByteArrayOutputStream oStr = new ByteArrayOutputStream();
                     byte[] buffer = new byte[bSize];

                     try
                     {
                            read = gIStr.read(buffer);
                            while (read != -1)
                            {
                                   oStr.write(buffer, 0, read);
                                   read = gIStr.read(buffer);
                            }
                     }
                     finally
                     {
                            // The finally block closes the gzip stream even when a read fails
                            // partway.
                            gIStr.close();
                     }
                     bIStr.close();
                     oStr.close();
                     String[] cnvProps = payload.msgProps.enumProperties(0);
                     BFProperties dstProps = new BFProperties();
                     // Without gz.bpm.pltype the decompressed bytes are treated as "bin".
                     String pltype = "bin";
                     for (int i = 0; i < cnvProps.length; i++)
                     {
                            // Example: gz.bpm.encoding=UTF-8 becomes bpm.encoding=UTF-8 on the
                            // inner message because substring(3) drops "gz.", whereas
                            // gz.bpm.pltype=xml only sets pltype and is not copied.
                            if (cnvProps[i].startsWith("gz."))
                                   if (cnvProps[i].equals("gz.bpm.pltype"))
                                          pltype = payload.msgProps.getProperty("gz.bpm.pltype");
                                   else
                                          dstProps.setProperty(cnvProps[i].substring(3), payload.msgProps.getProperty(cnvProps[i]), false, true);
                     }
                     // The inner message wraps the decompressed bytes with the chosen type, and
                     // its UTF-8 XML form, produced through payload.acc, replaces the compressed
                     // payload.
                     BizProcMessage data = new BizProcMessage(oStr.toByteArray(), pltype);
                     data.setBFProperties(dstProps);
                     byte[] retB = data.getUtf8XmlPayload(payload.acc);
                     payload.MSGpayload = retB;
              }
       }

       /**
        * Reverse direction: converts the XML payload to the inner type, then gzips the result;
        * always returns null.
        */
       public synchronized String convertXML2XXX(PayloadTypeConverter.ContentWrapper payload) throws Exception
       {
              String transparent = payload.msgProps.getProperty("bpm.transparent");
              if (transparent == null)
                     transparent = "false";
              if (transparent.equals("true"))
              {
                     if (fallback == null)
                            fallback = new UniversalBinConverter();
                     fallback.convertXML2XXX(payload);
                     return null;
              }
              ByteArrayOutputStream bostr = new ByteArrayOutputStream();
              String[] cnvProps = payload.msgProps.enumProperties(0);
              BFProperties dstProps = new BFProperties();
              // Here the default inner type is "xml", so without gz.bpm.pltype the message is
              // converted to xml before compression.
              String pltype = "xml";
              for (int i = 0; i < cnvProps.length; i++)
              {
                     if (cnvProps[i].startsWith("gz."))
                            if (cnvProps[i].equals("gz.bpm.pltype"))
                                   pltype = payload.msgProps.getProperty("gz.bpm.pltype");
                            else
                                   dstProps.setProperty(cnvProps[i].substring(3), payload.msgProps.getProperty(cnvProps[i]), false, true);
              }
              // The stripped gz. properties are attached before convert2PayloadType so they are
              // already on the message when that conversion runs.
              BizProcMessage data = new BizProcMessage(payload.MSGpayload);
              data.setBFProperties(dstProps);
              data.convert2PayloadType(pltype, payload.acc);
              byte[] retB = data.getMSGPayload();
              GZIPOutputStream gostr = new GZIPOutputStream(bostr);
              gostr.write(retB);
              // Closing the GZIPOutputStream writes the gzip trailer; reading bostr before this
              // close would give an incomplete stream.
              gostr.close();
              bostr.close();
              payload.MSGpayload = bostr.toByteArray();
              return null;
       }
}

/*
 * Carries arbitrary binary content as Base64 text inside XML, reusing TxtConverter's XML wrapping.
 * Each nested subclass only fixes a payload-type abbreviation and a MIME type. convertXXX2XML
 * Base64-encodes the bytes and hands the text to the inherited three-argument convertXXX2XML, and
 * convertXML2XXX gets the text back through convertXML2XXXInternal and decodes it. The default
 * constructor uses the placeholder "???", so the payload type is taken from the wrapper at
 * conversion time.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.Base64;

/**
 * Payload-Type-Converter for binary content, carried as Base64 in XML
 */
public class UniversalBinConverter extends TxtConverter {
  /**
   * Each instance has one Base64 coder, which both directions use.
   */
  private Base64 b64 = new Base64();
  
  /**
   * bin, jks, dll and exe share application/octet-stream and differ only in their abbreviation.
   */
  public static class Bin extends UniversalBinConverter {
    public Bin() {
      super("bin", "application/octet-stream");
    }
  }
  
  public static class Pdf extends UniversalBinConverter {
    public Pdf() {
      super("pdf", "application/pdf");
    }
  }
  
  public static class Xap extends UniversalBinConverter {
    public Xap() {
      super("xap", "application/x-silverlight-2");
    }
  }
  
  public static class Js extends UniversalBinConverter {
    public Js() {
      super("js", "application/x-javascript");
    }
  }

  public static class Swf extends UniversalBinConverter {
    public Swf() {
      super("swf", "application/x-shockwave-flash");
    }
  }  
  
  public static class Rtf extends UniversalBinConverter {
    public Rtf() {
      super("rtf", "application/rtf");
    }
  }

  public static class Doc extends UniversalBinConverter {
    public Doc() {
      super("doc", "application/msword");
    }
  }
  
  public static class Xls extends UniversalBinConverter {
    public Xls() {
      super("xls", "application/excel");
    }
  }
  
  public static class Ppt extends UniversalBinConverter {
    public Ppt() {
      super("ppt", "application/powerpoint");
    }
  }
  
  public static class Chm extends UniversalBinConverter {
    public Chm() {
      super("chm", "application/mshelp");
    }
  }
  
  public static class Mht extends UniversalBinConverter {
    public Mht() {
      super("mht", "multipart/related");
    }
  }
  
  public static class Jpeg extends UniversalBinConverter {
    public Jpeg() {
      super("jpg", "image/jpeg");
    }
  }
  
  public static class Bmp extends UniversalBinConverter {
    public Bmp() {
      super("bmp", "image/bmp");
    }
  }
  
  public static class Gif extends UniversalBinConverter {
    public Gif() {
      super("gif", "image/gif");
    }
  }

  public static class Jks extends UniversalBinConverter {
    public Jks() {
      super("jks", "application/octet-stream");
    }
  }
  
  public static class Png extends UniversalBinConverter {
    public Png() {
      super("png", "image/png");
    }
  }

  public static class Tiff extends UniversalBinConverter {
    public Tiff() {
      super("tif", "image/tiff");
    }
  }
  
  public static class Css extends UniversalBinConverter {
    public Css() {
      super("css", "text/css");
    }
  }

  public static class Dll extends UniversalBinConverter {
    public Dll() {
      super("dll", "application/octet-stream");
    }
  }

  public static class Exe extends UniversalBinConverter {
    public Exe() {
      super("exe", "application/octet-stream");
    }
  }

  // constructor
  public UniversalBinConverter() {
    // The "???" abbreviation is the marker that convertXXX2XML replaces with the wrapper's
    // payloadType.
    super("???", "application/octet-stream");
  }

  public UniversalBinConverter(String payloadType, String MIMEType) {
    super(payloadType, MIMEType);
  }

  public void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload) throws Exception {

    String plT = abbrevNChars();
    // For example, a default instance given a wrapper whose payloadType is "zip" tags the XML as
    // zip instead of "???".
    if (plT.equals("???")) {
      plT = payload.payloadType;
    }
    
    // The encoded text, not the raw bytes, is passed to the text converter, so the XML only ever
    // holds Base64 characters.
    StringBuffer tmp = b64.encode(payload.MSGpayload);
    byte[] ret = convertXXX2XML(plT, tmp.toString(), false);

    payload.MSGpayload = ret;
  }
  
  public String convertXML2XXX(PayloadTypeConverter.ContentWrapper payload) 
                                                throws Exception {
    String inStr = convertXML2XXXInternal(payload);
    StringBuffer inBuf = new StringBuffer(inStr);
    // The extracted text is decoded back to the original bytes, which replace the XML payload.
    payload.MSGpayload = b64.decode(inBuf);
    
    // Returns null rather than an encoding name, since the restored payload is raw bytes.
    return null;
  }
  
}

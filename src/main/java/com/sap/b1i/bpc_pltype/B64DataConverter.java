/*
 * Registers the "b64" payload type with MIME type application/base64, reusing TxtConverter's
 * conversions and passing false to its two-argument XXX-to-XML form.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.PayloadTypeConverter;

/**
 * Converts b64 data (Base64 data) from and to xml.
 */
public class B64DataConverter extends TxtConverter
{
       public B64DataConverter()
       {
              super("b64", "application/base64");
       }

       public void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload) throws Exception
       {
              convertXXX2XML(payload, false);
       }
}

/*
 * Builds cached transformation atoms from a composite key. Its first seven strings are sheet name,
 * profile, stack size, error reporting, inlined expression, pass-through and namespace list, and
 * any further strings are script names. The sheet name picks the atom variant: pass-through,
 * inlined expression, script list, or a stylesheet loaded from the store. switchOffDepRecording
 * runs in finally on every exit, including thrown errors.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.LRUCachePoolItem;

import java.util.logging.Level;

class XformAtFactory extends MultiDocFactory
{
  XformAtFactory(String key, String docURI, BizFlowDocProvider provider)
  {
    super("xform", key, docURI, provider);
  }

  LRUCachePoolItem createAtom(KeyWithBzStAccessor key)
    throws BizProcException
  {
    try
    {
      BPLogger.logger.log(Level.FINE, "120", key);
      String                sKey = key.getKey();
      String                sheetName;
      String                profileName;
      String                stackSize;
      String                reportError;
      String                xp_inlined;
      String                passThrough;
      String                nsList;
      int                   XSLProfile;
      BizStoreAccessor             acc            = null;
      sheetName   = key.getString(0);
      profileName = key.getString(1);
      stackSize   = key.getString(2);
      reportError = key.getString(3);
      xp_inlined  = key.getString(4);
      passThrough = key.getString(5);
      nsList = key.getString(6);
      // "best" maps to 0, "jrexml" maps to 1, and any other profile name maps to 2.
      XSLProfile  = 2;
      if (profileName.equals("best"))
      {
        XSLProfile = 0;
      }
      else if (profileName.equals("jrexml"))
      {
        XSLProfile = 1;
      }

      if (sheetName.equals("(-)"))
      {
        // The "(-)" case returns before the accessor is fetched.
        return new XformAtom(sKey, passThrough, this);
      }
      acc = key.getAccessor();

      if (sheetName.equals("(*)"))
      {
        return new XformAtom(sKey, xp_inlined, nsList, XSLProfile, stackSize, reportError, passThrough, acc, this);
      }
      if (sheetName.equals("(J)"))
      {
        // Scripts start after the seven fixed strings, e.g. a key of size 9 yields two scripts,
        // taken from indexes 7 and 8.
        int scriptCnt = key.getSize() - 7;
        String[] scripts = new String[scriptCnt];
        for (int i = 0; i < scriptCnt; i++)
        {
          String scriptName = key.getString(i+7);
          scripts[i] = scriptName;
        }
        return new XformAtom(sKey, scripts, stackSize, passThrough, acc, this);
      }
      StringBuffer nuri = new StringBuffer("");
      // nuri receives the resolved URI, which becomes the stylesheet's URI below.
      BizStoreURI buri = mkUnifiedURI(sheetName, "", nuri);
      byte[] doc = loadDocument(buri, null, acc, false);
      if (doc == null)
      {
        // A missing stylesheet yields null instead of an atom.
        return null;
      }
      BizProcMessage stylesheet = new BizProcMessage(doc);
      stylesheet.setURI(nuri.toString());
      XformAtom ret = new XformAtom(sKey, stylesheet, XSLProfile, stackSize, reportError, passThrough, acc, this);
      return ret;
    }
    finally
    {
      switchOffDepRecording();
    }
  }
}

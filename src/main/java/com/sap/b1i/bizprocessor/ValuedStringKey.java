/*
 * Extends a multi-string key with property definitions, a namespace list and a mode, all fixed at
 * construction and returned as they are by the getters. toString prints the parent key text, the
 * mode, the namespace list and each property definition, each on its own line.
 */
package com.sap.b1i.bizprocessor;

class ValuedStringKey extends MultiStringKey
{
  private BFPropDef[] propDefs;
  private String nsList;
  private int mode;

  ValuedStringKey(String[] keys, BFPropDef[] propDefs, String nsList, int mode)
  {
    super(keys);
    this.propDefs = propDefs;
    this.nsList = nsList;
    this.mode = mode;
  }

  int getMode()
  {
    return mode;
  }

  BFPropDef[] getPropDefs()
  {
    return propDefs;
  }

  String getNsList()
  {
    return nsList;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public synchronized String toString()
  {
    StringBuffer ret = new StringBuffer("(ValuedStringKey\n");
    ret.append(super.toString());
    ret.append("\nmode: " + mode);
    ret.append("\nnsList: ");
    ret.append(nsList);
    // propDefs must be non-null here; an empty array adds no lines.
    for (int i = 0 ; i < propDefs.length ; i++)
    {
      ret.append("\n");
      ret.append(propDefs[i].toString());
    }
    ret.append("\nValuedStringKey)");
    return ret.toString();
  }
}

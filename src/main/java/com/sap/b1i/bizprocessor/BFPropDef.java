package com.sap.b1i.bizprocessor;

import java.util.Locale;

/**
 * Class describing the definition of a BizFlow property.
 *
 */
class BFPropDef {
    
    // Property-Name, Wert des Standard-Ausdrucks, -1=Default
    // 0=Nicht importierbar, 1=Importierbar
    final String name;
    final String bfxp_default;
    final int flag;
    
    /**
     * Constructor with name, expression and string describing the importabilty.
     * 
     * @param name Name of property 
     * @param bfxp_default Expression / value of property
     * @param flag Flag indicating importability
     */
    BFPropDef(String name, String bfxp_default, String flag) {
    
	this.name = name;
	this.bfxp_default = bfxp_default;
	// Translate flag to int
	if (flag.toLowerCase(Locale.ENGLISH).equals("true")) {
	    this.flag = 1;
	} else if (flag.toLowerCase(Locale.ENGLISH).equals("false")) {
	    this.flag = 0;
	} else {
	    this.flag = -1;
	}
    }
    
    /**
     * Give diagnostic output.
     * 
     * @return String with diagnostic output
     */
    public String toString() {
	
        StringBuffer ret = new StringBuffer("(BFPropDef");
        ret.append("\nname: ");
	ret.append(name);
        ret.append("\nbfxp_default: ");
	// For names starting with '-', the value is masked as "???" in diagnostic output.
	if (name.startsWith("-")) {
	    ret.append("???");
	} else {
	    ret.append(bfxp_default);
	}
        ret.append("\nflag: " + flag);
        ret.append("\nBFPropDef)");
        return ret.toString();
    }
}

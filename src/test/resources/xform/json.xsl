<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output doctype-system="bpm.pltype=json,bpm.msgname=out.json"/>
<xsl:template match="/"><io xmlns="urn:com.sap.b1i.bizprocessor:bizatoms"><object><string name="n"><xsl:value-of select="/*"/></string></object></io></xsl:template>
</xsl:stylesheet>

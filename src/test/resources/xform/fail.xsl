<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:h="xalan://com.sap.b1i.utilities.XMLHandler">
<xsl:template match="/"><r><xsl:value-of select="h:handleCmd(string(/*/@cmd), 'boom')"/></r></xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:h="http://xml.apache.org/xalan/java/com.sap.b1i.utilities.XMLHandler"
    exclude-result-prefixes="h">
  <xsl:template match="/*">
    <r><xsl:value-of select="h:handleCmd(name(), string())"/></r>
  </xsl:template>
</xsl:stylesheet>

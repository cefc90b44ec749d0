<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:x="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.XSS">
  <xsl:output method="text"/>
  <xsl:param name="who" select="'nobody'"/>
  <xsl:template match="/">
    <xsl:variable name="t" select="string(/t)"/>
    <xsl:value-of select="concat($who, '|', x:enc4ELE($t), '|', x:enc4ATT($t), '|', x:enc4JSC($t),
      '|', x:enc4CSS($t), '|', x:enc4URL($t))"/>
  </xsl:template>
</xsl:stylesheet>

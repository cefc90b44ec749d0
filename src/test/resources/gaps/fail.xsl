<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:h="http://xml.apache.org/xalan/java/com.sap.b1i.utilities.XMLHandler">
  <xsl:param name="cmd"/>
  <xsl:template match="/">
    <xsl:if test="h:handleCmd($cmd, 'bad &lt;&amp;&gt; &quot;x&quot;')"><never/></xsl:if>
  </xsl:template>
</xsl:stylesheet>

<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="xalan://java.lang.Thread">
<xsl:param name="p"/>
<xsl:template match="/"><r p="{$p}" v="{system-property('xsl:vendor')}" t="{t:getName(t:currentThread())}"><xsl:value-of select="concat(/*/@p, /*)"/></r></xsl:template>
</xsl:stylesheet>

<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:t="xalan://java.lang.Thread" exclude-result-prefixes="t">
  <xsl:template match="/"><t n="{t:getName(t:currentThread())}"><xsl:copy-of select="*"/></t></xsl:template>
</xsl:stylesheet>

<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="p"/>
  <xsl:template match="/"><x p="{$p}"><xsl:copy-of select="*"/></x></xsl:template>
</xsl:stylesheet>

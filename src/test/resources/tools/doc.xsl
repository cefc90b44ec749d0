<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/*">
    <r><xsl:for-each select="*"><xsl:copy-of select="document(string())"/></xsl:for-each></r>
  </xsl:template>
</xsl:stylesheet>

<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:b="urn:com.sap.b1i.bizprocessor:bizatoms">
<xsl:template match="/"><err type="{/b:bfError/b:exception/@type}" flow="{/b:bfError/b:bizflow/@uri}"><xsl:value-of select="/b:bfError/b:exception/b:usermsg"/><xsl:copy-of select="/b:bfError/b:inMsg/*"/></err></xsl:template>
</xsl:stylesheet>

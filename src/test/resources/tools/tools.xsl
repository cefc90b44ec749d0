<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:x="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.XSS"
    xmlns:u="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.Utilities"
    xmlns:r="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.RandomNumber"
    xmlns:m="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.MutableVariable"
    xmlns:j="http://xml.apache.org/xalan/java/com.sap.b1i.bpc_tools.Javascript"
    exclude-result-prefixes="x u r m j">
  <xsl:template match="/">
    <xsl:variable name="uri" select="'/ds/grp/doc.xml(key)?a=1&amp;b=2#f'"/>
    <xsl:variable name="v" select="m:new('b')"/>
    <xsl:variable name="h" select="j:load('bizstore:/test/tools/lib.js', 'function twice(s) { return tag(s) + tag(s); }')"/>
    <r>
      <xss><xsl:value-of select="concat(x:enc4ELE('&lt;a&gt; &amp;&quot;'), '|', x:enc4ATT('a b'), '|', x:enc4JSC(&quot;a'b&quot;), '|', x:enc4CSS('a;b'), '|', x:enc4URL('a b/ä'))"/></xss>
      <uri><xsl:value-of select="concat(u:dataset($uri), '|', u:group($uri), '|', u:docname($uri), '|', u:alias($uri), '|', u:unique($uri), '|', u:fragment($uri), '|', u:parameters($uri), '|', u:parameter($uri, 'b'), '|', u:mkAbsUri('../g2/d2.xsl', '/ds/grp/doc.xml'), '|', u:encode('a b+c'), '|', u:encode('a b+c', '+'), '|', u:decode('a+b%2B'))"/></uri>
      <num><xsl:value-of select="concat(u:add('0.1', '0.2'), '|', u:subtract('5', '4.5'), '|', u:multiply('3', '2.5'), '|', u:divide('1', '3'), '|', u:mod('-7', '3'), '|', u:isNumber('1e3'), '|', u:isNumber('x'), '|', u:handleSQLNumber('42'), '|', u:handleSQLString(&quot;O'Re&quot;), '|', u:escapeSQLData(&quot;a''b&quot;))"/></num>
      <rnd><xsl:value-of select="concat(r:getRandom('s', '1'), r:getRandom('s', '2') &lt; 2)"/></rnd>
      <mv><xsl:value-of select="concat(m:append($v, 'c'), '|', m:prepend($v, 'a'), '|', m:modify($v, 'x'), '|', m:length($v), '|', m:set($v, 'y'), m:get($v), '|', m:clear($v))"/></mv>
      <js><xsl:value-of select="j:invoke($h, 'twice', 'z')"/></js>
      <xsl:if test="/bad"><xsl:value-of select="j:invoke('nohandle', 'twice', 'z')"/></xsl:if>
    </r>
  </xsl:template>
</xsl:stylesheet>

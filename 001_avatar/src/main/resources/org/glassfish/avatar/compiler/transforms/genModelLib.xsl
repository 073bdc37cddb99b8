<?xml version="1.0" encoding="UTF-8"?>
<!-- The model library as JavaScript: the functions of the widget library's common file, then
     those of the model library, each set as system.model.<definition id>. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:a="http://www.glassfish.org/avatar">
    <xsl:output method="text"/>
    <xsl:param name="widgetLib" select="'jquery'"/>
    <xsl:param name="common"/>

    <xsl:template match="/">
        <xsl:text>// Model library for </xsl:text>
        <xsl:value-of select="$widgetLib"/>
        <xsl:text>&#10;var system = system || {};&#10;system.model = system.model || {};&#10;</xsl:text>
        <xsl:apply-templates select="document($common)/*/a:definition"/>
        <xsl:apply-templates select="/*/a:definition"/>
    </xsl:template>

    <xsl:template match="a:definition">
        <xsl:text>&#10;system.model.</xsl:text>
        <xsl:value-of select="@id"/>
        <xsl:text> = </xsl:text>
        <xsl:value-of select="*[last()]"/>
        <xsl:text>;&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>

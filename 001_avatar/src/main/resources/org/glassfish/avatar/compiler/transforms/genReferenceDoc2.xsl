<?xml version="1.0" encoding="UTF-8"?>
<!-- The navigation entries of the reference page for one definition file: a link per definition. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:a="http://www.glassfish.org/avatar" exclude-result-prefixes="a">
    <xsl:output method="html" indent="yes"/>
    <xsl:param name="widgetLib" select="'jquery'"/>

    <xsl:template match="/">
        <xsl:for-each select="/*/a:definition">
            <li><a href="#{@id}"><xsl:value-of select="@id"/></a></li>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>

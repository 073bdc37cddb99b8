<?xml version="1.0" encoding="UTF-8"?>
<!-- A page describing the definitions of one file: id, type and properties of each. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:a="http://www.glassfish.org/avatar" exclude-result-prefixes="a">
    <xsl:output method="html" indent="yes"/>
    <xsl:param name="fileName" select="''"/>

    <xsl:template match="/">
        <html>
            <head><title><xsl:value-of select="$fileName"/></title></head>
            <body>
                <h1><xsl:value-of select="$fileName"/></h1>
                <xsl:apply-templates select="/*/a:definition"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="a:definition">
        <h2 id="{@id}"><xsl:value-of select="@id"/></h2>
        <p>Type: <xsl:value-of select="@type"/>
            <xsl:if test="@extends">; extends <xsl:value-of select="@extends"/></xsl:if>
            <xsl:if test="@abstract = 'true'">; abstract</xsl:if>
        </p>
        <xsl:if test="a:property">
            <ul>
                <xsl:for-each select="a:property">
                    <li>
                        <xsl:value-of select="@name"/>
                        <xsl:text> (</xsl:text>
                        <xsl:value-of select="@type"/>
                        <xsl:if test="not(@type)">String</xsl:if>
                        <xsl:choose>
                            <xsl:when test="@optional = 'true'">, optional</xsl:when>
                            <xsl:otherwise>, mandatory</xsl:otherwise>
                        </xsl:choose>
                        <xsl:if test="@i18n = 'true'">, translated</xsl:if>
                        <xsl:text>)</xsl:text>
                    </li>
                </xsl:for-each>
            </ul>
        </xsl:if>
    </xsl:template>
</xsl:stylesheet>

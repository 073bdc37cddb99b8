<?xml version="1.0" encoding="UTF-8"?>
<!-- The body of the reference page for one definition file: a section per definition with its id,
     type and properties. A file under a widget library's directory (e.g. jquery/) is marked when
     the page's widgetLib is another one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:a="http://www.glassfish.org/avatar"
        xmlns:util="xalan://org.glassfish.avatar.util.GenReferenceDocUtil"
        exclude-result-prefixes="a util">
    <xsl:output method="html" indent="yes"/>
    <xsl:param name="widgetLib" select="'jquery'"/>
    <xsl:param name="fileName" select="''"/>

    <xsl:template match="/">
        <xsl:if test="/*/a:definition">
            <h2 class="file"><xsl:value-of select="$fileName"/></h2>
            <xsl:if test="util:contains(string($fileName), '/')
                    and not(util:startsWith(string($widgetLib), substring-before($fileName, '/')))">
                <p class="note">For the <xsl:value-of select="substring-before($fileName, '/')"/> widget library only.</p>
            </xsl:if>
            <xsl:apply-templates select="/*/a:definition"/>
        </xsl:if>
    </xsl:template>

    <xsl:template match="a:definition">
        <div class="definition" id="{@id}">
            <h3><xsl:value-of select="@id"/></h3>
            <p>Type: <xsl:value-of select="@type"/>
                <xsl:if test="@extends">; extends <xsl:value-of select="@extends"/></xsl:if>
                <xsl:if test="@abstract = 'true'">; abstract</xsl:if>
            </p>
            <xsl:if test="a:property">
                <table>
                    <tr><th>Property</th><th>Type</th><th>Use</th><th>Description</th></tr>
                    <xsl:apply-templates select="a:property"/>
                </table>
            </xsl:if>
        </div>
    </xsl:template>

    <xsl:template match="a:property">
        <tr>
            <td><xsl:value-of select="@name"/></td>
            <td>
                <xsl:value-of select="@type"/>
                <xsl:if test="not(@type)">String</xsl:if>
            </td>
            <td>
                <xsl:choose>
                    <xsl:when test="@optional = 'true'">optional</xsl:when>
                    <xsl:otherwise>mandatory</xsl:otherwise>
                </xsl:choose>
                <xsl:if test="@i18n = 'true'">, translated</xsl:if>
            </td>
            <td><xsl:value-of select="util:format(string(.))"/></td>
        </tr>
    </xsl:template>
</xsl:stylesheet>

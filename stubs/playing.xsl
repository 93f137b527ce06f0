<?xml version="1.0" encoding="UTF-8"?>
<!-- The station's "playing" page: the current "Artist - Title" of /stream, or its title alone. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
    <xsl:output method="html" encoding="UTF-8"/>
    <xsl:template match="/icestats">
        <html><body><p>
            <xsl:for-each select="source[@mount='/stream']">
                <xsl:if test="artist != ''"><xsl:value-of select="artist"/> - </xsl:if>
                <xsl:value-of select="title"/>
            </xsl:for-each>
        </p></body></html>
    </xsl:template>
</xsl:stylesheet>

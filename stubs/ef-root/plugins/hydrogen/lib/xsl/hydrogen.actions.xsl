<?xml version="1.0" encoding="UTF-8"?>
<!--
  The hydrogen action menu: an ef:item-action-list as an HTML list. A JavaScript action is a link that runs the
  script, a service action a form posting the service uri and its parameters to the SDF, an open action a link to
  its href or uri. A confirmation, when present, is asked first.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:ef="http://www.raldanor.com/2000/RaldaNor" xmlns:efactions="http://www.raldanor.com/2009/efactions"
    exclude-result-prefixes="ef efactions">

  <xsl:output method="html" indent="yes" encoding="UTF-8"/>

  <xsl:variable name="confirmed">!this.dataset.confirmation || confirm(this.dataset.confirmation)</xsl:variable>

  <xsl:template match="/ef:item-action-list">
    <ul class="item-actions">
      <xsl:apply-templates select="ef:item-action"/>
    </ul>
  </xsl:template>

  <xsl:template match="ef:item-action">
    <li class="item-action" id="{@id}">
      <xsl:apply-templates select="efactions:*"/>
    </li>
  </xsl:template>

  <xsl:template name="label">
    <img src="{../@icon}" alt=""/>
    <xsl:value-of select="../ef:name"/>
  </xsl:template>

  <xsl:template match="efactions:invoke-javascript">
    <a href="#" data-confirmation="{@confirmation}" onclick="if ({$confirmed}) {{ {.} }} return false;">
      <xsl:call-template name="label"/>
    </a>
  </xsl:template>

  <xsl:template match="efactions:invoke-service">
    <form method="post" action="{@sdf}" data-confirmation="{@confirmation}" onsubmit="return {$confirmed}">
      <input type="hidden" name="_uri" value="{@uri}"/>
      <xsl:for-each select="efactions:param">
        <input type="hidden" name="{@id}" value="{.}"/>
      </xsl:for-each>
      <button type="submit">
        <xsl:call-template name="label"/>
      </button>
    </form>
  </xsl:template>

  <xsl:template match="efactions:open">
    <a href="{@href}{@uri}" target="{@target}" data-confirmation="{@confirmation}" onclick="return {$confirmed}">
      <xsl:call-template name="label"/>
    </a>
  </xsl:template>
</xsl:stylesheet>

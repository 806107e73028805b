package com.telvofen.openedgemobile.emv.transaction;

public final class XmlElementFormatter {

    /**
     * Returns an empty string if the tag name or value is null or empty. Otherwise, returns
     * &lt;tag&gt;value&lt;/tag&gt; with the value trimmed.
     */
    public static String wrapTag(GatewayTypes.XmlTag xmlTag, String value) {
        String tagName = xmlTag.toString();
        String result;

        if (tagName == null || value == null || tagName.isEmpty() || value.isEmpty()) {
            result = "";
        }
        else {
            // Emptiness is checked before trimming, so a blank value still yields an empty
            // element. The value is not escaped here, so callers escape text that may hold markup.
            result = String.format("<%s>%s</%s>", tagName, value.trim(), tagName);
        }

        return result;
    }

}

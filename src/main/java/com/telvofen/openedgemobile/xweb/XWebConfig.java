package com.telvofen.openedgemobile.xweb;

import android.content.Context;

import com.telvofen.openedgemobile.emv.device.CardType;
import com.telvofen.openedgemobile.emv.device.EmvManager;
import com.telvofen.openedgemobile.emv.reader.CardReader;

import java.io.Serializable;

/**
 * <p>
 * Base class holding the XWeb spec version and XML helpers.
 * </p>
 *
 */
public class XWebConfig implements Serializable {
    public String version;

    /**
     * Defaults to XWeb3.5. It becomes XWeb3.7 only when a card reader exists and supports the
     * CONNECTED mode.
     */
    public XWebConfig(Context context) {
        version = "XWeb3.5";
        CardReader device = EmvManager.getInstance(context);
        if (device != null && device.supportsMode(CardType.ReaderCapability.CONNECTED)) {
            // Supported
            version = "XWeb3.7";
        }
    }

    /**
     * The request as the XML that XmlGateway posts; empty in this base class.
     *
     * @return The XML for this object.
     */
    public String toXml() {
        return "";
    }

    /**
     * Strips common currency formatting (specifically "$" and "," characters) from the string.
     *
     * @param s
     *            the string that contains currency formatting
     * @return the string representation of the number without its currency formatting.
     */
    public static String stripFormatting(String s) {
        // null gives "". For example, "$1,234.50" becomes "1234.50".
        return null != s ? s.replace("$", "").replace(",", "") : "";
    }


    /**
     * <p>
     * Generates an XML tag for the value and name.
     * </p>
     *
     * @param value
     *            the value to wrap with the tag.
     * @param name
     *            the name of the tag (without angle brackets).
     */
    public static String wrapTag(String value, String name) {
        String result = "";

        // A null or empty value produces "", so the tag is left out entirely. The name is inserted
        // unescaped.
        if (null != value && value.length() > 0) {
            result = "<" + name + ">" + escapeXml(value) + "</" + name + ">";
        }

        return result;
    }

    /**
     * Escapes XML special characters.
     * @return escaped XML
     */
    public static String escapeXml(final String input) {
        if (input == null) {
            return null;
        } else {
            // "&" must be replaced first, or the entities added below would be escaped again ("<"
            // would become "&amp;lt;").
            return input.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");
        }
    }
}

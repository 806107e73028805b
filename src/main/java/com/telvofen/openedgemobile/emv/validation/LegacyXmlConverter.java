/*
 * Turns a legacy request document into the text built by RequestXmlHandler, with legacy field
 * tokens renamed to their current names. convertLegacyXml has the input parsed by a SAX reader
 * that drives the handler. It then applies each name mapping, in order, as a plain string
 * replacement on the handler's output. As a side effect, a successful parse stores the handler's
 * field values in TransactionSettings.responseExtras, replacing the values from any earlier
 * request.
 */
package com.telvofen.openedgemobile.emv.validation;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.telvofen.openedgemobile.legacy.gateway.TransactionSettings;

public final class LegacyXmlConverter {
    /**
     * The map iterates in insertion order, and that order matters. /CLIENT_OPERATION: is turned
     * into /NOT_SUPPORTED: before /CLIENT_OPERATION_EDGEEXPRESS: is renamed to /CLIENT_OPERATION:,
     * so the earlier rule never sees the renamed token. Swapping those two entries would turn the
     * edge-express operation into /NOT_SUPPORTED:.
     */
    private static final LinkedHashMap<String, String> legacyNameMap = new LinkedHashMap<>();

    static {
        legacyNameMap.put("/MODE:", "/CLIENT_MODE:");
        legacyNameMap.put("/XWEBAUTHKEY:", "/AUTHKEY:");
        // This entry and the /AMOUNT: entry map a token to itself, so they leave the text
        // unchanged.
        legacyNameMap.put("/XWEBID:", "/XWEBID:");
        legacyNameMap.put("/XWEBTERMINALID:", "/TERMINALID:");
        legacyNameMap.put("/AMOUNT:", "/AMOUNT:");
        legacyNameMap.put("/INVOICENO:", "/INVOICENUMBER:");
        legacyNameMap.put("/ALLOWDUPLICATES:", "/DUPLICATEMODE:");
        // A token mapped to /NOT_SUPPORTED: keeps its value under that marker name; it is not
        // removed from the text.
        legacyNameMap.put("/LOGLEVEL:", "/NOT_SUPPORTED:");
        legacyNameMap.put("/TIPSUPPORT:", "/CLIENT_PROMPTFORTIP:");
        legacyNameMap.put("/PROMPTSIGNATURE:", "/CLIENT_PROMPTFORSIGNATURE:");
        legacyNameMap.put("/PARTIALAPPROVALSUPPORT:", "/ENABLEPARTIALAPPROVALS:");
        legacyNameMap.put("/RECEIPTCARDHOLDERNAME:", "/CUSTOMERNAME:");
        legacyNameMap.put("/CLIENT_OPERATION:", "/NOT_SUPPORTED:");
        legacyNameMap.put("/CLIENT_OPERATION_EDGEEXPRESS:", "/CLIENT_OPERATION:");
        legacyNameMap.put("/SPECVERSION:", "/NOT_SUPPORTED:");
        legacyNameMap.put("/USERID:", "/NOT_SUPPORTED:");
        legacyNameMap.put("/PASSWORD:", "/NOT_SUPPORTED:");
    }

    public static String convertLegacyXml(String inputXml) {
        String xmlString = "";
        // Null or empty input skips parsing and returns the empty string.
        if (inputXml != null && inputXml.length() != 0) {
            xmlString = parseXmlFields(inputXml);
            for (Map.Entry<String, String> entry : legacyNameMap.entrySet()) {
                // Both sides are upper-cased and replace() is case-sensitive, so only upper-case
                // tokens in the output match. Every occurrence of a token is rewritten.
                xmlString = xmlString.replace(entry.getKey().toUpperCase(), entry.getValue().toUpperCase());
            }
        }
        return xmlString;
    }

    private static String parseXmlFields(String inputXml) {
        String xmlString = "";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Tabs, line feeds and carriage returns are removed everywhere before parsing,
            // including inside element values.
            inputXml = inputXml.replaceAll("[\\t\\n\\r]", "");
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            // External entities in the request are never resolved.
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            RequestXmlHandler handler = new RequestXmlHandler();
            xmlReader.setContentHandler(handler);
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(inputXml));
            xmlReader.parse(inputSource);
            xmlString = handler.output.toString();
            // This runs only after a parse completes, so the shared values always come from a
            // fully parsed document.
            TransactionSettings.responseExtras = handler.values;

        } catch (SAXException se) {
            // On any parse or setup error the trace is printed and the empty string is returned.
            // responseExtras keeps whatever it held before.
            se.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (IOException pioe) {
            pioe.printStackTrace();
        }
        return xmlString;
    }
}

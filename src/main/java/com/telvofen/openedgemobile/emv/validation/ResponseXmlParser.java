/*
 * Turns one or more response XML documents into a flat, ordered map of field names to trimmed
 * text. The intent form walks the numbered response extras and merges each document read by the
 * string form. The string form builds a DOM and hands the root to a recursive walk that names each
 * leaf by its parent.
 */
package com.telvofen.openedgemobile.emv.validation;

import android.content.Intent;
import android.os.Bundle;

import com.telvofen.openedgemobile.legacy.config.LogWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Flattens gateway and client response XML into upper-case field names and their text. An element
 * directly under the root keeps its own name (RESPONSECODE); a deeper one is named with its parent
 * (XMLRECEIPT_SIGNATURELINE for SignatureLine inside XMLReceipt). Only elements holding text are
 * kept.
 */
public final class ResponseXmlParser {

    private ResponseXmlParser() {
    }

    /**
     * Reads the responses of an intent ("response", "response_2", ...) in order; a later response
     * overwrites the fields of an earlier one. A null intent gives an empty map.
     */
    public static Map<String, String> parse(Intent intent) {
        Map<String, String> fields = new LinkedHashMap<>();
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            String key = "response";
            // The first key has no suffix, so numbering starts at 2; the loop stops at the first
            // missing key, so response_3 is never read without response_2.
            for (int n = 2; extras.getString(key) != null; n++) {
                fields.putAll(parse(extras.getString(key)));
                key = "response_" + n;
            }
        }
        return fields;
    }

    /**
     * Reads one XML document; null or unreadable XML gives an empty map.
     */
    public static Map<String, String> parse(String xml) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (xml == null) {
            return fields;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // With DOCTYPE declarations disallowed, a document that has one fails to parse and
                // gives an empty map.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException unsupported) {
                // parser does not support this feature; keep its defaults
            }
            // The text is trimmed because whitespace before the XML declaration makes the parse
            // fail.
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
            // The root itself is not a field, and its children get no prefix.
            addFields(document.getDocumentElement(), null, fields);
        } catch (Exception e) {
            LogWriter.logError(ResponseXmlParser.class.getSimpleName(), e);
        }
        return fields;
    }

    private static void addFields(Element parent, String parentName, Map<String, String> fields) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            // Locale.US keeps the upper-casing independent of the device language.
            String name = child.getNodeName().toUpperCase(Locale.US);
            if (hasElements(child)) {
                // Only the nearest parent prefixes a name: R/A/B/C holding text gives B_C, so
                // equal names under equal parent names elsewhere collide and the later one wins.
                addFields((Element) child, name, fields);
            } else {
                // An empty element is kept with an empty value.
                fields.put(parentName == null ? name : parentName + "_" + name, child.getTextContent().trim());
            }
        }
    }

    /**
     * An element holding both text and child elements counts as a parent, so its own text is not
     * kept.
     */
    private static boolean hasElements(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}

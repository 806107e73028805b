/*
 * Turns the SAX events of a request document into a flat field map and a parameter string, keeping
 * only leaf elements.
 */
package com.telvofen.openedgemobile.emv.validation;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads an EdgeExpress request: every element that holds text (no child elements) becomes a field
 * named by its upper-cased element name.
 */
public final class RequestXmlHandler extends DefaultHandler {
    /**
     * The fields as " /NAME:value /NAME:value", the parameter string form.
     */
    public final StringBuilder output = new StringBuilder();
    /**
     * The fields by name; a repeated name keeps its last value.
     */
    public final HashMap<String, String> values = new HashMap<>();

    private final StringBuilder text = new StringBuilder();
    /** For each open element: whether it has child elements. */
    private final Deque<Boolean> openElements = new ArrayDeque<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A child is starting, so the open parent is marked as having children and will not be
        // recorded.
        if (!openElements.isEmpty()) {
            openElements.pop();
            openElements.push(true);
        }
        openElements.push(false);
        // Text before a child is discarded; only text gathered since the last start or end counts.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // For example, <REQUEST><Amount> 1.00 </Amount></REQUEST> records AMOUNT=1.00 and appends
        // " /AMOUNT:1.00"; REQUEST has a child, so it is skipped.
        if (!openElements.pop()) {
            String name = qName.toUpperCase(Locale.US);
            String value = text.toString().trim();
            values.put(name, value);
            output.append(" /").append(name).append(':').append(value);
        }
        // The reset keeps a closed child's text from counting toward its parent.
        text.setLength(0);
    }
}

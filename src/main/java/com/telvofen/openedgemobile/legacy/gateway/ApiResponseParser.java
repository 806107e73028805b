/*
 * Collects client and gateway responses as sections of name-value pairs and hands them back to a
 * calling form as Intent extras. parseXml and addBundle each open a new section, and addValue
 * writes only into the newest one. parseXml also keeps each raw input string in a separate list
 * that clear does not reset. toIntent turns the sections into one extra per value (ITEMIZED) or
 * one rebuilt XML document per section (XML), or returns the raw strings (GATEWAY). Extras for the
 * second and later sections carry a suffix of the section position plus one.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import android.content.Intent;
import android.os.Bundle;

import com.telvofen.openedgemobile.legacy.ResponseFormat;
import com.telvofen.openedgemobile.legacy.config.LogLevel;
import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.xweb.XWebConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**  
 * ApiResponseParser Description:  This class parses client and gateway XML responses and returns them to the
 * calling form as Intent extras in the requested response format.
 */ 
public final class ApiResponseParser {

	/**
	 * Section type codes: CLIENT marks a ClientResponse root and GATEWAY marks every other root.
	 */
	public static final class ResponseType {
		public static final int CLIENT = 1;
		public static final int GATEWAY = 2;

		private static final int[] values = new int[]{CLIENT, GATEWAY};
		protected ResponseType(){}
	}

	private final String responseName = "ApiResponses";
	ArrayList<ResponseBlock> sections = new ArrayList<ResponseBlock>();
	/**
	 * Raw inputs in arrival order; they survive clear() and parseResponse, so their count grows
	 * with each parse.
	 */
	private List<String> rawResponses = new ArrayList<String>();

	public ApiResponseParser(){

	}

	/**
	 * Needs a non-blank key and at least one section; the trimmed key goes into the last section,
	 * replacing an earlier value under the same key, and a null value is stored as it is.
	 */
	private boolean addValue(String key, String value){
		if(key == null || key.trim().equals("") || sections == null || sections.size() == 0) {
			LogWriter.logInfo(responseName, "Encountered error in setValue");
			return false;
		} else {
			// DOM text nodes, such as whitespace between elements, arrive named #text; they are
			// skipped but still count as success.
			if(key.trim().equals("#text")){
				return true;
			}

			sections.get(sections.size() - 1).values.put(key.trim(), value);
			return true;
		}
	}

	private void addSection(int type){
		sections.add(new ResponseBlock(type));
	}

	private String buildXml(int section){
		String xml = null;

		if(section < 0 || sections == null || section > sections.size())
			return xml;

		StringBuilder sb = new StringBuilder();
		String header = null, footer = null;
		// The root element follows the section's type, so a section is rebuilt under a
		// ClientResponse or a GatewayResponse root.
		if(sections.get(section).type == ResponseType.CLIENT) {
			header = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\n<ClientResponse>\n";
			footer = "</ClientResponse>";
		} else {
			header = "<?xml version=\"1.0\" encoding=\"utf-16\"?>\n<GatewayResponse>\n";
			footer = "</GatewayResponse>";
		}

		sb.append(header);
		// HashMap iteration means elements come out in no fixed order, not in the order they were
		// parsed.
		for(String key : sections.get(section).values.keySet())
		{
			String value = sections.get(section).values.get(key);
			// Values go back as element text. XMLReceipt holds the receipt's own markup, which
			// hasSignatureLine reads back as elements, so it stays as it is.
			if(!key.equals("XMLReceipt"))
				value = XWebConfig.escapeXml(value);
			sb.append(String.format("\t<%s>%s</%s>\n", key, value, key));
		}
		sb.append(footer);
		xml = sb.toString();

		return xml;
	}

	final Intent putXmlExtras(int start_index) {
		Intent intent = new Intent();

		for(int i = start_index; i < sections.size(); i++){
			String xml = buildXml(i);

			if(xml == null) {
				break;
			}

			// The first section is named response and the section at index i after it is named
			// response_(i+1), e.g. index 1 gives response_2, even when start_index skips earlier
			// sections.
			String fieldName = "response";
			if(i > 0) {
				fieldName = "response_" + (i + 1);
			}

			intent.putExtra(fieldName, xml);
		}

		return intent;
	}

	public final Intent toIntent(ResponseFormat format){
		Intent intent = null;

		// With no sections every format yields null, including GATEWAY, which reads only the raw
		// list.
		if(sections == null || sections.size() == 0) {
			return intent;
		}

		if(format.equals(ResponseFormat.ITEMIZED)) {
			intent = putValueExtras(0);
		} else if(format.equals(ResponseFormat.XML)) {
			intent = putXmlExtras(0);
		} else if(format.equals(ResponseFormat.GATEWAY)) {
			intent = putRawExtras(0);
		}

		return intent;
	}

	public final void clear(){
		sections = new ArrayList<ResponseBlock>();
	}

	/**
	 * Each Bundle key becomes a value in a new section, and Bundle.getString gives null for values
	 * that are not Strings. A blank key stops the copy and returns false, leaving the section
	 * partly filled.
	 */
	public final boolean addBundle(Bundle extras, int type){
		this.addSection(type);
		for(String key : extras.keySet()){
			if(!this.addValue(key, extras.getString(key)))
				return false;
		}

		return true;
	}

	public final boolean parseResponse(String response) {
		// The response is wrapped by GatewayMessages.buildClientResponse and parsed without merge,
		// so earlier sections are discarded.
		return parseXml(GatewayMessages.buildClientResponse(response), false);
	}

	public final boolean addValues(String response, HashMap<String, String> values){
		if(!parseResponse(response)) {
			return false;
		}

		for(String key : values.keySet())
		{
			// The extra values go into the section just parsed and overwrite parsed values under
			// the same key.
			if(!this.addValue(key, values.get(key)))
			{
				return false;
			}
		}

		return true;
	}

	public final boolean parseXml(String xmlInput, boolean merge) {
		// xmlInput must not be null, since indexOf runs before the try; the raw copy is stored
		// before parsing, so it is kept even when parsing fails.
		Document doc = null;
		boolean success = false;

		// responses with code 214 are not kept in the raw response list
		if(xmlInput.indexOf("<ResponseCode>214</ResponseCode>") == -1)
			rawResponses.add(xmlInput);
		
		//	Create DOM parser and parse the response
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			try {
				// Rejecting DOCTYPE declarations keeps document type definitions out of the parse;
				// a parser without this feature keeps its defaults.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
				// parser does not support this feature; keep its defaults
			}
			doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlInput)));
		
			if (doc == null || doc.getDocumentElement() == null) {
				LogWriter.logWithLevel("ApiResponses", "Failed to parse response xml", LogLevel.Error);
				return success;
			}
			
			String nodeName = doc.getDocumentElement().getNodeName();
			int type = ResponseType.GATEWAY;
			// The root name is compared without regard to case, so clientresponse also counts as
			// CLIENT.
			if (nodeName.toUpperCase(Locale.US).equals("CLIENTRESPONSE")) {
				type = ResponseType.CLIENT;
			}
			
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			
			// Without merge all earlier sections are dropped before the new one is added; with
			// merge the new section is appended after them.
			if (!merge)
				clear();
			addSection(type);
			if (nodes != null) {
				for (int i = 0;  i < nodes.getLength(); i++) {
					// Each direct child of the root gives its name and its full text content, so
					// nested elements are flattened into that text and a repeated name keeps the
					// last value.
					addValue(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
				}
			}
			success = true;
		} catch (ParserConfigurationException pce) {
			LogWriter.logWithLevel("ApiResponses", "ParserConfigurationException", LogLevel.Error); 
		} catch (SAXException se) {
			LogWriter.logWithLevel("ApiResponses", "SAXException", LogLevel.Error); 
		} catch (IOException ioe) {
			LogWriter.logWithLevel("ApiResponses", "IOException", LogLevel.Error);
		} catch (Exception e) {
			LogWriter.logWithLevel("ApiResponses", "Exception: " + e.getMessage(), LogLevel.Error);
		}

		return success;
		
	}

	/**
	 * One section: its type code and its values, keyed by element name or Bundle key.
	 */
	private final class ResponseBlock {
		int type;
		HashMap<String, String> values = new HashMap<String, String>();

		public ResponseBlock(int type){
			this.type =type;
		}		
	}

	public final int getRawCount() {
		return rawResponses.size();
	}

	/**
	 * putRawExtras Description: Pass the extras to the calling form.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param start_index int value indicating the index postion for the response string to pull from the list of rawResposes.
	 *  
	 * Post-conditions:
	 * 		None
	 * 
	 * @return an intent - Sets the response extras.
	 */ 
	public final Intent putRawExtras(int start_index) {
		Intent intent = new Intent();

		// Names follow putXmlExtras; a null entry ends the loop.
		for(int i = start_index; i < rawResponses.size(); i++){
			String xml = rawResponses.get(i);

			if(xml == null) {
				break;
			}

			String fieldName = "response";
			if(i > 0) {
				fieldName = "response_" + (i + 1);
			}

			intent.putExtra(fieldName, xml);
		}

		return intent;
	}

	/**
	 * toIntentWithoutGateway Description: Creates an intent without a gateway extra.
	 *  
	 * Pre-conditions:
	 * 		None 
	 * 
	 * @param format ResponseFormat enumeration representing the format for passing the extras.
	 *  
	 * Post-conditions:
	 * 		None
	 * 
	 * @return an intent - Sets the response extras.
	 */ 
	public final Intent toIntentWithoutGateway(ResponseFormat format){
		// Same as toIntent, except that GATEWAY or any other format gives null.
		Intent intent = null;

		if(sections == null || sections.size() == 0) {
			return intent;
		}

		if(format.equals(ResponseFormat.ITEMIZED)) {
			intent = putValueExtras(0);
		} else if(format.equals(ResponseFormat.XML)) {
			intent = putXmlExtras(0);
		}

		return intent;
	}

	final Intent putValueExtras(int start_index){
		Intent intent = null;

		if(start_index < 0 || sections == null || start_index > sections.size())
			return intent;

		intent = new Intent();
		for(int i = start_index; i < sections.size(); i++){
			for(String key : sections.get(i).values.keySet()) {
				String element = key;
				// Keys from later sections get a suffix, e.g. ResponseCode in the second section
				// becomes ResponseCode_2, which keeps them apart from first-section keys.
				if(i > 0) element += "_" + (i + 1);

				intent.putExtra(element, sections.get(i).values.get(key));
			}
		}

		return intent;
	}
}

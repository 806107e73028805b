/*
 * Builds the XML strings sent to the payment gateway and the local ClientResponse documents, and
 * classifies card numbers. buildGatewayRequest turns a flat key/value map into a GatewayRequest
 * document. buildClientResponse wraps a local result text in a ClientResponse document. Both pass
 * their text through escapeXml. maskCredentials works on an already built request so that it can
 * be logged. No method keeps state.
 */
package com.telvofen.openedgemobile.legacy.gateway;

import com.telvofen.openedgemobile.emv.transaction.GatewayTypes;
import com.telvofen.openedgemobile.dialog.DialogFactory;

import java.util.HashMap;

public final class GatewayMessages {


    public enum CardBrand {
        VISA,
        MASTERCARD,
        AMEX,
        DINERSCLUB,
        PAYPAL,
        DISCOVER,
        JCB,
        UNKNOWN;
    }

    /**
     * Prefixes are tested in a fixed order and the first match wins, so "601104" must come before
     * "6011" to give PAYPAL rather than DISCOVER. Spaces are removed first, so "4111 1111" reads
     * as VISA. Unmatched or empty input gives UNKNOWN.
     */
    public static CardBrand detectCardBrand(String cardNumber){
        cardNumber = cardNumber.replace(" ","");
        if(cardNumber.startsWith("4"))
            return CardBrand.VISA;
        else if(cardNumber.startsWith("51")
                || cardNumber.startsWith("52")
                || cardNumber.startsWith("53")
                || cardNumber.startsWith("54")
                || cardNumber.startsWith("55"))
            return CardBrand.MASTERCARD;
        else if (cardNumber.startsWith("34") || cardNumber.startsWith("37"))
            return CardBrand.AMEX;
        else if(cardNumber.startsWith("30")
                || cardNumber.startsWith("36")
                || cardNumber.startsWith("38"))
            return CardBrand.DINERSCLUB;
        else if (cardNumber.startsWith("601104"))
            return CardBrand.PAYPAL;
        else if(cardNumber.startsWith("6011")
                || cardNumber.startsWith("62")
                || cardNumber.startsWith("64")
                || cardNumber.startsWith("65"))
            return CardBrand.DISCOVER;
        else if (cardNumber.startsWith("2131")
                || cardNumber.startsWith("35")
                || cardNumber.startsWith("1800"))
            return CardBrand.JCB;
        else
            return CardBrand.UNKNOWN;
    }

    /**
     * Changes the caller's map: a non-empty AuthKey removes UserID and Password, and any app name
     * other than "OE_Mobile_Android" removes Industry. Each value is trimmed and escaped, so
     * Amount " 5&1 " gives <Amount>5&amp;1</Amount>. Element order follows HashMap iteration, not
     * insertion order.
     */
    public static String buildGatewayRequest(HashMap<String, String> requestParams){

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version='1.0'?>");
        xml.append("<GatewayRequest>");

        String authKey = null;
        if (requestParams.keySet().contains(GatewayTypes.XmlTag.AuthKey.toString()))
            authKey =  requestParams.get(GatewayTypes.XmlTag.AuthKey.toString());

        if(!DialogFactory.isNullOrEmpty(authKey)){
            requestParams.remove(GatewayTypes.XmlTag.UserID.toString());
            requestParams.remove(GatewayTypes.XmlTag.Password.toString());
        }
        if(!TransactionSettings.getAppName().equals("OE_Mobile_Android")
                && requestParams.keySet().contains("Industry")){
            requestParams.remove("Industry");
        }
        for(String key : requestParams.keySet()){
            String value = escapeXml(requestParams.get(key).trim());
            String node = String.format("<%s>%s</%s>", key, value, key);
            xml.append(node);
        }
        xml.append("</GatewayRequest>");

        return xml.toString();
    }

    /**
     * Replaces the five XML special characters with their entities and copies the rest, so "a<b"
     * gives "a&lt;b".
     */
    private static String escapeXml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    // Hides credential values so a request can be written to the log
    static String maskCredentials(String xml) {
        // Every value went through escapeXml and so holds no '<', which lets the pattern [^<]*
        // cover a whole value.
        if (xml == null)
            return null;
        for (String tag : new String[]{GatewayTypes.XmlTag.Password.toString(), GatewayTypes.XmlTag.AuthKey.toString()})
            xml = xml.replaceAll("<" + tag + ">[^<]*</" + tag + ">", "<" + tag + ">***</" + tag + ">");
        return xml;
    }

    /**
     * "Success" anywhere gives 000. "Action" together with "cancelled" in any case gives 100 and a
     * fixed message. Exactly "Improper Data Format" gives 100. Anything else gives 900, gets an
     * "Error: " prefix unless it already has one, and has double quotes turned into single quotes.
     * Null becomes "Error: message is blank." with 900.
     */
    public static String buildClientResponse(String result){
        result = result != null ? result : "message is blank.";
        result = result.length() > 0 ? result : "Unknown Client Response";

        String responseCode = "900";
        String converted = "";
        if(result.contains("Success")) {
            responseCode = "000";
        } else if(result.contains("Action") && result.toLowerCase().contains("cancelled")){
            responseCode = "100";
            result = "Status: Operation cancelled";
        } else if(result.equals("Improper Data Format")){
            responseCode = "100";
            result =  "Error: " + result;
        }else {
            result = result.startsWith("Error:") ? result : "Error: " + result;
            converted = result.replace("\"", "'");
        }

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-16\"?>");
        xml.append("\n");
        xml.append("<ClientResponse>");
        xml.append("\n");
        xml.append("<ClientResponseCode>").append(responseCode).append("</ClientResponseCode>");
        xml.append("\n\t");

        // converted is filled only in the 900 case, so an empty value means one of the other three
        // cases applied.
        if(converted.length() == 0)
            xml.append("<ClientResponseDescription>")
                    .append(escapeXml(result))
                    .append("</ClientResponseDescription>").append("");

        else
            xml.append("<ClientResponseDescription>")
                    .append(escapeXml(converted))
                    .append("</ClientResponseDescription>");

        xml.append("\n");
        xml.append("</ClientResponse>");
        return xml.toString();
    }
}

/*
 * Sends a request's XML to a GatewayUrl by HTTP POST and turns the reply into a Bundle that maps
 * each child node of the root element to its text. postXml never throws; it signals failure with a
 * string starting "Error:". sendTransaction turns that string into ResponseDescription and
 * ResponseCode "1001". Otherwise parseResponse builds the Bundle. Any parse failure yields an
 * empty Bundle with no ResponseCode at all.
 */
package com.telvofen.openedgemobile.util;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.telvofen.openedgemobile.legacy.config.LogWriter;
import com.telvofen.openedgemobile.xweb.XWebConfig;

public class XmlGateway {
    /**
     * Sends the request to the gateway and returns the response data
     *
     * @param request Transaction request
     * @param url     Gateway url
     * @return Response fields
     */
    public static Bundle sendTransaction(XWebConfig request, GatewayUrl url) {


        // The stream is declared outside the try so the finally block can close it on every path.
        InputStream inputStream = null;
        Bundle data = new Bundle();
        try {
            String response = postXml(request.toXml(), url.toString());
            // Example: "Error:Connection Refused. Please try again." gives ResponseDescription
            // "Connection Refused. Please try again." and ResponseCode "1001". replace removes
            // every "Error:" in the text, not only the prefix.
            if(response.startsWith("Error:")){
                data.putString("ResponseDescription", response.replace("Error:", ""));
                data.putString("ResponseCode", "1001");
                return data;
            }


            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            data = parseResponse(inputStream);

            return data;
        } catch (Exception e) {
            // Any exception here, such as one from toXml or the byte conversion, gives the same
            // code 1001 with a fixed description.
            data.putString("ResponseDescription", "Failed to communicate request.");
            data.putString("ResponseCode", "1001");
            return data;
        }finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }catch (IOException e){
                // eat error
                e.printStackTrace();
            }
        }
    }

    private static Bundle parseResponse(InputStream inputStream) {

        Bundle response = new Bundle();
        Document doc;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // With this feature on, the parser rejects any document that contains a DOCTYPE, so no
            // DTD or entity declarations are processed. The parse then throws, and the empty
            // Bundle is returned.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // the platform parser does not support this feature
        }
        try {
            doc = dbf.newDocumentBuilder().parse(new InputSource(inputStream));

            if (doc != null && doc.getDocumentElement() != null) {
                Node responseElement = doc.getDocumentElement();
                NodeList children = responseElement.getChildNodes();

                if (children.getLength() != 0) {
                    for (int i = 0; i < children.getLength(); i++) {
                        // Every child node is stored, text nodes included. Whitespace between
                        // elements is therefore stored under "#text", and a repeated name
                        // overwrites the earlier value. Example: a root with children ResponseCode
                        // "0" and Msg "ok" gives {ResponseCode: "0", Msg: "ok"}. A nested
                        // element's value is the joined text of all its descendants.
                        response.putString(children.item(i).getNodeName(), children.item(i).getTextContent());
                    }
                }
            } else {
                // A document with no root element yields an empty Bundle.
                return new Bundle();
            }
            return response;

        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

        // Every parse exception is swallowed and ends here. Unlike a failed post, the result then
        // has no ResponseCode key.
        response = new Bundle();
        return response;

    }

    public static String postXml(String data, String stringUrl) {

        String result;
        try {

            URL url = new URL(stringUrl);


            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The connect timeout is 300,000 ms, which is five minutes. No read timeout is set, so
            // reading uses the connection's default.
            urlConnection.setConnectTimeout(1000 * 300);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml");

            OutputStream out = urlConnection.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(out);
            bos.write(data.getBytes(Charset.forName("UTF-8")));
            bos.flush();

            // getInputStream throws an IOException for HTTP error statuses of 400 and above, so a
            // server error response is also reported as "Connection Refused".
            result = readStream(urlConnection.getInputStream());

        } catch(IllegalArgumentException e){
            result = "Error:Request Failed. Please try again.";
            LogWriter.logInfo(XmlGateway.class.getSimpleName(), "ClientProtocolException");
            LogWriter.logError(XmlGateway.class.getSimpleName(), e);

        }catch (IOException e) {
            //Log exception
            result = "Error:Connection Refused. Please try again.";
            LogWriter.logInfo(XmlGateway.class.getSimpleName(), "IOException");
            LogWriter.logError(XmlGateway.class.getSimpleName(), e);

        } catch (Exception e) {
            result = "Error:An Error has occurred. Please try again.";
            LogWriter.logInfo(XmlGateway.class.getSimpleName(), "Error:An Error has occurred. Please try again.");
            LogWriter.logError(XmlGateway.class.getSimpleName(), e);
        }

        // Every branch assigns result, so the return is never null.
        return result;
    }

    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The stream is decoded with the platform default charset. readLine strips line endings
        // and a "\n" is added after each line. The final trim removes the leading and trailing
        // whitespace, including the last "\n".
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
            sb.append("\n");
        }
        // Only the input stream is closed here; the connection itself is not disconnected.
        is.close();
        return sb.toString().trim();
    }
}

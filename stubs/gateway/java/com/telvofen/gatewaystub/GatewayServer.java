// Stand-in for the payment gateway (not the real service): written from the requests the app sends
// and the fields it reads; all state is in memory. This file: the plain HTTP server on the loopback
// address, the XML in and out, and the hosted payment form page.
package com.telvofen.gatewaystub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every POST by the body's root element (&lt;GatewayRequest&gt; or the report-home
 * &lt;xchargeInfo&gt;) with &lt;GatewayResponse&gt;; serves the hosted form at /hpf/hpfmobile.aspx.
 */
public final class GatewayServer {
    private static final String FORM_PATH = "/hpf/hpfmobile.aspx";

    private final HttpServer server;
    private final ExecutorService pool;
    private final Gateway gateway;

    private GatewayServer(int port, BufferedReader seed) throws IOException {
        gateway = new Gateway(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Starts on the port (0 = any free port), seeded from the class path resource gateway-seed.txt. */
    public static GatewayServer start(int port) {
        InputStream seed = GatewayServer.class.getClassLoader().getResourceAsStream("gateway-seed.txt");
        if (seed == null) throw new IllegalStateException("gateway-seed.txt is not on the class path");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8))) {
            return new GatewayServer(port, reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value for the app's system property gateway.url, e.g. http://127.0.0.1:8765. */
    public String url() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Args: [port (default 8765)] [seed file (default: gateway-seed.txt from the class path)]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        GatewayServer server;
        if (args.length > 1) {
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
                server = new GatewayServer(port, reader);
            }
        } else {
            server = start(port);
        }
        System.out.println(server.url());
        Thread.currentThread().join();
    }

    private void exchange(HttpExchange http) throws IOException {
        try {
            String path = http.getRequestURI().getPath();
            if (path.endsWith(FORM_PATH)) {
                form(http);
            } else if (http.getRequestMethod().equals("POST")) {
                Map<String, Object> response = answer(new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                element(xml, "GatewayResponse", response);
                send(http, 200, "text/xml; charset=utf-8", xml.toString());
            } else {
                send(http, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(http, 500, "text/plain; charset=utf-8", "Internal error: " + e);
        } finally {
            http.close();
        }
    }

    /** The response fields for one posted XML body. */
    private Map<String, Object> answer(String body) {
        Map<String, String> request = new LinkedHashMap<>();
        String root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element element = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            root = element.getNodeName();
            for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
                String value = n.getTextContent().trim();
                // A tag sent twice (e.g. InvoiceNumber) keeps its non-empty value.
                if (n.getNodeType() == Node.ELEMENT_NODE && (!value.isEmpty() || !request.containsKey(n.getNodeName()))) request.put(n.getNodeName(), value);
            }
        } catch (Exception e) {
            return Gateway.answer("216", "Improper Field Data  XML");
        }
        Map<String, Object> response;
        if (root.equals("GatewayRequest")) {
            response = gateway.handle(request);
        } else if (root.equalsIgnoreCase("xchargeInfo")) {
            response = gateway.reportHome(request);
        } else {
            response = Gateway.answer("216", "Improper Field Data  " + root);
        }
        String what = request.containsKey("Function") ? request.get("Function") : request.getOrDefault("TransactionType", root);
        if ("POLL".equalsIgnoreCase(request.get("ResponseMode"))) what = "POLL";
        System.out.println("[gateway] " + what + " -> " + response.get("ResponseCode") + " " + response.get("ResponseDescription"));
        return response;
    }

    @SuppressWarnings("unchecked")
    private static void element(StringBuilder xml, String name, Object value) {
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            ((Map<String, Object>) value).forEach((k, v) -> element(xml, k, v));
        } else {
            escape(xml, String.valueOf(value));
        }
        xml.append("</").append(name).append('>');
    }

    private static StringBuilder escape(StringBuilder out, String text) {
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '\r': break;
                default: if (c >= 0x20 || c == '\t' || c == '\n') out.append(c);
            }
        }
        return out;
    }

    private static void send(HttpExchange http, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET shows the card form for ?otk=...; POST (from that form) runs the key's transaction with the typed card. */
    private void form(HttpExchange http) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = http.getRequestMethod().equals("POST")
                ? new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : http.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Gateway.Otk otk = gateway.findOtk(fields.get("otk"));
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Payment</title></head><body><h3>Payment (gateway stand-in)</h3>");
        if (otk == null) {
            page.append("<p>Unknown one-time key.</p>");
        } else if (otk.result != null) {
            page.append("<p>This form was already submitted: ");
            escape(page, otk.result.get("ResponseDescription") + "").append("</p>");
        } else {
            String message = "";
            if (http.getRequestMethod().equals("POST")) {
                Map<String, Object> r = gateway.submitForm(otk, fields);
                message = r.get("ResponseCode") + " " + r.get("ResponseDescription");
                System.out.println("[gateway] hosted form -> " + message);
            }
            if (otk.result != null) {
                page.append("<p id=\"result\">");
                escape(page, message).append("</p><p>You can close this page.</p>");
            } else {
                page.append("<p>");
                escape(page, otk.request.getOrDefault("TransactionType", "").replace("Transaction", "") + " $" + otk.request.getOrDefault("Amount", ""));
                page.append("</p>");
                if (!message.isEmpty()) escape(page.append("<p id=\"error\" style=\"color:red\">"), message).append("</p>");
                page.append("<form method=\"post\" action=\"hpfmobile.aspx\"><input type=\"hidden\" name=\"otk\" value=\"");
                escape(page, otk.key).append("\">")
                        .append("<p>Card number <input name=\"AcctNum\" inputmode=\"numeric\" autocomplete=\"cc-number\"></p>")
                        .append("<p>Expiry (MMYY) <input name=\"ExpDate\" inputmode=\"numeric\" size=\"5\"></p>")
                        .append("<p>CVV <input name=\"CardCode\" inputmode=\"numeric\" size=\"4\"></p>")
                        .append("<p>Name on card <input name=\"CardholderName\"></p>")
                        .append("<p><input type=\"submit\" value=\"Pay\"></p></form>");
            }
        }
        send(http, otk == null ? 404 : 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }
}

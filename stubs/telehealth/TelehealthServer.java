// Stand-in for the telehealth server (not the app's code): a small HTTP server on 127.0.0.1 that
// answers the two calls the app makes, from what it has been sent, and keeps it in memory:
//  - registration, SOAP POST to .../WebService/WS_DataInterchangeService.asmx: the AddNewData
//    document of A0001 (new account), A0002 (meter of an account) and A0005 (account mapping),
//    answered with <DataInterchangeResult> holding an escaped <AddNewResult> (ReCode 00 = done);
//  - record upload, form POST to any .../*.aspx gateway page: RecordType BG (a meter reading) or
//    DIARY, answered with a 4-character code: 0000 stored, 2002 meter not registered.
// Start: java stubs/telehealth/TelehealthServer.java [port]   (then point the app's "Other"
// telehealth URL at http://127.0.0.1:<port>/DeliverData/GatewayAPI.aspx). Tests call start(0).
// With a PKCS12 keystore and its password after the port it serves https with that certificate
// (src/test/resources/telehealth-keystore.p12, password telehealth: the preset site's host name).
package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TelehealthServer {
    /** Account PID -> password. */
    public final Map<String, String> accounts = new LinkedHashMap<>();
    /** Meter id -> PID of its account. */
    public final Map<String, String> meters = new LinkedHashMap<>();
    /** Mapping client id -> caregiver. */
    public final Map<String, String> mappings = new LinkedHashMap<>();
    /** Every stored record: its form fields. */
    public final List<Map<String, String>> records = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    private HttpServer server;

    public static TelehealthServer start(int port) throws IOException {
        return start(port, null, null);
    }

    /** With a keystore (PKCS12 file and its password) the server speaks https with its key. */
    public static TelehealthServer start(int port, String keystore, String password) throws IOException {
        TelehealthServer s = new TelehealthServer();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            s.server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore, password.toCharArray())));
            s.server = https;
        }
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        int status = 200;
        synchronized (this) {
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    status = 405;
                    reply = "";
                } else if (path.endsWith("/WebService/WS_DataInterchangeService.asmx")) {
                    reply = soap(body);
                } else if (path.endsWith(".aspx")) {
                    reply = upload(form(body));
                } else {
                    status = 404;
                    reply = "";
                }
            } catch (Exception e) {
                status = 500;
                reply = String.valueOf(e);
            }
            log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status + " " + reply);
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".asmx") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static SSLContext tls(String keystore, char[] password) throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(Files.newInputStream(Paths.get(keystore)), password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- registration ----

    private String soap(String body) throws Exception {
        Document envelope = parse(body);
        String code = text(envelope.getDocumentElement(), "FunctionCode");
        Element data = parse(text(envelope.getDocumentElement(), "InputData")).getDocumentElement();
        String[] result;
        if ("A0001".equals(code)) {
            String pid = text(data, "PID");
            if (pid.isEmpty()) {
                result = new String[]{"11", "No account name"};
            } else if (accounts.containsKey(pid)) {
                result = new String[]{"12", "Account " + pid + " already exists"};
            } else {
                accounts.put(pid, text(data, "PPwd"));
                result = new String[]{"00", "Account created"};
            }
        } else if ("A0002".equals(code)) {
            Element caseData = (Element) data.getElementsByTagName("CaseMeterData").item(0);
            String pid = caseData == null ? "" : caseData.getAttribute("PID");
            String meter = text(data, "MeterID");
            if (!accounts.containsKey(pid)) {
                result = new String[]{"21", "Unknown account " + pid};
            } else if (meters.containsKey(meter) && !pid.equals(meters.get(meter))) {
                result = new String[]{"22", "Meter " + meter + " belongs to another account"};
            } else {
                meters.put(meter, pid);
                result = new String[]{"00", "Meter registered"};
            }
        } else if ("A0005".equals(code)) {
            Element mapping = (Element) data.getElementsByTagName("MappingData").item(0);
            String client = mapping == null ? "" : mapping.getAttribute("MappingDataClientID");
            String lower = text(data, "LMapping");
            if (!accounts.containsKey(lower.replaceFirst("^SAMPLEAPP", ""))) {
                result = new String[]{"51", "Unknown account " + lower};
            } else {
                mappings.put(client, text(data, "UMapping"));
                result = new String[]{"00", "Mapped"};
            }
        } else {
            result = new String[]{"99", "Unknown function " + code};
        }
        String inner = "<AddNewResult><ReCode>" + result[0] + "</ReCode><ReMsg>" + escape(result[1])
                + "</ReMsg></AddNewResult>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><DataInterchangeResponse xmlns=\"http://tempuri.org/\"><DataInterchangeResult>"
                + escape(inner) + "</DataInterchangeResult></DataInterchangeResponse></soap:Body></soap:Envelope>";
    }

    // ---- record upload ----

    private String upload(Map<String, String> form) {
        if ("BG".equals(form.get("RecordType")) && !meters.containsKey(form.get("MeterID"))) {
            return "2002";
        }
        if (!"BG".equals(form.get("RecordType")) && !"DIARY".equals(form.get("RecordType"))) {
            return "2001";
        }
        records.add(form);
        return "0000";
    }

    // ---- helpers ----

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Element root, String tag) {
        org.w3c.dom.Node n = root.getElementsByTagName(tag).item(0);
        return n == null ? "" : n.getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        TelehealthServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("telehealth stand-in on " + (args.length > 2 ? "https" : "http") + "://127.0.0.1:" + s.port()
                + "/DeliverData/GatewayAPI.aspx (registration at /WebService/WS_DataInterchangeService.asmx)");
    }
}

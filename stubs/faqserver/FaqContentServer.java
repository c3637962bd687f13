package faqserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN for the FAQ content hosts (www.content-host.example, www.faq-content.example): a plain
 * HTTP server on 127.0.0.1 that serves a folder as the site root, so that
 * http://host/app/content/faq_v2/en/knowledge_en.txt is {folder}/app/content/faq_v2/en/knowledge_en.txt
 * (index files, pages, pictures, zips). Missing files answer 404, which the app reads as "try the
 * next (English) URL". The host names reach it through a hosts-file setting
 * (-Djdk.net.hosts.file=src/test/resources/faq-hosts), never through the app's code.
 * Run: java -cp target/classes faqserver.FaqContentServer FOLDER [PORT]   (PORT defaults to 80,
 * which the app's URLs imply; binding it needs root).
 */
public class FaqContentServer {
    public final File root;
    public final HttpServer server;
    /** Paths asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public FaqContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public FaqContentServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String method = exchange.getRequestMethod();
        File file = new File(root, path).getCanonicalFile();
        boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
        } else if (!inside || !file.isFile()) {
            byte[] body = ("Not found: " + path).getBytes("UTF-8");
            exchange.sendResponseHeaders(404, method.equals("HEAD") ? -1 : body.length);
            if (!method.equals("HEAD")) {
                exchange.getResponseBody().write(body);
            }
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
            if (!method.equals("HEAD")) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
        }
        exchange.close();
    }

    public static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: FaqContentServer FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new FaqContentServer(new File(args[0]), port).start();
        System.out.println("FAQ content server on 127.0.0.1:" + port + " serving " + args[0]);
    }
}

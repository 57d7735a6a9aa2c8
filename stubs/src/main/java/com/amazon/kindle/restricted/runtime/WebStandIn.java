// The web stand-in: a small HTTP server on 127.0.0.1 that plays the part of the web services the code talks to.
package com.amazon.kindle.restricted.runtime;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a data folder: GET answers with the file for the host and path (the file for the path with its query
 * first, if one exists), with the status and headers of a "&lt;file&gt;.headers" file beside it ("Status: 302",
 * "Location: ..."); PUT and POST store the body at the host and path and answer 200. A missing file answers 404.
 * Audible's licence server (the path {@value #LICENCE_PATH}) refuses every request, whatever the data holds, and the
 * customer information (the path {@value #CUSTOMER_INFO_PATH}) is the sample customer's, whose Audible membership is
 * inactive unless a test's own call to {@link #setMembershipActive(boolean)} says otherwise.
 * Each request is written, with its answer's status, to a request log beside the data folder ({@value #LOG_NAME}),
 * begun afresh at each start. Each stored body is also kept, numbered in the order it came, in the folder
 * {@value #UPLOADS_NAME} beside the log (emptied at each start), and the request's log line ends with the kept
 * copy's name ("PUT /host/path 200 web-uploads/3"), so a later upload to the same path leaves the earlier ones there.
 * The address of the running server is in the system property {@value #ADDRESS_PROPERTY}; {@link #rewrite(URL)}
 * points an http(s) URL at it, keeping the original host as the first part of the path, and {@link #routeUrls()}
 * does the same for every http(s) URL that the program opens itself.
 */
public final class WebStandIn {
    public static final String ADDRESS_PROPERTY = "web.address";
    static final String LICENCE_PATH = "/license/token";
    private static final byte[] LICENCE_REFUSAL = "(audible_error=Device activation refused)".getBytes(StandardCharsets.UTF_8);
    static final String CUSTOMER_INFO_PATH = "/customer/information";
    private static final String CUSTOMER_INFO = "{\"customer_details\":{\"customer_id\":\"" + Launcher.SAMPLE_CUSTOMER + "\",\"subscription\":"
            + "{\"subscription_details\":[{\"source\":\"AudibleListenerSubscription\",\"status\":\"%s\"}]}}}";
    private static volatile boolean membershipActive;
    public static final String LOG_NAME = "web-requests.log";
    public static final String UPLOADS_NAME = "web-uploads";

    /** A URL made before {@link #routeUrls()}: URLs made on it keep the JDK's own http handler. */
    private static final URL DIRECT = direct();
    private static boolean routed;

    private final File data;
    private final File log;
    private final File uploads;
    private final AtomicInteger uploadCount = new AtomicInteger();

    private WebStandIn(File data, int port) throws IOException {
        this.data = data;
        this.log = new File(data.getAbsoluteFile().getParentFile(), LOG_NAME);
        Files.deleteIfExists(log.toPath());
        this.uploads = new File(log.getParentFile(), UPLOADS_NAME);
        File[] earlier = uploads.listFiles();
        for (File upload : earlier == null ? new File[0] : earlier) {
            Files.delete(upload.toPath());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(ADDRESS_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on the data folder.
     *
     * @param port the port, 0 for any free one
     */
    public static WebStandIn start(File data, int port) throws IOException {
        return new WebStandIn(data, port);
    }

    /**
     * @return the URL on the web stand-in for an http(s) URL, or the URL itself when no stand-in runs
     */
    public static URL rewrite(URL url) throws MalformedURLException {
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (address == null || !url.getProtocol().startsWith("http") || url.getHost().equals("127.0.0.1")) {
            return url;
        }
        return new URL("http://" + address + "/" + url.getHost() + url.getFile());
    }

    /**
     * Points every http(s) URL that the program opens ({@code URL.openConnection}) at the server, as the device's
     * network takes them to the real servers: installs, once, a URL stream handler factory whose handler opens the
     * {@link #rewrite(URL) rewritten} URL with the JDK's own http handler.
     */
    public static synchronized void routeUrls() {
        if (routed) {
            return;
        }
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(DIRECT, rewrite(url).toString()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? handler : null);
        routed = true;
    }

    /**
     * For a test's own use: whether the sample customer's Audible membership is active from now on.
     */
    public static void setMembershipActive(boolean active) {
        membershipActive = active;
    }

    private static URL direct() {
        try {
            return new URL("http://127.0.0.1/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        File file = new File(data, path);
        try {
            if (path.endsWith(LICENCE_PATH)) {
                send(exchange, 403, LICENCE_REFUSAL);
            } else if (path.endsWith(CUSTOMER_INFO_PATH)) {
                send(exchange, 200, String.format(CUSTOMER_INFO, membershipActive ? "Active" : "Inactive")
                        .getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                File withQuery = new File(data, path + "?" + query);
                answer(exchange, query != null && withQuery.isFile() ? withQuery : file);
            } else {
                file.getParentFile().mkdirs();
                try (InputStream in = exchange.getRequestBody()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                File kept = new File(uploads, Integer.toString(uploadCount.incrementAndGet()));
                uploads.mkdirs();
                Files.copy(file.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
                log(exchange, "200 " + UPLOADS_NAME + "/" + kept.getName());
                exchange.sendResponseHeaders(200, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        log(exchange, Integer.toString(status));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void log(HttpExchange exchange, String answer) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + answer;
        synchronized (log) {
            Files.write(log.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    private void answer(HttpExchange exchange, File file) throws IOException {
        File headers = new File(file.getPath() + ".headers");
        int status = file.isFile() ? 200 : 404;
        if (headers.isFile()) {
            List<String> lines = Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("Status")) {
                        status = Integer.parseInt(value);
                    } else {
                        exchange.getResponseHeaders().add(name, value);
                    }
                }
            }
        }
        log(exchange, Integer.toString(status));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}

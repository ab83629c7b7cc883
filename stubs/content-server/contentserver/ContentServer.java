// Stand-in for the app's content servers (the *.example hosts and the IP-check host that the code
// names): a small HTTP server on the JDK alone. The JVM's http.proxyHost/http.proxyPort point the
// app's plain-http hosts at it, so it ignores the host and serves its data folder by path:
//   GET  /<folder>/utils/tags.json, likes.json, ...  the files under the data folder
//   GET  /<folder>/<picture>                         placeholder pictures
//   GET  /<folder>/                                  the folder's listing page (links to its files)
//   GET  /                                           the caller's address (the IP check)
//   POST /<folder>/utils/likes_counter.php           image_name=..&new_likes=N: the count is
//                                                    written into likes.json beside it
//   POST /<folder>/utils/cards_likes_counter.php     ... into christmas/utils/cardlikes.json, the
//                                                    file the postcards are served with (whatever
//                                                    the folder), so the next read returns it.
//   POST /bidder/bid                                 the ad service's bidder: {id, unit, floor, ...}
//                                                    gets the unit's price from bidder/bids.json as
//                                                    one bid with its markup and win, billing and
//                                                    loss URLs; 204 (no bid) under the floor
//   GET  /bidder/win, /bidder/bill, /bidder/loss     notices, one line each in bidder/notices.log
// The JDK's HTTP client asks a proxy for a URL with no path (the IP check) as "GET http://host HTTP/1.1",
// for which HttpServer finds no context; a front on the server's port gives such a request the path
// "/" and hands each connection on to HttpServer as one request.
// Run alone: java stubs/content-server/contentserver/ContentServer.java [port] [data folder]
// Tests start it through com.landalin.testing.TestContent (a fresh copy of data/ each time).
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    public static final String DEFAULT_DATA = "stubs/content-server/data";

    private final HttpServer server;
    private final ServerSocket front;
    private final File dataDir;

    public ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        front = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    Thread relay = new Thread(() -> relay(client));
                    relay.setDaemon(true);
                    relay.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return front.getLocalPort();
    }

    /** Passes one request to HttpServer, its empty path made "/", and the answer back. */
    private void relay(Socket client) {
        try (client; Socket backend = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String text = head.toString(StandardCharsets.ISO_8859_1)
                    .replaceFirst("^(\\S+ \\w+://[^/\\s]+) ", "$1/ ")
                    .replaceAll("(?im)^connection:.*\r\n", "")
                    .replaceFirst("\r\n", "\r\nConnection: close\r\n");
            OutputStream out = backend.getOutputStream();
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException closed) {
                    // the answer has been sent
                }
            });
            body.setDaemon(true);
            body.start();
            backend.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // the caller went away
        }
    }

    public File getDataDir() {
        return dataDir;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/bidder/bid")) {
                bid(ex);
            } else if (path.matches("/bidder/(win|bill|loss)")) {
                File log = resolve("/bidder/notices.log");
                synchronized (this) {
                    Files.writeString(log.toPath(), path.substring(8) + " " + ex.getRequestURI().getRawQuery() + "\n",
                            StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                }
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("likes_counter.php")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String name = form.get("image_name");
                String count = form.get("new_likes");
                if (name == null || count == null || !count.matches("-?\\d+")) {
                    send(ex, 400, "text/plain", "image_name and new_likes are needed".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                File file = path.endsWith("cards_likes_counter.php") ? resolve("/christmas/utils/cardlikes.json")
                        : new File(resolve(path).getParentFile(), "likes.json");
                synchronized (this) {
                    Map<String, Integer> likes = file.exists() ? readLikes(file) : new LinkedHashMap<>();
                    likes.put(name, Integer.parseInt(count));
                    writeLikes(file, likes);
                }
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if ("/".equals(path)) {
                send(ex, 200, "text/plain", (ex.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = resolve(path);
                if (file != null && file.isDirectory()) {
                    send(ex, 200, "text/html; charset=utf-8", listing(file).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (file == null || !file.isFile()) {
                    send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] body;
                synchronized (this) {
                    body = Files.readAllBytes(file.toPath());
                }
                send(ex, 200, contentType(file.getName()), body);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One bid for the unit the request names, at the unit's price in bidder/bids.json (unit -> price);
     * no bid (204) for a unit without a price or a price under the request's floor.
     */
    private void bid(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher unit = Pattern.compile("\"unit\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        Matcher floor = Pattern.compile("\"floor\"\\s*:\\s*([0-9.eE-]+)").matcher(body);
        Double price = null;
        if (unit.find()) {
            Matcher m = Pattern.compile("\"" + Pattern.quote(unit.group(1)) + "\"\\s*:\\s*([0-9.]+)")
                    .matcher(new String(Files.readAllBytes(resolve("/bidder/bids.json").toPath()), StandardCharsets.UTF_8));
            if (m.find()) price = Double.parseDouble(m.group(1));
        }
        if (price == null || (floor.find() && price < Double.parseDouble(floor.group(1)))) {
            send(ex, 204, "application/json", new byte[0]);
            return;
        }
        String notice = "http://" + ex.getRequestHeaders().getFirst("Host") + "/bidder/";
        String query = "?auction=${AUCTION_ID}&price=${AUCTION_PRICE}";
        String response = "{\"id\":\"" + (id.find() ? id.group(1) : "") + "\",\"cur\":\"USD\",\"seatbid\":[{\"bid\":[{"
                + "\"price\":" + price + ",\"crid\":\"" + unit.group(1) + "-1\","
                + "\"adm\":\"<ad unit='" + unit.group(1) + "' price='${AUCTION_PRICE}'/>\","
                + "\"nurl\":\"" + notice + "win" + query + "\",\"burl\":\"" + notice + "bill" + query + "\","
                + "\"lurl\":\"" + notice + "loss" + query + "&reason=${AUCTION_LOSS}\"}]}]}";
        send(ex, 200, "application/json", response.getBytes(StandardCharsets.UTF_8));
    }

    /** The file under the data folder that a path names, or null for a path that leaves it. */
    private File resolve(String path) throws IOException {
        File file = new File(dataDir, path).getCanonicalFile();
        return file.toPath().startsWith(dataDir.getCanonicalFile().toPath()) ? file : null;
    }

    /** A folder's page as a web server lists it: one link a file, in name order. */
    private static String listing(File dir) {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        String[] names = dir.list();
        java.util.Arrays.sort(names);
        for (String name : names) {
            sb.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        return "application/octet-stream";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A likes file is one flat JSON object: file name -> count, in the order it was written. */
    private static Map<String, Integer> readLikes(File file) throws IOException {
        Map<String, Integer> likes = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(-?\\d+)")
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        while (m.find()) likes.put(m.group(1), Integer.parseInt(m.group(2)));
        return likes;
    }

    private static void writeLikes(File file, Map<String, Integer> likes) throws IOException {
        StringBuilder sb = new StringBuilder("{\n");
        for (Map.Entry<String, Integer> e : likes.entrySet()) {
            if (sb.length() > 2) sb.append(",\n");
            sb.append("  \"").append(e.getKey().replace("\\", "\\\\").replace("\"", "\\\"")).append("\": ").append(e.getValue());
        }
        Files.write(file.toPath(), sb.append("\n}\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : DEFAULT_DATA);
        ContentServer s = new ContentServer(port, data);
        System.out.println("content server on 127.0.0.1:" + s.getPort() + " serving " + data.getAbsolutePath());
    }
}

/*
 * Stand-in for the servers the app talks to, for tests and local runs without network:
 *  - the maker's quake feed server (bollettinoLocale.txt, rivisitoYear.txt, iResia.txt),
 *  - the maker's history-search server (historicalSearchWithDistance.php),
 *  - the maker's widget-file server (lastupdate146.txt, quakes_simple.txt, widget.txt),
 *  - the static-map image server (https://maps.googleapis.com/maps/api/staticmap), reached as an
 *    HTTPS proxy (see startTunnel): the app's JVM points https.proxyHost/https.proxyPort at the
 *    tunnel and trusts its certificate; the tunnel hands each request on here with the absolute
 *    URI in its request line, and com.sun.net.httpserver matches contexts on the URI's path, so
 *    the same path routing handles both proxied and direct requests.
 *
 * Every answer is computed from a quake data file (one quake per line, tab-separated, UTF-8,
 * '#' lines ignored), in the app's own feed line format:
 *   0 eventId  1 yyyy  2 MM  3 dd  4 HH:mm:ss (UTC)  5 latitude  6 longitude  7 magnitude
 *   8 depth km  9 region (spaces as '_')  10 country  11 province  12 town
 *   13 population within 20 km (integer, -1 unknown)
 * Fields 10..13 are optional, as in the app's parser. On load all dates are shifted by the same
 * whole number of days so that the newest quake falls on today's UTC date; lines are written
 * back out unchanged apart from the shifted date fields. The file is re-read when its
 * modification time (or size) changes, and the shift is recomputed when the UTC day changes.
 *
 * JDK only; binds to 127.0.0.1 only; makes no outside network use.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QuakeServer {

    /** Feed window of the three current feeds. */
    static final int FEED_DAYS = 30;
    /** Record cap of the history search. */
    static final int HISTORY_MAX = 200;
    /** Record count of the widget files. */
    static final int WIDGET_MAX = 10;
    /** Record separator of the history search answer. */
    static final String HISTORY_SEPARATOR = "mdcNewLine";
    /** Bounds of the request log and of the image size. */
    static final int MAX_LOGGED_REQUESTS = 10_000;
    static final int MAX_MAP_SIDE = 2048;
    static final double EARTH_RADIUS_KM = 6371.0;

    private static final DateTimeFormatter YYYYMMDD =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern TAB = Pattern.compile("\t");
    private static final Pattern MAP_SIZE = Pattern.compile("(\\d{1,5})x(\\d{1,5})");
    private static final Color SEA = new Color(0xA9, 0xD3, 0xF2);
    /** The static-map host, the one that the tunnel serves. */
    static final String MAP_HOST = "maps.googleapis.com";

    /** One quake of the catalogue, as read (unshifted). */
    static final class Quake {
        final String[] fields;      // the tab-separated fields of the line, as read
        final long id;
        final LocalDate date;
        final LocalTime time;
        final double lat, lon, mag;

        Quake(String[] fields, long id, LocalDate date, LocalTime time,
              double lat, double lon, double mag) {
            this.fields = fields;
            this.id = id;
            this.date = date;
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.mag = mag;
        }

        LocalDateTime dateTime() {
            return LocalDateTime.of(date, time);
        }

        /** The same quake moved by whole days; all other fields are kept as read. */
        Quake shifted(long days) {
            if (days == 0) {
                return this;
            }
            LocalDate d = date.plusDays(days);
            String[] f = fields.clone();
            f[1] = String.format("%04d", d.getYear());
            f[2] = String.format("%02d", d.getMonthValue());
            f[3] = String.format("%02d", d.getDayOfMonth());
            return new Quake(f, id, d, time, lat, lon, mag);
        }

        /** The quake in the feed line format, without line terminator. */
        String line() {
            return String.join("\t", fields);
        }
    }

    private static final Comparator<Quake> OLDEST_FIRST =
            Comparator.comparing(Quake::dateTime).thenComparingLong(q -> q.id);
    private static final Comparator<Quake> NEWEST_FIRST = OLDEST_FIRST.reversed();

    private final Path dataFile;
    private final HttpServer server;
    private final ThreadPoolExecutor executor;
    private final Deque<String> requestLog = new ArrayDeque<>();
    private ServerSocket tunnel;

    // Catalogue state, guarded by "this".
    private FileTime loadedModified;
    private long loadedSize = -1;
    private List<Quake> raw = Collections.emptyList();
    private LocalDate shiftedFor;
    private List<Quake> shifted = Collections.emptyList();   // sorted oldest first

    private QuakeServer(Path dataFile, HttpServer server, ThreadPoolExecutor executor) {
        this.dataFile = dataFile;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts the server on 127.0.0.1:port (0 picks a free port, see {@link #port()}) serving the
     * given data file. Throws UncheckedIOException if the file cannot be read or the port bound.
     */
    public static QuakeServer start(int port, Path dataFile) {
        try {
            InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
            // The JDK's HttpServer binds through a ServerSocketChannel, which on Unix-like
            // systems enables SO_REUSEADDR for listening sockets by default (sun.nio.ch.Net
            // creates server sockets with reuse=true), so a restart on the same port is not
            // blocked by connections left in TIME_WAIT.
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 16);
            ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(64), r -> {
                        Thread t = new Thread(r, "QuakeServer-worker");
                        t.setDaemon(true);
                        return t;
                    }, new ThreadPoolExecutor.CallerRunsPolicy());
            QuakeServer qs = new QuakeServer(dataFile, http, pool);
            qs.catalogue();                       // fail fast on an unreadable data file
            http.createContext("/", qs::handle);
            http.setExecutor(pool);
            http.start();
            return qs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * Starts an HTTPS proxy on 127.0.0.1:port for the static-map host: it takes CONNECT, ends
     * TLS with a certificate for that host that the JDK's keytool makes here, and hands each
     * request on to this server. Returns a socket factory that trusts that certificate, as a
     * device does once the certificate is installed.
     */
    public SSLSocketFactory startTunnel(int port) throws Exception {
        Path store = Files.createTempDirectory("quakeserver").resolve("tunnel.p12");
        char[] password = "standin".toCharArray();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tunnel", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + MAP_HOST, "-ext", "san=dns:" + MAP_HOST, "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "standin").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);

        tunnel = new ServerSocket();
        tunnel.setReuseAddress(true);
        tunnel.bind(new InetSocketAddress(server.getAddress().getAddress(), port));
        daemon(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> tunnel(client, serverTls));
                } catch (IOException e) {
                    return;                       // closed by stop()
                }
            }
        });
        return clientTls.getSocketFactory();
    }

    /** The tunnel's threads are its own, so that the server's pool stays free for the requests. */
    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "QuakeServer-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    /** One proxy connection: CONNECT, TLS, then the request inside, piped to this server. */
    private void tunnel(Socket client, SSLContext tls) {
        try (Socket plain = client) {
            String connect = line(plain.getInputStream());
            while (!line(plain.getInputStream()).isEmpty()) {
                // the CONNECT request's headers
            }
            if (!connect.startsWith("CONNECT " + MAP_HOST + ":")) {
                plain.getOutputStream().write(bytes("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
                return;
            }
            plain.getOutputStream().write(bytes("HTTP/1.1 200 Connection established\r\n\r\n"));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    Socket upstream = new Socket(server.getAddress().getAddress(), port())) {
                secure.setUseClientMode(false);
                InputStream in = secure.getInputStream();
                String[] request = line(in).split(" ", 3);  // METHOD /path HTTP/1.1
                upstream.getOutputStream().write(bytes(request[0] + " https://" + MAP_HOST + request[1] + " " + request[2] + "\r\n"));
                daemon(() -> pipe(in, upstream));
                pipe(upstream.getInputStream(), secure);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or asked nothing
        }
    }

    /** One CRLF-terminated line, read byte by byte so that nothing after it is taken. */
    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                text.append((char) c);
            }
        }
        return text.toString();
    }

    /** Copies until the source ends, then closes the target for writing. */
    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException | UnsupportedOperationException e) {
            // the other side closed
        }
    }

    /** The bound port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Request URIs received so far, in order (path+query, or the absolute URI of proxy requests). */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/data/quakes.txt");
        QuakeServer qs = start(port, file);
        System.out.println("QuakeServer on http://127.0.0.1:" + qs.port() + "/ serving " + file.toAbsolutePath());
        try {
            qs.startTunnel(qs.port() + 1);
            System.out.println("static-map HTTPS proxy on 127.0.0.1:" + (qs.port() + 1));
        } catch (Exception e) {
            System.out.println("no static-map HTTPS proxy: " + e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(qs::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- catalogue

    /** The shifted catalogue, oldest first; re-read when the file changed or the UTC day did. */
    synchronized List<Quake> catalogue() throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(dataFile, BasicFileAttributes.class);
        if (!attrs.lastModifiedTime().equals(loadedModified) || attrs.size() != loadedSize) {
            raw = parseFile(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
            loadedModified = attrs.lastModifiedTime();
            loadedSize = attrs.size();
            shiftedFor = null;
        }
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(shiftedFor)) {
            long days = raw.stream().map(q -> q.date).max(Comparator.naturalOrder())
                    .map(newest -> ChronoUnit.DAYS.between(newest, today)).orElse(0L);
            List<Quake> list = new ArrayList<>(raw.size());
            for (Quake q : raw) {
                list.add(q.shifted(days));
            }
            list.sort(OLDEST_FIRST);
            shifted = Collections.unmodifiableList(list);
            shiftedFor = today;
        }
        return shifted;
    }

    static List<Quake> parseFile(List<String> lines) {
        List<Quake> out = new ArrayList<>();
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            Quake q = parseLine(line);
            if (q == null) {
                System.err.println("QuakeServer: skipping malformed data line " + lineNo + ": " + line);
            } else {
                out.add(q);
            }
        }
        return out;
    }

    /** Parses a line the way the app accepts it; null if the app would drop it. */
    static Quake parseLine(String line) {
        String[] f = TAB.split(line);           // same splitting as the app (drops trailing empties)
        if (f.length < 10) {
            return null;
        }
        try {
            long id = Long.parseLong(f[0].trim());
            LocalDate date = LocalDate.of(Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()));
            LocalTime time = LocalTime.parse(f[4].trim());
            double lat = finite(f[5]);
            double lon = finite(f[6]);
            double mag = finite(f[7]);
            finite(f[8]);
            if (f.length > 13) {
                Integer.parseInt(f[13].trim());
            }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return null;
            }
            return new Quake(f, id, date, time, lat, lon, mag);
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    private static double finite(String s) {
        double d = Double.parseDouble(s.trim());
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new NumberFormatException("not finite: " + s);
        }
        return d;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            synchronized (requestLog) {
                if (requestLog.size() >= MAX_LOGGED_REQUESTS) {
                    requestLog.removeFirst();
                }
                requestLog.addLast(uri.toString());
            }
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equals(method);
            if (!"GET".equals(method) && !head) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                send(ex, 405, "text/plain; charset=UTF-8", bytes("Method not allowed\n"), false);
                return;
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            try {
                switch (path) {
                    case "/bollettinoLocale.txt":
                        sendText(ex, lines(feed(q -> true)), head);
                        break;
                    case "/rivisitoYear.txt":
                        sendText(ex, lines(feed(q -> q.mag >= 2.0)), head);
                        break;
                    case "/iResia.txt":
                        sendText(ex, lines(feed(q -> q.lat >= 35 && q.lat <= 48 && q.lon >= 6 && q.lon <= 19)), head);
                        break;
                    case "/historicalSearchWithDistance.php":
                        sendText(ex, history(query(uri)), head);
                        break;
                    case "/lastupdate146.txt":
                        sendText(ex, lastUpdate() + "\n", head);
                        break;
                    case "/quakes_simple.txt":
                    case "/widget.txt":
                        sendText(ex, lines(newest(WIDGET_MAX)), head);
                        break;
                    case "/maps/api/staticmap":
                        ex.getResponseHeaders().set("Cache-Control", "no-store");
                        send(ex, 200, "image/png", staticMap(query(uri)), head);
                        break;
                    default:
                        send(ex, 404, "text/plain; charset=UTF-8", bytes("Not found: " + path + "\n"), head);
                }
            } catch (BadRequest e) {
                send(ex, 400, "text/plain; charset=UTF-8", bytes("Bad request: " + e.getMessage() + "\n"), head);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=UTF-8", bytes("Server error\n"), false);
            } catch (Throwable ignored) {
                // headers already sent or connection gone
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void sendText(HttpExchange ex, String body, boolean head) throws IOException {
        send(ex, 200, "text/plain; charset=UTF-8", bytes(body), head);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean head)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        // A length of -1 means "no body"; 0 would mean chunked.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** Decoded query parameters; every value of a repeated name is kept, in order. */
    static Map<String, List<String>> query(URI uri) throws BadRequest {
        Map<String, List<String>> params = new LinkedHashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                name = URLDecoder.decode(name, StandardCharsets.UTF_8);
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new BadRequest("bad escape in query");
            }
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> v = params.get(name);
        return v == null || v.isEmpty() ? null : v.get(0).trim();
    }

    private static String lines(List<Quake> quakes) {
        StringBuilder sb = new StringBuilder();
        for (Quake q : quakes) {
            sb.append(q.line()).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- routes

    /** Quakes of the last FEED_DAYS days passing the filter, newest first. */
    List<Quake> feed(java.util.function.Predicate<Quake> filter) throws IOException {
        LocalDateTime since = LocalDateTime.now(ZoneOffset.UTC).minusDays(FEED_DAYS);
        List<Quake> out = new ArrayList<>();
        for (Quake q : catalogue()) {
            if (!q.dateTime().isBefore(since) && filter.test(q)) {
                out.add(q);
            }
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    List<Quake> newest(int max) throws IOException {
        List<Quake> all = new ArrayList<>(catalogue());
        all.sort(NEWEST_FIRST);
        return all.subList(0, Math.min(max, all.size()));
    }

    long lastUpdate() throws IOException {
        long max = 0;
        for (Quake q : catalogue()) {
            max = Math.max(max, q.id);
        }
        return max;
    }

    String history(Map<String, List<String>> params) throws IOException, BadRequest {
        LocalDate start = date(params, "startdate");
        LocalDate end = date(params, "enddate");
        double minmag = number(params, "minmag", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        boolean byDistance = first(params, "latitude") != null && first(params, "longitude") != null
                && first(params, "distance") != null;
        double lat = 0, lon = 0, distance = 0;
        if (byDistance) {
            lat = number(params, "latitude", -90, 90);
            lon = number(params, "longitude", -180, 180);
            distance = number(params, "distance", 0, Double.POSITIVE_INFINITY);
        }
        List<String> records = new ArrayList<>();
        for (Quake q : catalogue()) {                     // already oldest first
            if (records.size() >= HISTORY_MAX) {
                break;
            }
            if (q.date.isBefore(start) || q.date.isAfter(end) || q.mag < minmag) {
                continue;
            }
            if (byDistance && haversineKm(lat, lon, q.lat, q.lon) > distance) {
                continue;
            }
            records.add(q.line());
        }
        return records.isEmpty() ? "" : String.join(HISTORY_SEPARATOR, records) + "\n";
    }

    private static LocalDate date(Map<String, List<String>> params, String name) throws BadRequest {
        String v = first(params, name);
        if (v == null || !v.matches("\\d{8}")) {
            throw new BadRequest(name + " must be yyyymmdd");
        }
        try {
            return LocalDate.parse(v, YYYYMMDD);
        } catch (DateTimeParseException e) {
            throw new BadRequest(name + " is not a valid date");
        }
    }

    private static double number(Map<String, List<String>> params, String name, double min, double max)
            throws BadRequest {
        String v = first(params, name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest(name + " missing");
        }
        double d;
        try {
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " is not a number");
        }
        if (Double.isNaN(d) || Double.isInfinite(d) || d < min || d > max) {
            throw new BadRequest(name + " out of range");
        }
        return d;
    }

    static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- static map

    /**
     * A PNG of the requested size ("size=WxH", times "scale" 1 or 2 as Google does): a plain
     * sea-blue map; the app draws its own pin on it.
     */
    static byte[] staticMap(Map<String, List<String>> params) throws BadRequest, IOException {
        String size = first(params, "size");
        Matcher m = size == null ? null : MAP_SIZE.matcher(size);
        if (m == null || !m.matches()) {
            throw new BadRequest("size must be WxH");
        }
        int w = Integer.parseInt(m.group(1));
        int h = Integer.parseInt(m.group(2));
        if (w < 1 || h < 1 || w > MAX_MAP_SIDE || h > MAX_MAP_SIDE) {
            throw new BadRequest("size out of range");
        }
        String scaleParam = first(params, "scale");
        int scale = 1;
        if (scaleParam != null && !scaleParam.isEmpty()) {
            if (scaleParam.equals("2")) {
                scale = 2;
            } else if (!scaleParam.equals("1")) {
                throw new BadRequest("scale must be 1 or 2");
            }
        }
        int pw = w * scale, ph = h * scale;

        BufferedImage img = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(SEA);
            g.fillRect(0, 0, pw, ph);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }
}

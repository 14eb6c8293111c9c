/*
 * Stand-in for the app's catalogue server (the real one is not reachable here). It speaks the
 * protocol the app speaks, at the addresses the app builds from Constant:
 *   POST getBaseUrl()/requestId/signature                 stats: the newest local markers, form
 *        fields song, production, album, artist, playlistd (Base64 dates), songartist (Base64
 *        song id); signature = DataUtils.hashValue(url + "/" + encodeSegment(getPathKey()))
 *   GET  getSyncUrl()/requestId/signature                 sync: signature =
 *        DataUtils.hashPath(url + "/" + encodeUrl(getModuleSlug())); answered with the markers this client
 *        posted last (none posted: everything)
 *   GET  getBaseUrl()/songId/requestId/signature          play report: signature =
 *        DataUtils.hash(url + "/" + encodeKey(getKey())); counted per song
 * where url is everything before the signature. A wrong signature gets 403. Stats and sync
 * replies are Base64(AES/CBC/PKCS5(gzip(JSON))) with Constant's key and iv: the catalogue rows
 * of stubs/server/catalogue.json newer than the markers, in the shape SyncDataTask reads, or the
 * text "No new data has been found." when no row is newer. The playlist and playlist_detail rows
 * go whole, since the app replaces its stored ones with those of each reply.
 */
package server;

import com.galmevel.musica.models.Constant;
import com.galmevel.musica.utility.DataUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CatalogueServer {

    static final String NO_NEW_DATA = "No new data has been found.";

    /**
     * The reply's tables in the order SyncDataTask reads them, the stats field holding each
     * table's marker, and the row column compared with it (a date, or for songartists the song id).
     */
    private static final String[] TABLES = {"mp3s", "artists", "productions", "albums", "songartists", "playlist", "playlist_detail"};
    private static final String[] MARKERS = {"song", "artist", "production", "album", "songartist", "playlistd", "playlistd"};
    private static final int[] COLUMNS = {7, 5, 2, 5, 1, 4, 3};

    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final File dataFile;
    private final Constant constant = new Constant();
    private final Map<String, Map<String, String>> markersByClient = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> plays = new ConcurrentHashMap<>();
    private HttpServer httpServer;

    public CatalogueServer() {
        this(new File("stubs/server/catalogue.json"));
    }

    public CatalogueServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        CatalogueServer server = args.length > 0 ? new CatalogueServer(new File(args[0])) : new CatalogueServer();
        server.start(URI.create(new Constant().getBaseUrl()).getPort());
    }

    public void start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(URI.create(constant.getBaseUrl()).getHost(), port), 0);
        httpServer.createContext(URI.create(constant.getBaseUrl()).getPath(), exchange -> handle(exchange, false));
        httpServer.createContext(URI.create(constant.getSyncUrl()).getPath(), exchange -> handle(exchange, true));
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * Play reports received for this song.
     */
    public int playCount(int songId) {
        return plays.getOrDefault(songId, 0);
    }

    private void handle(HttpExchange exchange, boolean sync) throws IOException {
        try {
            String base = sync ? constant.getSyncUrl() : constant.getBaseUrl();
            String rest = exchange.getRequestURI().getRawPath().substring(URI.create(base).getPath().length());
            String[] segments = rest.startsWith("/") ? rest.substring(1).split("/") : new String[0];
            String method = exchange.getRequestMethod();
            String client = exchange.getRemoteAddress().getAddress().getHostAddress();

            if (sync && segments.length == 2 && method.equals("GET")) {
                String url = base + "/" + segments[0];
                if (!segments[1].equals(DataUtils.hashPath(url + "/" + encode(constant.getModuleSlug())))) {
                    send(exchange, 403, null);
                    return;
                }
                send(exchange, 200, encrypt(newerRows(markersByClient.getOrDefault(client, new HashMap<>()))));
            } else if (!sync && segments.length == 2 && method.equals("POST")) {
                String url = base + "/" + segments[0];
                if (!segments[1].equals(DataUtils.hashValue(url + "/" + encode(constant.getPathKey())))) {
                    send(exchange, 403, null);
                    return;
                }
                Map<String, String> markers = new HashMap<>();
                for (Map.Entry<String, String> field : readForm(exchange).entrySet()) {
                    markers.put(field.getKey(), new String(Base64.getMimeDecoder().decode(field.getValue()), StandardCharsets.UTF_8));
                }
                markersByClient.put(client, markers);
                send(exchange, 200, encrypt(newerRows(markers)));
            } else if (!sync && segments.length == 3 && method.equals("GET")) {
                String url = base + "/" + segments[0] + "/" + segments[1];
                if (!segments[2].equals(DataUtils.hash(url + "/" + encode(constant.getKey())))) {
                    send(exchange, 403, null);
                    return;
                }
                int songId = Integer.parseInt(segments[0]);
                int count = plays.merge(songId, 1, Integer::sum);
                send(exchange, 200, encrypt(new JSONObject().put("song", songId).put("plays", count).toString()));
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /**
     * DataUtils.encodeKey/encodeUrl/encodeSegment with java.util.Base64: Base64 of the UTF-8 text,
     * no line breaks.
     */
    private static String encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The catalogue rows newer than the markers (all playlist and playlist_detail rows once any
     * row is newer); an absent or empty marker lets every row through.
     */
    private String newerRows(Map<String, String> markers) throws IOException, JSONException {
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONArray results = new JSONArray();
        boolean found = false;
        for (int t = 0; t < TABLES.length; t++) {
            JSONArray rows = catalogue.getJSONArray(TABLES[t]);
            String marker = markers.get(MARKERS[t]);
            JSONArray newer = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                if (marker == null || marker.isEmpty()
                        || (row.get(COLUMNS[t]) instanceof Number
                            ? row.getInt(COLUMNS[t]) > Integer.parseInt(marker)
                            : row.getString(COLUMNS[t]).compareTo(marker) > 0)) {
                    newer.put(row);
                }
            }
            found |= newer.length() > 0;
            results.put(new JSONObject().put(TABLES[t], t < 5 ? newer : rows));
        }
        return found ? new JSONObject().put("results", results).toString() : NO_NEW_DATA;
    }

    /**
     * Base64(AES/CBC/PKCS5Padding(gzip(UTF-8 text))), the reverse of GetCallback/PostCallback.
     */
    private String encrypt(String text) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] key = Base64.getDecoder().decode(DataUtils.decodeConstant(constant.getKey()));
        byte[] iv = Base64.getDecoder().decode(DataUtils.decodeConstant(constant.getIv()));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(zipped.toByteArray()));
    }

    /**
     * The text fields of a multipart/form-data body.
     */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) {
            return form;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = FIELD_NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                String value = part.substring(headersEnd + 4);
                form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the music store's search that the app asks for album artwork (itunes.apple.com,
// which stubs/hosts points at this machine). It serves HTTPS with the stand-ins' certificate:
//   /search?term=..&entity=song&limit=N  the results' JSON shape (resultCount, results with
//       artistName, trackName, artworkUrl100) for the catalogue entries that hold every word of
//       the term, in catalogue order, at most N;
//   /image/<entry>/<size>bb.png  a plain square: the 100x100 thumbnail grey, the larger image in
//       the entry's colour, so that a picture tells which entry and size was loaded.
// Run: java ArtworkSearch.java <port> <PKCS12 keystore> <password> <catalogue.tsv>
// The catalogue has one "artist<TAB>track<TAB>#RRGGBB" line an entry.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ArtworkSearch {
    private static final Pattern IMAGE = Pattern.compile("/image/(\\d+)/(\\d+)x\\d+bb\\.png");
    private static List<String[]> catalogue;

    public static void main(String[] args) throws Exception {
        catalogue = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[3]))) {
            if (!line.isBlank()) catalogue.add(line.split("\t"));
        }
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/search", ArtworkSearch::search);
        server.createContext("/image/", ArtworkSearch::image);
        server.start();
    }

    private static void search(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String[] words = query.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        String host = exchange.getRequestHeaders().getFirst("Host");
        List<String> results = new ArrayList<>();
        for (int i = 0; i < catalogue.size() && results.size() < limit; i++) {
            String[] entry = catalogue.get(i);
            String text = (entry[0] + " " + entry[1]).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= text.contains(word);
            if (all) {
                results.add(String.format("{\"wrapperType\":\"track\",\"kind\":\"song\",\"artistName\":\"%s\",\"trackName\":\"%s\",\"artworkUrl100\":\"https://%s/image/%d/100x100bb.png\"}",
                        entry[0], entry[1], host, i));
            }
        }
        send(exchange, "text/javascript; charset=utf-8",
                ("{\"resultCount\":" + results.size() + ",\"results\":[" + String.join(",", results) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static void image(HttpExchange exchange) throws java.io.IOException {
        Matcher m = IMAGE.matcher(exchange.getRequestURI().getPath());
        if (!m.matches() || Integer.parseInt(m.group(1)) >= catalogue.size()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int size = Math.min(Integer.parseInt(m.group(2)), 1200);
        Color colour = size <= 100 ? Color.GRAY : Color.decode(catalogue.get(Integer.parseInt(m.group(1)))[2]);
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = picture.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

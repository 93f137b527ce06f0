// Stand-in for the music store's search that the app asks for album artwork (itunes.apple.com,
// which stubs/hosts points here), on HTTPS with the stand-ins' certificate:
//   /search?term=..&limit=N  the search's JSON shape for the catalogue entries that hold every
//       word of the term, in catalogue order, at most N;
//   /image/<entry>/<size>bb.png  a plain square: the 100x100 thumbnail grey, a larger one in the
//       entry's colour, so that a picture tells which entry and size was loaded.
// Run: java ArtworkSearch.java <port> <PKCS12 keystore> <password> <catalogue.tsv>, the catalogue
// holding "artist<TAB>track<TAB>#RRGGBB" lines.
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ArtworkSearch {
    static List<String[]> catalogue = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[3]))) catalogue.add(line.split("\t"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[1]), args[2].toCharArray());
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/search", ArtworkSearch::search);
        server.createContext("/image/", ArtworkSearch::image);
        server.start();
    }

    static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String[] words = query.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        List<String> results = new ArrayList<>();
        for (int i = 0; i < catalogue.size() && results.size() < limit; i++) {
            String[] entry = catalogue.get(i);
            String text = (entry[0] + " " + entry[1]).toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(text::contains)) {
                results.add(String.format("{\"artistName\":\"%s\",\"trackName\":\"%s\",\"artworkUrl100\":"
                        + "\"https://itunes.apple.com/image/%d/100x100bb.png\"}", entry[0], entry[1], i));
            }
        }
        send(exchange, "application/json", ("{\"resultCount\":" + results.size() + ",\"results\":["
                + String.join(",", results) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static void image(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");   // "", image, entry, size
        int size = Math.min(Integer.parseInt(path[3].substring(0, path[3].indexOf('x'))), 1200);
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        var g = picture.createGraphics();
        g.setColor(size <= 100 ? Color.GRAY : Color.decode(catalogue.get(Integer.parseInt(path[2]))[2]));
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, "image/png", png.toByteArray());
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

// Stand-in for the app's portal (vod-portal.example, media-portal.example, streamhost.example,
// parser-service.example), reached through Stub. It renders from the catalogue in stubs/portal.txt and the
// video pages that Sites lists: the version file and APK, the subscription check (a licence server: it always
// refuses), the <channel> XML lists, M3U playlists, search pages, the home screen's JSON, the Stalker lists,
// the answer of vk.php and the row images.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import javax.imageio.ImageIO;

public class Portal {
    static final String[] HOSTS = {"vod-portal.example", "media-portal.example", "streamhost.example", "parser-service.example"};
    static final int PAGE = 4;
    static final List<String[]> CATALOGUE = new ArrayList<>();

    static {
        try (InputStream in = Files.exists(Paths.get("stubs/portal.txt")) ? Files.newInputStream(Paths.get("stubs/portal.txt"))
                : Portal.class.getResourceAsStream("portal.txt")) {
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (!l.isBlank() && !l.startsWith("#")) CATALOGUE.add(l.trim().split("\\|"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Stub.Reply serve(String method, String host, String path, Map<String, String> headers, String body) {
        if (!Arrays.asList(HOSTS).contains(host)) return null;
        String h = "http://" + host + "/";
        // Getmodul appends "&box_mac=..&key=.." to every list address; they pick nothing here.
        String p = path.replaceAll("&?box_mac=[^&]*|&key=[^&]*", "").replaceAll("[?&]+$", "");
        String file = p.replaceAll("\\?.*", "");
        Map<String, String> q = new HashMap<>();
        if (p.contains("?")) for (String kv : p.substring(p.indexOf('?') + 1).split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), decode(kv.substring(kv.indexOf('=') + 1)));
        String[] version = rows("version").get(0);
        String ver = System.getenv().getOrDefault("STUB_VERSION", System.getProperty("stub.version", version[1]));
        List<String> out = new ArrayList<>();
        if (file.equals("/apk/version.txt"))
            return Stub.Reply.text("text/plain", "TURKvod new version is:" + ver + "::" + version[2] + "::");
        if (file.endsWith(".apk") && version[2].endsWith(file))
            return new Stub.Reply(200, "application/vnd.android.package-archive", ("PK\3\4TURKvod " + ver).getBytes());
        if (file.equals("/stlkr.php")) return Stub.Reply.text("text/plain", "NoMoreTime");
        if (file.matches("/img/[\\w-]+\\.png")) return new Stub.Reply(200, "image/png", png(file.substring(5)));
        if (file.matches("/[123]/all_movies\\.php")) return Stub.Reply.text("application/json", home(file.charAt(1), h));
        switch (file) {
            case "/10/index_film.php": {
                List<String[]> films = rows("film");
                int page = Integer.parseInt(q.getOrDefault("sayfa", "1"));
                for (String[] f : films.subList(Math.min(films.size(), (page - 1) * PAGE), Math.min(films.size(), page * PAGE)))
                    out.add(row(f[2], h + "img/" + f[1] + ".png", f[3], f[4], "playlist_url", h + "10/film.php?tur=f&id=" + f[1]));
                if (page * PAGE < films.size())
                    out.add(row("Sonraki sayfa >>", h + "img/next2.png", "", "", "playlist_url", h + "10/index_film.php?tur=f&sayfa=" + (page + 1)));
                return xml("Filmler", out);
            }
            case "/10/index_dizi_tr.php":
            case "/10/index_dizi_yab.php":
                for (String[] d : rows("dizi"))
                    if (file.endsWith("_" + d[4] + ".php"))
                        out.add(row(d[2], h + "img/" + d[1] + ".png", d[3], d[6], "playlist_url", h + "10/dizi.php?tur=k&id=" + d[1]));
                return xml("Diziler", out);
            case "/10/dizi.php": {
                String[] d = find(q.get("id"));
                if (d == null) return null;
                for (int i = 1; i <= Integer.parseInt(d[5]); i++)
                    out.add(row(d[2] + " " + i + ". Bölüm", h + "img/" + d[1] + ".png", d[3], d[6], "playlist_url",
                            h + "10/bolum.php?tur=l&id=" + d[1] + "&bolum=" + i));
                return xml(d[2], out);
            }
            case "/10/index_tv.php":
                out.add(row("Ulusal Kanallar", h + "img/tv.png", "", "Canlı yayınlar", "playlist_url", h + "10/kanallar.php?tur=s&grup=tv"));
                out.add(row("Spor Kanalları", h + "img/spor.png", "", "Canlı maçlar", "playlist_url", h + "10/kanallar.php?tur=s&grup=spor"));
                out.add(row("Kanal Listesi", h + "img/m3u.png", "", "Bütün kanallar tek listede", "playlist_url",
                        "TURKvodModul@" + h + "10/kanallar.m3u@m3u@TURKvod"));
                out.add(row("Stalker Portalı", h + "img/stalker.png", "", "Kanal grupları", "stream_url", "stlkr::" + h + "10/stalker.php"));
                return xml("Canlı TV", out);
            case "/10/index_spor.php":
                out.add(row("Spor Listesi", h + "img/m3u.png", "", "Spor kanalları listesi", "playlist_url", h + "10/kanallar.php?type=m3u&grup=spor"));
                channels("spor", out);
                return xml("Spor", out);
            case "/10/tv_index.php":
                for (String g : new String[]{"tv", "spor"})
                    out.add(row(g.equals("tv") ? "Ulusal Kanallar" : "Spor Kanalları", h + "img/" + g + ".png", "", "TV modülü",
                            "playlist_url", h + "10/tv_modul.php?tur=s&grup=" + g));
                return xml("TV", out);
            case "/10/kanallar.php":
            case "/10/tv_modul.php":
            case "/10/kanallar.m3u":
                if (file.endsWith(".m3u") || "m3u".equals(q.get("type"))) {
                    StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                    for (String[] k : rows("kanal"))
                        if (q.get("grup") == null || k[3].equals(q.get("grup")))
                            m3u.append("#EXTINF:-1 group-title=\"").append(k[3]).append("\",").append(k[2]).append('\n').append(stream(k[1])).append('\n');
                    return Stub.Reply.text("audio/x-mpegurl", m3u.toString());
                }
                channels(q.get("grup"), out);
                return xml("Kanallar", out);
            case "/10/12_info.php":
                for (String[] b : rows("bilgi"))
                    out.add(row(b[1], h + "img/logo.png", "", b[2] + " Sürüm " + ver + ".", "playlist_url", h + "10/12_info.php?"));
                return xml("Bilgi", out);
            case "/prvt/index.php":
                for (String[] s : Sites.entries())
                    if (s[0].equals("module")) out.add(row(s[1], h + "img/" + slug(s[1]) + ".png", "", "Site modülü", "playlist_url", s[2]));
                sources(h, "Özel liste", out);
                return xml("Özel", out);
            case "/10/stalker.php":
                return Stub.Reply.text("application/json", stalker(h, q));
            case "/10/aramalar/vk.php":
                for (String[] v : rows("vk"))
                    if (v[1].equals(q.get("vid"))) {
                        String m = "http://" + host + "/media/vk" + v[1].replaceAll("\\W", "") + "/";
                        return Stub.Reply.text("application/json", ("{\"response\":{\"items\":[{\"title\":\"" + v[2]
                                + "\",\"files\":{\"mp4_360\":\"" + m + "360.mp4\",\"mp4_720\":\"" + m + "720.mp4\"}}]}}").replace("/", "\\/"));
                    }
                return Stub.Reply.text("application/json", "{\"error\":\"video not found\"}");
        }
        if (file.endsWith("/film.php") || file.equals("/10/bolum.php")) {
            String[] f = find(q.get("id"));
            if (f == null) return null;
            sources(h, f[2], out);
            return xml(f[2], out);
        }
        if (file.matches("/10/aramalar/[^/]+")) return Stub.Reply.text("text/xml", search(h, decode(file.substring(13)), q));
        return null;
    }

    static List<String[]> rows(String kind) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : CATALOGUE) if (r[0].equals(kind)) l.add(r);
        return l;
    }

    static String[] find(String id) {
        for (String[] r : CATALOGUE) if (r[1].equals(id) && r[0].matches("film|belgesel|dizi")) return r;
        return null;
    }

    // One <channel> in the shape Getmodul reads: title, description (image, "IMDB PUANI: x - text"), address.
    static String row(String title, String img, String imdb, String text, String tag, String url) {
        return "<channel>\n<title><![CDATA[" + title + "]]></title>\n<description><![CDATA[<img src='" + img + "'>"
                + (imdb.isEmpty() ? " - " : "IMDB PUANI: " + imdb + " - ") + text + "]]></description>\n<" + tag
                + "><![CDATA[" + url + "]]></" + tag + ">\n</channel>\n";
    }

    static Stub.Reply xml(String name, List<String> rows) {
        return Stub.Reply.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<items>\n<playlist_name><![CDATA["
                + name + "]]></playlist_name>\n" + String.join("", rows) + "</items>\n");
    }

    static String stream(String id) {
        return "http://streamhost.example/media/" + id + "/master.m3u8";
    }

    static void channels(String group, List<String> out) {
        for (String[] k : rows("kanal"))
            if (k[3].equals(group)) out.add(row(k[2], "http://streamhost.example/img/" + k[1] + ".png", "", "Canlı yayın", "stream_url", stream(k[1])));
    }

    // The video pages of the sites, one stream row each: those named after the title, else all of them.
    static void sources(String h, String title, List<String> out) {
        boolean any = Sites.entries().stream().anyMatch(s -> s[0].equals("stream") && s[1].startsWith(title));
        for (String[] s : Sites.entries())
            if (s[0].equals("stream") && (!any || s[1].startsWith(title)))
                out.add(row(s[1], h + "img/" + slug(s[1]) + ".png", "", title, "stream_url", s[2]));
    }

    // The catalogue's titles that hold the query, PAGE a page, with the next page's address while more remain.
    static String search(String h, String query, Map<String, String> q) {
        List<String> found = new ArrayList<>();
        Locale tr = new Locale("tr");
        for (String[] r : CATALOGUE)
            if (r[0].matches("film|belgesel|dizi") && r[2].toLowerCase(tr).contains(query.toLowerCase(tr)))
                found.add(r[0].equals("dizi") ? row(r[2], h + "img/" + r[1] + ".png", r[3], r[6], "playlist_url", h + "10/dizi.php?tur=k&id=" + r[1])
                        : row(r[2], h + "img/" + r[1] + ".png", r[3], r[4], "playlist_url", h + "10/aramalar/film.php?id=" + r[1]));
        int page = Integer.parseInt(q.getOrDefault("sayfa", "1"));
        String next = page * PAGE < found.size() ? "<next_page_url text=\"Sonraki\"><![CDATA[" + h + "10/aramalar/"
                + URLEncoder.encode(query, StandardCharsets.UTF_8) + "?sayfa=" + (page + 1) + "]]></next_page_url>\n" : "";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<items>\n<playlist_name><![CDATA[Arama: " + query + "]]></playlist_name>\n"
                + String.join("", found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE)))
                + next + "</items>\n";
    }

    // Categories 1-3 of the home screen: films and trailers, series, documentaries and channels.
    static String home(char id, String h) {
        List<String> cats = new ArrayList<>();
        if (id == '1') {
            cats.add(category("Yeni Filmler", rows("film"), h, "film.php?tur=f&id="));
            List<String[]> trailers = new ArrayList<>();
            for (String[] s : Sites.entries())
                if (s[0].equals("stream") && s[2].contains("youtube")) trailers.add(new String[]{s[0], slug(s[1]), s[1], "", s[2]});
            cats.add(category("Fragmanlar", trailers, h, null));
        } else if (id == '2') {
            List<String[]> tr = new ArrayList<>(), yab = new ArrayList<>();
            for (String[] d : rows("dizi")) (d[4].equals("tr") ? tr : yab).add(d);
            cats.add(category("Yerli Diziler", tr, h, "dizi.php?tur=k&id="));
            cats.add(category("Yabancı Diziler", yab, h, "dizi.php?tur=k&id="));
        } else {
            cats.add(category("Belgeseller", rows("belgesel"), h, "film.php?tur=f&id="));
            List<String[]> live = new ArrayList<>();
            for (String[] k : rows("kanal")) live.add(new String[]{k[0], k[1], k[2], "", stream(k[1])});
            cats.add(category("Canlı Kanallar", live, h, null));
        }
        return "[" + String.join(",", cats) + "]";
    }

    // rows: {kind, id, title, .., address}; the address is the row's own unless a portal page is named.
    static String category(String title, List<String[]> rows, String h, String page) {
        List<String> items = new ArrayList<>();
        for (String[] r : rows)
            items.add("{\"movieName\":\"" + js(r[2]) + "\",\"imageUrl\":\"" + h + "img/" + r[1] + ".png\",\"fileUrl\":\""
                    + js(page == null ? r[4] : h + "10/" + page + r[1]) + "\"}");
        return "{\"categoryTitle\":\"" + js(title) + "\",\"categoryItemList\":[" + String.join(",", items) + "]}";
    }

    // Stalker lists: the channel groups, a group's channels, and a channel's link ("cmd").
    static String stalker(String h, Map<String, String> q) {
        List<String> items = new ArrayList<>();
        if (q.containsKey("ch")) return ("{\"js\":{\"id\":\"" + q.get("ch") + "\",\"cmd\":\"ffmpeg " + stream(q.get("ch")) + "\"}}").replace("/", "\\/");
        if (q.containsKey("grup")) {
            for (String[] k : rows("kanal"))
                if (k[3].equals(q.get("grup")))
                    items.add("{\"id\":\"" + h + "10/stalker.php?tur=s&ch=" + k[1] + "\",\"title\":\"" + js(k[2]) + "\"}");
        } else {
            items.add("{\"id\":\"" + h + "10/stalker.php?grup=tv\",\"title\":\"Ulusal Kanallar\"}");
            items.add("{\"id\":\"" + h + "10/stalker.php?grup=spor\",\"title\":\"Spor Kanalları\"}");
        }
        return ("{\"js\":{\"data\":[" + String.join(",", items) + "]}}").replace("/", "\\/");
    }

    // A placeholder picture: one solid colour taken from the name; the next-page icon is an arrow.
    static byte[] png(String name) {
        BufferedImage im = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.6f));
        g.fillRect(0, 0, 120, 160);
        if (name.startsWith("next")) {
            g.setColor(Color.WHITE);
            g.fillPolygon(new int[]{35, 35, 90}, new int[]{45, 115, 80}, 3);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    static String slug(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String js(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}

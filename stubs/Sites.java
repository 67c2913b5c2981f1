// Stand-in for the video sites that can't be had here, reached like the portal through Stub, the proxy that the
// app's JVM reaches through its proxy settings. It renders, from the catalogue in stubs/videos.txt (video id ->
// site, stream files, title), the pages, JSON, packed scripts and playlists that each parser activity and
// Getmodul's scraping of 720pizle, fullhdfilmizlesene and dizibox read, in the shapes their patterns read.
// The stream files it names are /media/<id>/... on the same host, which Stub.media serves.
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sites {
    static final String[] HOSTS = {"www.youtube.com", "www.dailymotion.com", "*.tmgrup.com.tr", "*.mncdn.com",
            "www.startv.com.tr", "www.canlitv.example", "mixdrop.co", "lenembed.com", "www.rapidrame.com", "closeload.com",
            "vidmoly.to", "videobin.co", "www.fembed.com", "www.fembed.net", "contentx.me", "ok.ru", "odnoklassniki.ru",
            "dbx.molystream.org", "player.hdfcdn.example", "streamtape.com", "720pizle.com", "www.fullhdfilmizlesene.com",
            "www.dizibox.tv"};
    // Each player site's page address for a video id (a second one for hls files where the form differs), chosen
    // so that GetModullistAdapter's routing sends it to that site's activity.
    static final String[][] SITES = {
            {"youtube", "https://www.youtube.com/watch?v=%s"},
            {"dailymotion", "https://www.dailymotion.com/embed/video/%s"},
            {"atv", "https://i.tmgrup.com.tr/videoportal/atv/%s"},
            {"kanald", "https://kanald.mncdn.com/media/%s/master.m3u8"},
            {"startv", "https://www.startv.com.tr/canli-yayin/%s"},
            {"genel", "https://www.canlitv.example/izletv/%s"},
            {"mixdrop", "https://mixdrop.co/e/%s"},
            {"lenembed", "https://lenembed.com/embed/%s"},
            {"rapidrame", "https://www.rapidrame.com/embed/%s"},
            {"closeload", "https://closeload.com/video/embed/%s"},
            {"vidmoly", "https://vidmoly.to/embed-%s.html"},
            {"videobin", "https://videobin.co/embed-%s.html"},
            {"fembed", "https://www.fembed.com/api/source/%s"},
            {"fileru", "dizillalink::https://contentx.me/iframe.php?v=%s::https://contentx.me/"},
            {"okru", "https://ok.ru/videoembed/%s"},
            {"molystream", "https://dbx.molystream.org/%s/sheila"},
            {"withreflink", "https://player.hdfcdn.example/play.php?vid=%swithreflinkhttps://player.hdfcdn.example/",
                    "hdfcdn::https://player.hdfcdn.example/hls/%s/master.m3u8::ref::https://player.hdfcdn.example/"},
            // No route leads here: Streamtape is started by its intent, page::change=X::patern=Y::
            {"streamtape", "https://streamtape.com/e/%s::change=xcd::patern=innerHTML = '//([^\"']+)'. ('([^\"']+)')::"}};
    static final String[] QS = {"360", "720"};
    static final String[][] PARTS = {{"Okru", "ok"}, {"VidMoly", "moly"}, {"Indifiles", "indi"}, {"Molystream", "dbx"}};
    static final int PAGE = 2;
    static final String IMG = "http://vod-portal.example/img/";
    static final Map<String, String[]> VIDEOS = new LinkedHashMap<>();

    static {
        try (InputStream in = Files.exists(Paths.get("stubs/videos.txt")) ? Files.newInputStream(Paths.get("stubs/videos.txt"))
                : Sites.class.getResourceAsStream("videos.txt")) {
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (!l.isBlank() && !l.startsWith("#")) VIDEOS.put(l.split("\\|")[0], l.trim().split("\\|"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static List<String[]> entries() {
        List<String[]> l = new ArrayList<>();
        for (String[] v : VIDEOS.values())
            for (String[] s : SITES)
                if (s[0].equals(v[1]) && !v[1].equals("streamtape"))
                    l.add(new String[]{"stream", v[3] + " (" + v[1] + ")", String.format(s[v[2].equals("hls") && s.length > 2 ? 2 : 1], v[0])});
        l.add(new String[]{"module", "720pizle", "TRModules@https://720pizle.com/@start@"});
        l.add(new String[]{"module", "Full HD Film İzlesene", "TRModules@https://www.fullhdfilmizlesene.com/@start@"});
        l.add(new String[]{"module", "Dizibox", "TRModules@https://www.dizibox.tv/@start@"});
        return l;
    }

    static Stub.Reply serve(String method, String host, String path, Map<String, String> headers, String body) {
        if (Arrays.stream(HOSTS).noneMatch(x -> x.equals(host) || x.startsWith("*") && host.endsWith(x.substring(1)))) return null;
        String h = "https://" + host, p = path.replaceAll("\\?.*", "");
        Map<String, String> q = new HashMap<>();
        for (String kv : ((path.contains("?") ? path.substring(path.indexOf('?') + 1) : "") + "&" + body).split("&"))
            if (kv.contains("=")) q.putIfAbsent(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        if (p.matches("/media/[^/]+/master\\.txt")) return Stub.media(host, p.replace(".txt", ".m3u8")); // closeload's name
        if (p.startsWith("/media/")) return null;
        String[] v = find(p.equals("/player/ok.php") ? new String(Base64.getDecoder().decode(q.get("v"))) : path + "&" + body);
        if (host.equals("720pizle.com")) return pizle(p, q, v);
        if (host.equals("www.fullhdfilmizlesene.com")) return fullhd(p, q, v);
        if (host.equals("www.dizibox.tv")) return dizibox(p, v);
        if (v == null) return null;
        String id = v[0], t = v[3], m = h + "/media/" + id + "/";
        boolean hls = v[2].equals("hls");
        if (p.matches("/hls/[^/]+/master\\.m3u8") || host.equals("dbx.molystream.org")) return m3u8(master(h, id, false));
        switch (host) {
            case "www.youtube.com": // the player response in the watch page; a live video gives its HLS manifest
                return html(t + " - YouTube", "<script>var ytInitialPlayerResponse = {\"playabilityStatus\":{\"status\":\"OK\"},"
                        + "\"streamingData\":{" + (hls ? "\"hlsManifestUrl\":\"" + m + "master.m3u8\"" : "\"formats\":["
                        + list(m, false, "{\"url\":\"%1$s?source=youtube\\u0026height=%3$s\",\"mimeType\":\"video/mp4; codecs=\\\"avc1.42001E, mp4a.40.2\\\"\",\"qualityLabel\":\"%2$s\"}")
                        + "],\"adaptiveFormats\":[{\"signatureCipher\":\"s=" + sig(id) + "\\u0026sp=sig\\u0026url="
                        + URLEncoder.encode(m + "1080.mp4", StandardCharsets.UTF_8) + "\",\"mimeType\":\"video/mp4\",\"qualityLabel\":\"1080p\"}]")
                        + "},\"videoDetails\":{\"videoId\":\"" + id + "\",\"title\":\"" + t + "\",\"isLive\":" + hls + "}};</script>");
            case "www.dailymotion.com":
                if (p.startsWith("/cdn/")) return m3u8(master(h, id, true));
                return html(t, "<script>window.__PLAYER_CONFIG__ = " + esc("{\"metadata\":{\"id\":\"" + id + "\",\"title\":\"" + t
                        + "\",\"qualities\":{\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"" + h + "/cdn/manifest/video/" + id
                        + ".m3u8?sec=" + sig(id) + "\"}]}}}") + ";</script>");
            case "i.tmgrup.com.tr": // the video's addresses; securevideotoken signs the first one
                return json("{\"Id\":\"" + id + "\",\"Title\":\"" + t + "\",\"VideoUrl\":\"https://atvlive.tmgrup.com.tr/media/" + id + "/"
                        + (hls ? "master.m3u8" : QS[1] + ".mp4") + "\",\"VideoSmilUrl\":\"https://atvlive.tmgrup.com.tr/media/" + id + "/" + id + ".smil\"}");
            case "securevideotoken.tmgrup.com.tr":
                return json(esc("{\"Success\":true,\"Url\":\"" + q.get("url") + "?tkn=" + sig(id) + "\"}"));
            case "www.startv.com.tr":
                return html(t, "<div id=\"player\"></div>\n<script>var player = new StarPlayer({\"live\":true,\"source\":\"" + m + "master.m3u8?tkn=" + sig(id) + "\"});</script>");
            case "www.canlitv.example":
                return html(t, "<video id=\"canli\" controls autoplay><source src=\"" + m + (hls ? "master.m3u8\" type=\"application/x-mpegURL" : QS[1] + ".mp4\" type=\"video/mp4")
                        + "\"></video>");
            case "mixdrop.co":
                return html(t, "<div id=\"videojs\"></div>\n<script>" + pack("MDCore.ref=\"" + id + "\"; MDCore.poster=\"//mixdrop.co/img/" + id
                        + ".jpg\"; MDCore.wurl=\"//mixdrop.co/media/" + id + "/" + (hls ? "master.m3u8" : QS[1] + ".mp4") + "\";") + "</script>");
            case "lenembed.com":
                return html(t, kvs(m));
            case "www.rapidrame.com":
                return html(t, "<div id=\"player\"></div>\n<script>" + pack("var player = jwplayer(\"player\"); player.setup({sources: [{file: \"" + m
                        + "master.m3u8\"}], width: \"100%\", height: \"100%\"});") + "</script>");
            case "closeload.com":
                return html(t, "<script type=\"application/ld+json\">{\"@context\": \"https://schema.org\", \"@type\": \"VideoObject\", \"name\": \""
                        + t + "\", \"contentUrl\": \"" + m + "master.txt\"}</script>");
            case "vidmoly.to":
                return html(t, "<div id=\"vplayer\"></div>\n<script>jwplayer(\"vplayer\").setup({sources: ["
                        + (hls ? "{file:\"" + m + "master.m3u8\"}" : list(m, false, "{file:\"%1$s\",label:\"%2$s\"}")) + "]});</script>");
            case "videobin.co":
                return html(t, hls ? "<div id=\"player\"></div>\n<script>jwplayer(\"player\").setup({sources: ["
                        + list(m, true, "{file: \"%1$s\", label: \"%2$s\"}") + "]});</script>" : kvs(m));
            case "www.fembed.com":
            case "www.fembed.net": // its API answers a POST
                return method.equals("POST") ? json(esc("{\"success\":true,\"data\":[" + list(m, false, "{\"file\":\"%1$s\",\"label\":\"%2$s\",\"type\":\"mp4\"}") + "]}")) : null;
            case "contentx.me": // the iframe names the source: a JSON list of files, or one HLS master
                if (p.equals("/iframe.php"))
                    return html(t, "<div id=\"player\"></div>\n<script>" + (hls ? "openPlayer('" + id + "', 'contentx');"
                            : "$.getJSON('source2.php?v=" + id + "', function (d) { jwplayer(\"player\").setup(d.playlist[0]); });") + "</script>");
                return json(esc("{\"success\":true,\"playlist\":[{\"title\":\"" + t + "\",\"sources\":[" + (p.equals("/source.php")
                        ? "{\"file\":\"" + h + "/hls/" + id + "/master.m3u8\",\"type\":\"hls\"}"
                        : list(m, false, "{\"label\":\"%2$s\",\"file\":\"%1$s\",\"type\":\"mp4\"}")) + "]}]}"));
            case "ok.ru":
            case "odnoklassniki.ru": { // the metadata is a JSON string inside the HTML-escaped data-options JSON
                String meta = "{\"movie\":{\"title\":\"" + t + "\"},\"videos\":[" + (hls ? "]"
                        : list(m, false, "{\"name\":\"%2$s\",\"url\":\"%1$s?type=2&sig=" + sig(id) + "\"}", "low", "hd") + "]")
                        + (hls ? ",\"hlsManifestUrl\":\"" + m + "master.m3u8\"" : "") + "}";
                String options = "{\"flashvars\":{\"metadata\":\"" + meta.replace("\"", "\\\"").replace("&", "\\u0026") + "\"}}";
                return html(t, "<div data-module=\"OKVideo\" data-options=\"" + options.replace("&", "&amp;").replace("\"", "&quot;") + "\"></div>");
            }
            case "player.hdfcdn.example": // the page's token comes back with the POST for the sources
                if (p.equals("/play.php"))
                    return html(t, "<form><input type=\"hidden\" id=\"alternative\" value=\"" + sig(id) + "\"></form>");
                return p.equals("/ajax_sources.php") && sig(id).equals(q.get("alternative")) ? json(esc("{\"status\":\"ok\",\"sources\":["
                        + list(m, false, "{\"file\":\"%1$s\",\"label\":\"%2$s\",\"type\":\"mp4\"}") + "]}")) : null;
            case "streamtape.com": // the link comes in two halves, the second with a prefix that the page cuts off
                if (p.equals("/get_video")) return sig(id).equals(q.get("token")) ? Stub.media(host, "/media/" + id + "/" + QS[1] + ".mp4") : null;
                return html(t, "<div id=\"robotlink\"></div>\n<script>document.getElementById('robotlink').innerHTML = '//streamtape.com/get_vid'+ ('xcdeo?id="
                        + id + "&expires=1700000000&ip=stub&token=" + sig(id) + "').substring(3);</script>");
        }
        return null;
    }

    // 720pizle: categories and the latest films (also the films of a category, PAGE a page, with a "Sonraki" link),
    // a film's language parts and trailer, a part's sources and the chosen source's player.
    static Stub.Reply pizle(String p, Map<String, String> q, String[] v) {
        Matcher l = Pattern.compile("(?:/kategori/([^/]+))?(?:/page/(\\d+))?/?").matcher(p);
        if (l.matches()) {
            StringBuilder b = new StringBuilder();
            if (p.equals("/")) for (String c : cats("720pizle"))
                b.append("<li class=\"oval\"><a href=\"/kategori/").append(c).append("/\" title=\"").append(name(c)).append("\">").append(name(c)).append("</a></li>\n");
            String c = l.group(1) == null ? "" : "/kategori/" + l.group(1);
            return html("720pizle", b + listing("720pizle" + c.replace("/kategori", ""), l.group(2),
                    x -> "<div class=\"film-kategori-resim\"><a href=\"/film/" + x[0] + "/\" title=\"" + x[3] + "\"><img src=\"" + IMG + x[0] + ".png\" alt=\"" + x[3] + "\"></a></div>\n",
                    n -> "<a class=\"next\" href=\"" + c + "/page/" + n + "/\">Sonraki</a>\n"));
        }
        if (v == null) return null;
        if (p.startsWith("/film/"))
            return html(v[3], "<h1>" + v[3] + "</h1>\n<div class=\"film-dil\"><a href=\"/izle/altyazili/" + v[0] + "/\">Türkçe Altyazılı</a> <a href=\"/izle/dublaj/"
                    + v[0] + "/\">Türkçe Dublaj</a></div>\n<div class=\"fragman\"><iframe src=\"https://www.youtube.com/embed/" + v[0] + "?rel=0\" allowfullscreen></iframe></div>");
        String part = "https://720pizle.com" + p + "?kaynak=";
        return html(v[3], "<div class=\"kaynaklar\">\n<a href=\"" + part + "fembed\" class=\"text-small\">\n Fembed\n</a>\n<a href=\"" + part
                + "pub\" class=\"text-small\">\n Pub\n</a>\n</div>\n<div class=\"player\"><iframe src=\"" + ("pub".equals(q.get("kaynak"))
                ? "//contentx.me/iframe.php?v=" : "https://vcdn.io/v/") + v[0] + "\" allowfullscreen></iframe></div>");
    }

    // fullhdfilmizlesene: categories and the latest films (also a category's, with an "ileri" link), a film's players,
    // the player API's iframe (VidMoly, or the site's own player) and that player's sources.
    static Stub.Reply fullhd(String p, Map<String, String> q, String[] v) {
        String h = "https://www.fullhdfilmizlesene.com";
        Matcher l = Pattern.compile("(?:/filmizle/([^/]+))?(?:/sayfa/(\\d+))?/?").matcher(p);
        if (l.matches()) {
            StringBuilder b = new StringBuilder();
            if (p.equals("/")) for (String c : cats("fullhd"))
                b.append("<li><a href=\"").append(h).append("/filmizle/").append(c).append("/\" title=\"").append(name(c)).append(" Filmleri\">").append(name(c)).append("</a></li>\n");
            String c = l.group(1) == null ? "" : "/filmizle/" + l.group(1);
            return html("Full HD Film İzle", b + listing("fullhd" + c.replace("/filmizle", ""), l.group(2),
                    x -> "<li>\n<img src=\"" + IMG + x[0] + ".png\" alt=\"" + x[3] + "\" width=\"160\" height=\"230\" class=\"afis\">\n<div class=\"film-bilgi\"><a href=\""
                            + h + "/film/" + x[0] + "/\" title=\"" + x[3] + "\">" + x[3] + "</a>\n<span>IMDB " + x[4] + "</span></div>\n</li>\n",
                    n -> "<div class='ileri'><a href='" + c + "/sayfa/" + n + "/'>İleri</a></div>\n"));
        }
        if (v == null) return null;
        if (p.startsWith("/film/"))
            return html(v[3], "<h1>" + v[3] + "</h1>\n<div id=\"plx\"></div>\n<script>var scx = {\"vidmoly\":{\"vidid\":\"" + v[0]
                    + "\",\"name\":\"vidmoly\",\"nameTxt\":\"VidMoly\",\"tx\":1,\"order\":0},\"atom\":{\"vidid\":\"" + v[0]
                    + "\",\"name\":\"atom\",\"nameTxt\":\"Atom\",\"tx\":2,\"order\":1}};</script>");
        if (p.equals("/player/api.php"))
            return json("{\"html\":\"" + esc(("<iframe src=\"" + ("vidmoly".equals(q.get("name")) ? "//vidmoly.to/embed-" + v[0] + ".html"
                    : "//www.fullhdfilmizlesene.com/player/atom.php?v=" + v[0]) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>").replace("\"", "\\\"")) + "\"}");
        String m = h + "/media/" + v[0] + "/";
        return html(v[3], "<div id=\"player\"></div>\n<script>jwplayer(\"player\").setup(" + esc("{\"sources\":["
                + list(m, v[2].equals("hls"), "{\"file\":\"%1$s\",\"label\":\"%2$s\"}") + "],\"image\":\"" + IMG + v[0] + ".png\"}") + ");</script>");
    }

    // dizibox: the series, the latest episodes (PAGE a page, with a "next" link), a series' season buttons and the
    // episodes of a season, an episode's parts (one player each) and the players: ok.ru (its address in base64),
    // VidMoly (an iframe written through atob(unescape(...))), indifiles (an HLS file) and molystream (an iframe).
    static Stub.Reply dizibox(String p, String[] v) {
        String h = "https://www.dizibox.tv";
        StringBuilder b = new StringBuilder();
        if (p.equals("/")) {
            for (String s : cats("dizibox"))
                b.append("<li><a href=\"").append(h).append("/diziler/").append(s).append("/\" title=\"").append(name(s)).append("\"><i class=\"fa fa-tv\"></i>").append(name(s)).append("</a></li>\n");
            return html("Dizibox", b.toString());
        }
        Matcher l = Pattern.compile("/tum-bolumler/(?:page/(\\d+)/)?").matcher(p);
        if (l.matches())
            return html("Tüm Bölümler", listing("dizibox", l.group(1), x -> "<article class=\"article-episode-card pull-left grid-five\">\n<div class=\"figure-box\"><a href=\""
                    + episode(x) + "\" class='figure-link' title=\"\">\n<img src='" + IMG + x[0] + ".png' alt='" + title(x) + "'></a></div>\n</article>\n",
                    n -> "<a href=\"" + h + "/tum-bolumler/page/" + n + "/\" class=\"next\">Sonraki</a>\n"));
        Matcher s = Pattern.compile("/diziler/([^/]+)/(?:sezon-(\\d+)/)?").matcher(p);
        if (s.matches()) {
            Set<String> seasons = new LinkedHashSet<>();
            for (String[] x : VIDEOS.values())
                if (x[1].startsWith("dizibox/" + s.group(1) + "/")) seasons.add(x[1].split("/")[2]);
            if (seasons.isEmpty()) return null;
            for (String n : seasons)
                b.append("<a href='").append(h).append("/diziler/").append(s.group(1)).append("/sezon-").append(n).append("/' class='btn btn-s btn-default-light '>").append(n).append(". Sezon</a>\n");
            String season = "dizibox/" + s.group(1) + "/" + (s.group(2) == null ? seasons.iterator().next() : s.group(2));
            for (String[] x : VIDEOS.values())
                if (x[1].equals(season)) b.append("<a href=\"").append(episode(x)).append("\" class=\"season-episode episode-link\">").append(x[3]).append("</a>\n");
            return html(name(s.group(1)), b.toString());
        }
        if (v == null) return null;
        String id = v[0];
        switch (p) {
            case "/player/ok.php":
                return html(v[3], "<iframe src=\"https://ok.ru/videoembed/" + id + "\" width=\"100%\" height=\"100%\" allowfullscreen></iframe>");
            case "/player/moly.php":
                return html(v[3], "<script>document.write(atob(unescape(\"" + URLEncoder.encode(Base64.getEncoder().encodeToString(("<iframe src=\"https://vidmoly.to/embed-"
                        + id + ".html\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>").getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + "\")));</script>");
            case "/player/indi.php":
                return html(v[3], "<div class=\"indifiles-player\" id=\"player\"></div>\n<script>jwplayer(\"player\").setup({file:\"" + h + "/media/" + id + "/master.m3u8\",type:\"hls\"});</script>");
            case "/player/dbx.php":
                return html(v[3], "<iframe src=\"//ydx.molystream.org/" + id + "\" width=\"100%\" height=\"100%\" allowfullscreen></iframe>");
        }
        Matcher e = Pattern.compile("/[^/]+-izle/(?:(\\d+)/)?").matcher(p);
        if (!e.matches()) return null;
        int part = e.group(1) == null ? 1 : Integer.parseInt(e.group(1));
        if (part > PARTS.length) return null;
        b.append("<h1>").append(title(v)).append("</h1>\n<select id=\"video-parts\" onchange=\"location = this.value;\">\n");
        for (int i = 1; i <= PARTS.length; i++)
            b.append("<option value='").append(episode(v)).append(i == 1 ? "" : i + "/").append(i == part ? "' selected='selected'>" : "'>").append(PARTS[i - 1][0]).append("</option>\n");
        String player = PARTS[part - 1][1];
        return html(title(v), b + "</select>\n<div id=\"video-area\"><iframe src=\"" + h + "/player/" + player + ".php?v=" + (player.equals("ok")
                ? Base64.getEncoder().encodeToString(("https://ok.ru/video/" + id).getBytes(StandardCharsets.UTF_8)) : id) + "\" width=\"100%\" height=\"100%\" allowfullscreen></iframe></div>");
    }

    static String episode(String[] v) {
        String[] w = v[1].split("/");
        return "https://www.dizibox.tv/" + w[1] + "-" + w[2] + "-sezon-" + v[0] + "-izle/";
    }

    static String title(String[] v) {
        String[] w = v[1].split("/");
        return name(w[1]) + " " + w[2] + ". Sezon " + v[3];
    }

    // The videos under a scraped site or one of its categories, on page n (PAGE a page): each as row gives it, and
    // next(n + 1) while more remain.
    static String listing(String where, String n, Function<String[], String> row, IntFunction<String> next) {
        List<String[]> all = new ArrayList<>();
        for (String[] v : VIDEOS.values()) if ((v[1] + "/").startsWith(where + "/")) all.add(v);
        int page = n == null ? 1 : Integer.parseInt(n);
        StringBuilder b = new StringBuilder();
        for (String[] v : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))) b.append(row.apply(v));
        return b + (page * PAGE < all.size() ? next.apply(page + 1) : "");
    }

    // The categories (dizibox: the series) of a scraped site.
    static Set<String> cats(String site) {
        Set<String> s = new LinkedHashSet<>();
        for (String[] v : VIDEOS.values()) if (v[1].startsWith(site + "/")) s.add(v[1].split("/")[1]);
        return s;
    }

    static String name(String slug) {
        StringBuilder b = new StringBuilder();
        for (String w : slug.split("-")) b.append(b.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    // The catalogue's video whose id is a word of the text.
    static String[] find(String s) {
        for (String w : s.split("[^A-Za-z0-9]+")) if (VIDEOS.containsKey(w)) return VIDEOS.get(w);
        return null;
    }

    // One entry a quality from fmt: the file's address (%1$s: an mp4, or an HLS media playlist), its label (%2$s,
    // "360p" unless labels are given) and its height (%3$s).
    static String list(String m, boolean hls, String fmt, String... labels) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < QS.length; i++)
            l.add(String.format(fmt, m + QS[i] + (hls ? "/index.m3u8" : ".mp4"), labels.length > 0 ? labels[i] : QS[i] + "p", QS[i]));
        return String.join(",", l);
    }

    // A KVS player's flashvars: the first file as video_url, the next as video_alt_url, each with its text.
    static String kvs(String m) {
        StringBuilder b = new StringBuilder("<script>var flashvars = {\n");
        for (int i = 0; i < QS.length; i++) {
            String k = "video_" + (i == 0 ? "" : "alt_") + "url";
            b.append(' ').append(k).append(": '").append(m).append(QS[i]).append(".mp4',\n ").append(k).append("_text: '").append(QS[i]).append("p',\n");
        }
        return b + " autoplay: 'false'\n};</script>";
    }

    // An HLS master playlist naming its variants by absolute address (Dailymotion's also names each one).
    static String master(String h, String id, boolean named) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (String q : QS)
            b.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(Integer.parseInt(q) * 2500).append(",RESOLUTION=").append(Integer.parseInt(q) * 16 / 9).append('x').append(q)
                    .append(named ? ",NAME=\"" + (q.equals("360") ? "380" : q) + "\"" : "").append('\n').append(h).append("/media/").append(id).append('/').append(q).append("/index.m3u8\n");
        return b.toString();
    }

    // Packs a script as eval(function(p,a,c,k,e,d){...}('payload',36,count,'w0|w1|...'.split('|'),0,{})): each word
    // of the payload becomes its index among the keywords, in base 36; a keyword equal to its index stays empty.
    static String pack(String script) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\\b\\w+\\b").matcher(script);
        StringBuffer p = new StringBuffer();
        while (m.find()) {
            if (!words.contains(m.group())) words.add(m.group());
            m.appendReplacement(p, Integer.toString(words.indexOf(m.group()), 36));
        }
        m.appendTail(p);
        for (int i = 0; i < words.size(); i++) if (words.get(i).equals(Integer.toString(i, 36))) words.set(i, "");
        return "eval(function(p,a,c,k,e,d){e=function(c){return c.toString(a)};if(!''.replace(/^/,String)){while(c--){d[c.toString(a)]=k[c]||c.toString(a)}"
                + "k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};while(c--){if(k[c]){p=p.replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}('"
                + p + "',36," + words.size() + ",'" + String.join("|", words) + "'.split('|'),0,{}))";
    }

    static String sig(String id) {
        return Integer.toHexString(("stub:" + id).hashCode());
    }

    static String esc(String json) {
        return json.replace("/", "\\/");
    }

    static Stub.Reply html(String title, String body) {
        return Stub.Reply.text("text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n");
    }

    static Stub.Reply json(String s) {
        return Stub.Reply.text("application/json", s);
    }

    static Stub.Reply m3u8(String s) {
        return Stub.Reply.text("application/vnd.apple.mpegurl", s);
    }
}

/*
 * Build step that Maven runs (exec-maven-plugin) in place of the Android Gradle plugin: it unpacks the AARs that
 * copy-dependencies put in target/aars and target/test-aars, puts their classes on the class path (target/classes,
 * target/test-classes), runs Debian's aapt over src/main/res and the AARs' res to make the resources apk and the
 * app's R, and writes one R per library package with the symbols of its R.txt valued from the app's R.txt.
 * androidx.cardview.R is the project's own source and is not written. With the argument "stubs" it compiles the
 * stand-ins in stubs/ into target/stubs and has them make their key store, target/stub.p12.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Android {
    static final String PACKAGE = "com.calbera.turkvod";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        if (args.length > 1) {
            stubs(base, target);
            return;
        }
        Path assets = target.resolve("assets");
        Files.createDirectories(assets);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", target.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-A", assets.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-J", target.resolve("generated-sources/r").toString(),
                "--output-text-symbols", target.toString(), "-S", base.resolve("src/main/res").toString()));
        Map<String, List<Path>> symbols = new TreeMap<>();
        for (String kind : new String[]{"aars", "test-aars"}) {
            boolean main = kind.equals("aars");
            for (Path aar : list(target.resolve(kind))) {
                if (!main && Files.exists(target.resolve("aars").resolve(aar.getFileName()))) {
                    continue;
                }
                Path out = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
                unzip(aar, out);
                Path classes = target.resolve(main ? "classes" : "test-classes");
                unzip(out.resolve("classes.jar"), classes);
                for (Path jar : list(out.resolve("libs"))) {
                    unzip(jar, classes);
                }
                if (!main) {
                    continue;
                }
                if (!list(out.resolve("res")).isEmpty()) {
                    aapt.add("-S");
                    aapt.add(out.resolve("res").toString());
                }
                copyTree(out.resolve("assets"), assets);
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(out.resolve("AndroidManifest.xml")));
                if (m.find() && Files.exists(out.resolve("R.txt")) && !m.group(1).equals("androidx.cardview")) {
                    symbols.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(out.resolve("R.txt"));
                }
            }
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        Files.writeString(target.resolve("AndroidManifest.xml"),
                read(base.resolve("src/main/AndroidManifest.xml")).replace("${applicationId}", PACKAGE));
        run(aapt);

        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            values.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, List<Path>> e : symbols.entrySet()) {
            if (e.getKey().equals(PACKAGE)) {
                continue;
            }
            Map<String, StringBuilder> types = new TreeMap<>();
            for (Path txt : e.getValue()) {
                for (String line : Files.readAllLines(txt)) {
                    String[] p = line.split(" ", 4);
                    String value = values.get(p[1] + " " + p[2]);
                    if (p.length == 4 && value != null) {
                        types.computeIfAbsent(p[1], k -> new StringBuilder()).append("        public static final ")
                                .append(p[0]).append(' ').append(p[2]).append(" = ")
                                .append(p[0].equals("int[]") ? value.replace("{ }", "{}") : value).append(";\n");
                    }
                }
            }
            StringBuilder r = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> r.append("    public static final class ").append(type).append(" {\n")
                    .append(fields).append("    }\n"));
            Path file = target.resolve("generated-sources/r/" + e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, r.append("}\n"));
        }
    }

    /** Compiles stubs/*.java into target/stubs and lets the stand-in write its key store once. */
    static void stubs(Path base, Path target) throws Exception {
        List<Path> sources = list(base.resolve("stubs")).stream()
                .filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        if (sources.isEmpty()) {
            return;
        }
        List<String> javac = new ArrayList<>(List.of("javac", "-encoding", "UTF-8", "-d", target.resolve("stubs").toString()));
        sources.forEach(p -> javac.add(p.toString()));
        if (new ProcessBuilder(javac).inheritIO().start().waitFor() != 0) {
            System.err.println("stubs/ did not compile: tests that need the stand-ins will fail");
        } else if (!Files.exists(target.resolve("stub.p12"))) {
            run(List.of("java", "-cp", target.resolve("stubs").toString(), "Stub", "--keystore",
                    target.resolve("stub.p12").toString()));
        }
    }

    static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path dest = to.resolve(from.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        if (!Files.exists(zip)) {
            return;
        }
        try (InputStream in = Files.newInputStream(zip); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path dest = to.resolve(e.getName()).normalize();
                if (!e.isDirectory() && dest.startsWith(to)) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(z, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

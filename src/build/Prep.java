/*
 * Prepares the build before compiling. main reads the AAR lists, unpacks each AAR under
 * target/aars and merges its jars' classes into the main or test class folder, and collects the
 * resource folders and manifest packages of the main AARs. It then declares their ids, runs aapt
 * over the app's and libraries' resources to write the R sources and a resource package, points
 * Robolectric's config at that package, and makes a keytool key pair and trust store. The static
 * base and target that every helper resolves against are set only in main, so main must run first.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that Maven listed, merges their
 * classes into the class output folders, links the app's resources with theirs through aapt (which
 * writes every R class), writes Robolectric's test config, and makes the data server's certificate.
 * Arguments: project folder, framework-res.apk.
 */
public class Prep {
    /**
     * Absolute project folder and its target folder, shared by every helper below.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<String> mainAars = list("aars-main.txt");
        List<String> testAars = new ArrayList<>(list("aars-test.txt"));
        // An AAR on both lists is unpacked only once, into the main class folder.
        testAars.removeAll(mainAars);

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            Path dir = unpack(aar, target.resolve("classes"));
            Path res = dir.resolve("res");
            // Only a res folder with at least one regular file is fixed, linked and has its
            // package read; without a package match no R class is asked for that library.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixResources(res);
                resDirs.add(res);
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : testAars) unpack(aar, target.resolve("test-classes"));

        // Libraries use @id/x before the @+id/x that makes it: declare every library id first.
        Set<String> ids = new TreeSet<>();
        for (Path res : resDirs) {
            try (Stream<Path> files = Files.walk(res)) {
                // Collecting the paths first means the walk stream is fully read before any file
                // is opened.
                for (Path f : files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_]+)").matcher(read(f));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        Path idRes = target.resolve("aars/_ids/res/values");
        Files.createDirectories(idRes);
        StringBuilder sb = new StringBuilder("<resources>\n");
        for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idRes.resolve("ids.xml"), sb.append("</resources>\n"));
        // The parent, _ids/res, is passed because -S takes a folder that holds values.
        resDirs.add(idRes.getParent());

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("trackit.ap_");
        // The app's own res is the first -S, so aapt gives it priority over the library folders
        // that follow.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) cmd.addAll(List.of("-S", res.toString()));
        // Packages are joined with ':', e.g. {a.b, c.d} gives "a.b:c.d", so aapt writes an R class
        // for each.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        run(cmd);

        // Robolectric reads this properties file from the test classpath.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=net.ralverex.trackit\n");

        makeCertificate();
    }

    static List<String> list(String name) throws IOException {
        String text = read(target.resolve(name)).trim();
        // The file holds paths joined by the platform separator, e.g. "x.aar:y.aar" on Unix gives
        // two entries; a blank file gives none.
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    /** Unpacks an AAR once, and merges classes.jar and libs/*.jar into the given class folder. */
    static Path unpack(String aar, Path classes) throws IOException {
        // The folder is the AAR's file name without ".aar", e.g. libs/foo-1.0.aar unpacks to
        // target/aars/foo-1.0.
        Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
        if (Files.exists(dir.resolve(".done"))) return dir;
        unzip(Files.newInputStream(Paths.get(aar)), dir, n -> true);
        List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                jars.addAll(s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
            }
        }
        for (Path jar : jars) {
            // Jars are merged in list order and REPLACE_EXISTING lets a later jar overwrite a
            // class of the same name; META-INF entries are left out.
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes, n -> !n.startsWith("META-INF/"));
        }
        // The marker is created only after every jar is merged, so an unpack that fails partway is
        // redone on the next run.
        Files.createFile(dir.resolve(".done"));
        return dir;
    }

    interface Filter { boolean keep(String name); }

    static void unzip(InputStream in, Path to, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Normalizing before the startsWith check skips an entry such as ../x whose path
                // would land outside the target folder.
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(to) || !filter.keep(e.getName())) continue;
                // Directory entries are skipped because this line creates every parent folder a
                // file needs.
                Files.createDirectories(out.getParent());
                // Copying from the zip stream reads only the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /** Rewrites what aapt 10 rejects in the unpacked library resources. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only XML files whose parent folder starts with "values" are checked, e.g.
            // res/values-v21/attrs.xml.
            for (Path f : files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = read(f);
                // For example, <id name="a"/> becomes <item type="id" name="a"/>, and the format
                // of <attr name="android:textColor" format="color"/> is dropped in either
                // attribute order.
                String fixed = text.replaceAll("<id\\s+name=", "<item type=\"id\" name=")
                        .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // A file is rewritten only when a replacement changed it.
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    /** A certificate for every host of stubs/hosts, for the data server, and a trust store with it. */
    static void makeCertificate() throws Exception {
        Path dir = target.resolve("stubs");
        Path hosts = base.resolve("stubs/hosts");
        // An existing trust store or a missing hosts file skips all three keytool steps, so reruns
        // keep the same certificate.
        if (Files.exists(dir.resolve("truststore.p12")) || !Files.exists(hosts)) return;
        Files.createDirectories(dir);
        // Whitespace-separated hosts become SAN entries, e.g. "api.test localhost" gives
        // "dns:api.test,dns:localhost"; tokens not starting with a letter, such as IP addresses,
        // are dropped.
        String san = Arrays.stream(read(hosts).split("\\s+"))
                .filter(h -> h.matches("[A-Za-z][A-Za-z0-9.-]*")).map(h -> "dns:" + h).collect(Collectors.joining(","));
        // keytool is taken from the JDK running this step.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String ks = dir.resolve("keystore.p12").toString(), cert = dir.resolve("server.cer").toString();
        run(List.of(keytool, "-genkeypair", "-alias", "dataserver", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=dataserver", "-ext", "SAN=" + san,
                "-keystore", ks, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit"));
        // The certificate is exported from the new key store, then imported alone into the trust
        // store.
        run(List.of(keytool, "-exportcert", "-alias", "dataserver", "-keystore", ks, "-storepass", "changeit", "-file", cert));
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", "dataserver", "-file", cert,
                "-keystore", dir.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Output goes straight to this process's console; a failure message names only the program
        // and its first argument.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}

/*
 * Prepares AAR dependencies for a JDK-only build. main starts an aapt command line with the app's
 * manifest, the framework resources and the output paths. It then adds the merged asset folder,
 * the app's res folder and one res folder per AAR, extracted under target/aar-res. While scanning
 * each AAR it copies every class out of its jars into target/classes through unpackJar, rewrites
 * resource XML with fixForAapt, and records the manifest package of AARs that carry R.txt. Those
 * packages become --extra-packages, and the build fails if aapt exits with a non-zero status;
 * write is the one place that creates parent folders.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (JDK only): unpacks the classes of every AAR in target/aars into target/classes and
 * compiles the app's and the AARs' resources, with the app's and the tests' assets, with aapt into
 * target/resources.ap_ and the R sources.
 * Arguments: the target folder, the app's src/main folder.
 */
public class PrepareAars {
    /**
     * Takes the first package attribute in the manifest text, e.g. package="a.b" gives a.b.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches the short id form such as <id name="foo"/>, with optional spaces before the slash,
     * and captures the name for fixForAapt.
     */
    private static final Pattern ID = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path main = Path.of(args[1]);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path resources = target.resolve("aar-res");
        List<String> packages = new ArrayList<>();
        // -f overwrites old outputs, and -m with -J writes the R sources under
        // target/generated-sources/r; the app's manifest and the framework resource APK are fixed
        // inputs, and more options are appended below before aapt runs.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", main.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", Files.createDirectories(target.resolve("generated-sources/r")).toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Path assets = target.resolve("assets");
        // src/test/assets is reached as a sibling of src/main; it is copied after the app's
        // assets, so a test file with the same relative path overwrites the app's copy.
        for (Path source : List.of(main.resolve("assets"), main.resolveSibling("test/assets"))) {
            copyTree(source, assets);
        }
        // -A is passed only when at least one of the two asset folders existed, because copyTree
        // creates nothing for a missing source.
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        if (Files.isDirectory(main.resolve("res"))) {
            command.add("-S");
            command.add(main.resolve("res").toString());
        }
        // Only files ending in .aar are taken, and each one adds its own res folder after the
        // app's.
        File[] aars = target.resolve("aars").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        for (File aar : aars) {
            // For libfoo.aar the resources go to target/aar-res/libfoo/res.
            Path res = resources.resolve(aar.getName().replace(".aar", "")).resolve("res");
            String manifest = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // classes.jar and any jar under libs/ all unpack into the same classes folder,
                    // so a later class file with the same path overwrites an earlier one.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(entry).readAllBytes(), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        if (name.endsWith(".xml")) {
                            // XML resources are rewritten before writing; other files such as
                            // images are copied byte for byte.
                            data = fixForAapt(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        // substring(4) drops the leading res/, so res/values/values.xml lands at
                        // values/values.xml under the AAR's res folder.
                        write(res.resolve(name.substring(4)), data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    } else if (name.equals("R.txt")) {
                        hasR = true;
                    }
                }
            }
            // Only an AAR that ships both R.txt and a manifest with a package attribute gets its
            // package listed, so aapt also generates an R class for it.
            if (hasR && manifest != null) {
                Matcher matcher = PACKAGE.matcher(manifest);
                if (matcher.find()) {
                    packages.add(matcher.group(1));
                }
            }
            // An AAR without resource files has no folder here and adds no -S.
            if (Files.isDirectory(res)) {
                command.add("-S");
                command.add(res.toString());
            }
        }
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // Packages are joined with colons, e.g. a.b and c.d give a.b:c.d.
            command.add(String.join(":", packages));
        }
        // inheritIO lets aapt's output and errors appear in the build's own console.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + command);
        }
    }

    /** aapt 1 knows neither android:lStar (API 31) nor the short form of an id. */
    private static String fixForAapt(String xml) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so a final newline survives: "a\nb\n" splits
        // into a, b and an empty string, which rebuild as "a\nb\n\n" before the last newline is
        // cut.
        for (String line : xml.split("\n", -1)) {
            if (!line.contains("android:lStar")) {
                out.append(line).append('\n');
            }
        }
        // The substring removes the one newline appended after the last kept line; then each short
        // id becomes <item type="id" name="..."/>.
        return ID.matcher(out.substring(0, out.length() - 1)).replaceAll("<item type=\"id\" name=\"$1\"/>");
    }

    private static void unpackJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Folders need no entries of their own because write creates parents, and META-INF
                // entries such as jar manifests are kept out of the class folder.
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                    write(classes.resolve(entry.getName()), in.readAllBytes());
                }
            }
        }
    }

    /** The app's assets and, for Robolectric, the tests' go into one folder for aapt. */
    private static void copyTree(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            return;
        }
        try (Stream<Path> files = Files.walk(source)) {
            // The stream is walked through its iterator so that write's IOException can leave this
            // method, which a lambda passed to forEach could not throw.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The relative path is resolved as a string, so fonts/a.ttf under the source
                // becomes fonts/a.ttf under target.
                write(target.resolve(source.relativize(file).toString()), Files.readAllBytes(file));
            }
        }
    }

    private static void write(Path path, byte[] data) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}

/*
 * Turns the AAR entries of two classpath strings into plain class folders and resource folders,
 * then drives a single aapt run. main first unpacks the main-scope AARs, fixes their resources,
 * and gathers two things: the package names in their manifests and every R class path that their
 * bytecode mentions. Test-scope AARs are only unpacked, and their references are dropped. A
 * library package reaches --extra-packages only when some unpacked main class refers to its R
 * class. Each AAR's unpack folder and the generated R folder are deleted before being refilled, so
 * stale files from earlier runs do not linger there.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) as `java build/AndroidBuild.java basedir mainAars testAars`.
 * Maven cannot put an AAR on a classpath, so this program unpacks each AAR: its classes.jar and libs/*.jar go into
 * target/classes (test-only AARs into target/test-classes), its res into target/aars for aapt. It then runs Debian's
 * aapt over the app's and the libraries' resources, which writes the R sources and the resource apk, and writes the
 * config Robolectric reads from the test classpath.
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I as the base package that app and library resources link against, so
     * android: attributes and styles resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches an internal class name such as androidx/core/R$id inside raw class bytes. Group 1 is
     * the slash-separated package, here androidx/core, which is later compared with a manifest
     * package whose dots become slashes. Only lowercase nested R class names are accepted.
     */
    static final Pattern R_REF = Pattern.compile("([a-zA-Z_][a-zA-Z0-9_/]*)/R\\$[a-z]+");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        List<Path> mainAars = aars(args.length > 1 ? args[1] : "");
        // Copied into a mutable list so removeAll can drop any AAR that is also on the main
        // classpath; such an AAR is unpacked once, as a main one.
        List<Path> testAars = new ArrayList<>(aars(args.length > 2 ? args[2] : ""));
        testAars.removeAll(mainAars);

        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path unpacked = target.resolve("aars");
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        Set<String> referenced = new HashSet<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, unpacked, classes, referenced);
            Path res = dir.resolve("res");
            // A res folder holding no regular file at any depth is skipped, so aapt never gets an
            // empty -S folder.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixResources(res, dir.resolve("R.txt"));
                // Inserting at index 0 reverses the classpath order, so the last AAR's res is the
                // first library -S, after the app's own src/main/res.
                resDirs.add(0, res);
            }
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            if (pkg != null) packages.add(pkg);
        }
        // Test AARs get a throwaway set, so their R references never add extra packages; their res
        // and manifest are unpacked but never passed to aapt.
        for (Path aar : testAars) unpack(aar, unpacked, testClasses, new HashSet<>());

        Set<String> extra = new TreeSet<>();
        // Example: manifest package androidx.core becomes androidx/core and is kept only if some
        // main-scope class names androidx/core/R$something. The TreeSet keeps the joined list
        // sorted.
        for (String pkg : packages) if (referenced.contains(pkg.replace('.', '/'))) extra.add(pkg);

        Path gen = target.resolve("generated-sources/r");
        // Cleared first so R sources of a library no longer on the classpath do not stay among the
        // generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // -f overwrites existing outputs, -m makes package folders under the -J folder, and
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
        // The list is colon-separated, e.g. androidx.appcompat:androidx.core; aapt writes an R
        // class for each package with the same ids as the app's R.
        if (!extra.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extra));
        }
        // inheritIO sends aapt's output to the build console. A nonzero exit throws before the
        // test config is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Placed under test-classes so Robolectric finds com/android/tools/test_config.properties
        // on the test classpath, pointing at the source manifest and the apk just built.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        Files.write(config, List.of(
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + apk,
                "android_custom_package=com.dalverex.nebesht"), StandardCharsets.UTF_8);
    }

    /**
     * An absent argument arrives as an empty string, whose single empty entry does not end in
     * .aar, so the list is empty.
     */
    static List<Path> aars(String classpath) {
        List<Path> list = new ArrayList<>();
        for (String entry : classpath.split(File.pathSeparator))
            if (entry.endsWith(".aar")) list.add(Paths.get(entry));
        return list;
    }

    /** Unzips one AAR into its own folder and its jars into the classes folder; collects the R classes its code uses. */
    static Path unpack(Path aar, Path unpacked, Path classes, Set<String> referenced) throws IOException {
        // Example: lib.aar unpacks into target/aars/lib, which is deleted first so entries left
        // from an earlier run do not remain.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        deleteTree(dir);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // On a ZipInputStream this reads only the current entry, up to its end.
                byte[] data = zip.readAllBytes();
                // Jars are expanded at once into the classes folder, while res files, R.txt and
                // the manifest are kept under the AAR's folder; every other entry is skipped.
                if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar")))
                    extractJar(data, classes, referenced);
                else if (e.getName().startsWith("res/") || e.getName().equals("R.txt") || e.getName().equals("AndroidManifest.xml"))
                    write(dir.resolve(e.getName()), data);
            }
        }
        return dir;
    }

    /**
     * Copies each file outside META-INF into classes, replacing a file at the same path from an
     * earlier jar, and scans every .class for R references.
     */
    static void extractJar(byte[] jar, Path classes, Set<String> referenced) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                byte[] data = zip.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // ISO-8859-1 maps each byte to exactly one char, so the regex can scan binary
                    // class data without decoding errors.
                    Matcher m = R_REF.matcher(new String(data, StandardCharsets.ISO_8859_1));
                    while (m.find()) referenced.add(m.group(1));
                }
                write(classes.resolve(e.getName()), data);
            }
        }
    }

    /** Rewrites what aapt 10 (API 29) rejects in a library's resources. */
    static void fixResources(Path res, Path rTxt) throws IOException {
        // Deletes each qualifier folder whose first -v followed by digits is above 29, e.g.
        // values-v31; values or values-v21 stay.
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                Matcher m = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > 29) deleteTree(d);
            }
        }
        Set<String> declared = new HashSet<>();
        List<Path> files;
        // The list is collected and the walk closed before any file is rewritten.
        try (var walk = Files.walk(res)) {
            files = walk.filter(f -> f.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = text;
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // In order: self-closing and empty <id> tags become id items, format is removed
                // from android: attrs whichever side of name it sits on, and a dimen ending in %,
                // such as 50%, becomes an item of type dimen.
                fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // Ids written with type before or after name are both collected, so ids already
                // declared are not written a second time from R.txt.
                Matcher m = Pattern.compile("<item (?:type=\"id\" name=\"([^\"]+)\"|name=\"([^\"]+)\" type=\"id\")").matcher(fixed);
                while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
        }
        if (!Files.exists(rTxt)) return;
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // An R.txt line reads like "int id toolbar" followed by a value, so parts[1] is the type
        // and parts[2] the name; declared.add returns false for a name already seen, which keeps
        // duplicates out.
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ");
            if (parts.length >= 3 && parts[1].equals("id") && declared.add(parts[2]))
                ids.append("<item type=\"id\" name=\"").append(parts[2]).append("\"/>\n");
        }
        // Written even when no id was added, giving an empty resources element.
        write(res.resolve("values/zz_declared_ids.xml"), ids.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes the first package attribute anywhere in the manifest text by regex; returns null if
     * the file or the attribute is missing.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (var walk = Files.walk(dir)) {
            return walk.anyMatch(Files::isRegularFile);
        }
    }

    static void write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }

    /**
     * Reverse path order lists children before their parents, so each folder is already empty when
     * it is deleted.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}

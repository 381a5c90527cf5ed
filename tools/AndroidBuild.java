/*
 * Handles the main scope before the test scope, and within each scope the AARs in name order, so
 * when two jars hold the same class file the later one wins. Service files are the exception,
 * since copyJar appends to them. Only main-scope AARs feed the single aapt run at the end: their
 * res folders become extra -S inputs and their manifest packages become --extra-packages. The
 * src/main paths given to aapt are relative, so the tool must run from the project root.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.*;

/**
 * The Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied to
 * target/aars/{main,test}, puts their classes on the class paths (target/classes, target/test-classes)
 * and runs aapt over the app's and the main AARs' resources, writing the library R classes and
 * target/resources.ap_ that Robolectric reads. The app's own R.java is committed; aapt's copy is dropped.
 *
 * Usage: java tools/AndroidBuild.java TARGET_DIR FRAMEWORK_RES_APK
 */
public class AndroidBuild {
    /**
     * Matches signature files directly under META-INF, such as META-INF/CERT.RSA, but not deeper
     * ones; copyJar skips them because the folder mixes the classes of many jars.
     */
    static final Pattern SIGNATURE = Pattern.compile("META-INF/[^/]+\\.(SF|RSA|DSA|EC)");
    static final Pattern ID_DECL = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    /**
     * Takes the whitespace before the attribute as well, so removing it leaves no stray space
     * inside the tag.
     */
    static final Pattern LSTAR_ATTR = Pattern.compile("\\s*android:lStar=\"[^\"]*\"");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        String frameworkRes = args[1];
        List<String> resDirs = new ArrayList<>();
        // A TreeSet keeps the packages sorted and each one once, so two AARs that declare the same
        // package give a single --extra-packages entry.
        Set<String> packages = new TreeSet<>();
        for (String scope : List.of("main", "test")) {
            Path aars = target.resolve("aars").resolve(scope);
            // A scope without an aars folder is skipped, so a build with no test AARs still works.
            if (!Files.isDirectory(aars)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Files.createDirectories(classes);
            List<Path> list;
            // Sorting fixes the copy order, which decides which jar's file survives when names
            // clash.
            try (Stream<Path> s = Files.list(aars)) { list = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
            for (Path aar : list) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = target.resolve("aar-unpacked").resolve(name);
                // Existing files are overwritten, but files left over from an earlier run are not
                // removed.
                unzip(aar, out);
                copyJar(out.resolve("classes.jar"), classes);
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) copyJar(jar, classes);
                    }
                }
                // Test AARs only add classes; their resources and packages never reach aapt.
                if (!scope.equals("main")) continue;
                Path res = out.resolve("res");
                // A res folder that holds only empty subfolders is left out.
                if (Files.isDirectory(res) && hasFiles(res)) {
                    rewriteValues(res);
                    resDirs.add(res.toString());
                }
                Path rTxt = out.resolve("R.txt");
                // An AAR with a missing or empty R.txt gets no R class. When R.txt is present,
                // AndroidManifest.xml must exist, or readString throws.
                if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                    var m = PACKAGE.matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        Path gen = target.resolve("generated-sources").resolve("aapt");
        Files.createDirectories(gen);
        // aapt lets the first matching -S folder win, so the app's own res overrides same-named
        // resources in the AARs. --auto-add-overlay lets the later folders still add new
        // resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-I", frameworkRes, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // Packages a.b and c.d become "a.b:c.d", and aapt writes an R.java for each of them.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit fails the build; inheritIO shows aapt's own messages.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.deleteIfExists(gen.resolve("com/dranozo/messenger/R.java"));
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry whose name leads outside the target folder, for example ../x, is
                // skipped.
                Path f = out.resolve(e.getName()).normalize();
                if (!f.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(f); continue; }
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Classes and resources of a jar into a class folder; service files are merged, signatures and module-info skipped. */
    static void copyJar(Path jar, Path classes) throws IOException {
        if (!Files.isRegularFile(jar)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.endsWith("module-info.class") || SIGNATURE.matcher(n).matches()
                        || n.equals("META-INF/MANIFEST.MF")) continue;
                Path f = classes.resolve(n).normalize();
                if (!f.startsWith(classes)) continue;
                Files.createDirectories(f.getParent());
                byte[] data = in.readAllBytes();
                // An existing service file gets the new text appended only if it does not already
                // contain the trimmed new text. Existing "a.Impl" plus incoming "a.Impl" stays
                // unchanged, while incoming "b.Impl" is added.
                if (n.startsWith("META-INF/services/") && Files.exists(f)) {
                    String old = Files.readString(f);
                    if (!old.contains(new String(data, StandardCharsets.UTF_8).trim())) {
                        Files.write(f, data, StandardOpenOption.APPEND);
                    }
                } else {
                    Files.write(f, data);
                }
            }
        }
    }

    /** Rewrites the two aapt2-only constructs that the API 29 aapt can't read. */
    static void rewriteValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Every XML file under res is checked, not only those in the values folders.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(f);
                String out = ID_DECL.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                out = out.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                out = LSTAR_ATTR.matcher(out).replaceAll("");
                // Only files whose text actually changed are written back.
                if (!out.equals(text)) Files.writeString(f, out);
            }
        }
    }
}

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper run by maven-antrun-plugin at generate-sources: unpacks the AARs that Maven copied, jetifies
 * those built on the old support library, puts their classes on the class path, makes their res/ readable
 * by Debian's aapt (v1, framework-res of API 29) and packages the app's and the libraries' resources,
 * writing R for the app and for the library packages whose classes use their R.
 */
public class AarPrep {

    private static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)(?:$|-)");
    private static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:([A-Za-z_]+)=\"[^\"]*\"");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i].substring(2), args[i + 1]);
        }
        File aarDir = new File(opt.get("aars"));
        File explodeDir = new File(opt.get("explode"));
        File classesDir = new File(opt.get("classes"));
        classesDir.mkdirs();
        File[] aars = aarDir.listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) {
            aars = new File[0];
        }
        List<File> sorted = new ArrayList<>(List.of(aars));
        Collections.sort(sorted);

        List<File> libDirs = new ArrayList<>();
        for (File aar : sorted) {
            File source = needsJetifier(aar) ? jetify(aar, new File(explodeDir, "jetified")) : aar;
            File dir = new File(explodeDir, aar.getName().replaceAll("\\.aar$", ""));
            unzip(source, dir);
            File classesJar = new File(dir, "classes.jar");
            if (classesJar.isFile()) {
                unzipClasses(classesJar, classesDir);
            }
            File[] jars = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null) {
                for (File jar : jars) {
                    unzipClasses(jar, classesDir);
                }
            }
            libDirs.add(dir);
        }
        if (!opt.containsKey("gen")) {
            return;
        }

        File framework = new File(opt.get("framework"));
        int maxApi = Integer.parseInt(opt.get("max-api"));
        Set<String> frameworkAttrs = frameworkAttrs(opt.get("aapt"), framework);
        List<File> resDirs = new ArrayList<>();
        List<String> rPackages = new ArrayList<>();
        for (File dir : libDirs) {
            File res = new File(dir, "res");
            String pkg = manifestPackage(new File(dir, "AndroidManifest.xml"));
            if (!res.isDirectory() || pkg == null) {
                continue;
            }
            if (Boolean.parseBoolean(opt.get("sanitize"))) {
                sanitize(res, maxApi, frameworkAttrs);
            }
            resDirs.add(res);
            File classesJar = new File(dir, "classes.jar");
            if (classesJar.isFile() && usesOwnR(classesJar, pkg)) {
                rPackages.add(pkg);
            }
        }
        if (Boolean.parseBoolean(opt.get("sanitize"))) {
            unifyAttrFormats(resDirs);
        }

        File gen = new File(opt.get("gen"));
        deleteTree(gen.toPath());
        gen.mkdirs();
        File ap = new File(opt.get("ap"));
        ap.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(List.of(opt.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", opt.get("manifest"), "-I", framework.getPath(),
                "-J", gen.getPath(), "-F", ap.getPath(), "-S", opt.get("res")));
        if (opt.containsKey("assets") && new File(opt.get("assets")).isDirectory()) {
            cmd.add("-A");
            cmd.add(opt.get("assets"));
        }
        for (File res : resDirs) {
            cmd.add("-S");
            cmd.add(res.getPath());
        }
        if (!rPackages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", rPackages));
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.out.println(out);
            throw new IllegalStateException("aapt failed");
        }
    }

    /** An AAR built on the old support library: its classes or layouts name android.support, none androidx. */
    static boolean needsJetifier(File aar) throws IOException {
        boolean support = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().equals("classes.jar") || e.getName().startsWith("res/layout")) {
                    // classes.jar is itself zipped: look into its (deflated) class files
                    String text = e.getName().equals("classes.jar") ? classesText(zip.getInputStream(e))
                            : new String(read(zip.getInputStream(e)), StandardCharsets.ISO_8859_1);
                    if (text.contains("androidx")) {
                        return false;
                    }
                    support |= text.contains("android/support") || text.contains("android.support");
                }
            }
        }
        return support;
    }

    static String classesText(InputStream jar) throws IOException {
        StringBuilder text = new StringBuilder();
        try (java.util.zip.ZipInputStream classes = new java.util.zip.ZipInputStream(jar)) {
            for (ZipEntry c; (c = classes.getNextEntry()) != null; ) {
                text.append(new String(classes.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return text.toString();
    }

    static File jetify(File aar, File outDir) {
        outDir.mkdirs();
        File out = new File(outDir, aar.getName());
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(aar, out)), true, false);
        return out;
    }

    static boolean usesOwnR(File jar, String pkg) throws IOException {
        byte[] needle = (pkg.replace('.', '/') + "/R$").getBytes(StandardCharsets.ISO_8859_1);
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().endsWith(".class") && indexOf(read(zip.getInputStream(e)), needle) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    static Set<String> frameworkAttrs(String aapt, File framework) throws Exception {
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> attrs = new TreeSet<>();
        Matcher m = Pattern.compile("android:attr/([A-Za-z_0-9]+)").matcher(out);
        while (m.find()) {
            attrs.add(m.group(1));
        }
        return attrs;
    }

    static void sanitize(File res, int maxApi, Set<String> frameworkAttrs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        for (File folder : folders(res)) {
            Matcher v = VERSION_QUALIFIER.matcher(folder.getName());
            if (v.find() && Integer.parseInt(v.group(1)) > maxApi) {
                deleteTree(folder.toPath());
            }
        }
        for (File folder : folders(res)) {
            for (File f : xmlFiles(folder)) {
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(text(f));
                while (m.find()) {
                    macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
        for (File folder : folders(res)) {
            boolean values = folder.getName().startsWith("values");
            for (File f : xmlFiles(folder)) {
                String s = text(f);
                String t = s;
                for (Map.Entry<String, String> macro : macros.entrySet()) {
                    t = t.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                            .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
                }
                if (values) {
                    t = t.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                    t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    t = t.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                    t = t.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                            "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                    t = sanitizeValues(t, frameworkAttrs);
                } else {
                    t = t.replaceAll("\"@id/", "\"@+id/");
                    StringBuilder b = new StringBuilder();
                    Matcher m = ANDROID_ATTR.matcher(t);
                    while (m.find()) {
                        m.appendReplacement(b, frameworkAttrs.contains(m.group(1)) ? "$0" : "");
                    }
                    m.appendTail(b);
                    t = b.toString();
                }
                if (!t.equals(s)) {
                    Files.writeString(f.toPath(), t);
                }
            }
        }
    }

    /** declare-styleable: no format on android: attributes, unknown framework attributes become own ones. */
    static String sanitizeValues(String t, Set<String> frameworkAttrs) {
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("<attr\\b([^>]*?)(/?)>").matcher(t);
        while (m.find()) {
            Map<String, String> a = attributes(m.group(1));
            String name = a.getOrDefault("name", "");
            if (name.startsWith("android:")) {
                a.remove("format");
                if (!frameworkAttrs.contains(name.substring(8))) {
                    a.put("name", "android_" + name.substring(8));
                    a.put("format", "reference|string|integer|float|boolean|color|dimension|fraction");
                }
            }
            m.appendReplacement(b, Matcher.quoteReplacement("<attr" + join(a) + m.group(2) + ">"));
        }
        m.appendTail(b);
        StringBuilder c = new StringBuilder();
        Matcher item = Pattern.compile("<item name=\"android:([A-Za-z_]+)\"[^>]*?(/>|>[^<]*</item>)").matcher(b);
        while (item.find()) {
            item.appendReplacement(c, frameworkAttrs.contains(item.group(1)) ? "$0" : "");
        }
        item.appendTail(c);
        return c.toString();
    }

    static Map<String, String> attributes(String tagBody) {
        Map<String, String> a = new LinkedHashMap<>();
        Matcher m = Pattern.compile("([A-Za-z_:]+)=\"([^\"]*)\"").matcher(tagBody);
        while (m.find()) {
            a.put(m.group(1), m.group(2));
        }
        return a;
    }

    static String join(Map<String, String> a) {
        StringBuilder b = new StringBuilder();
        a.forEach((k, v) -> b.append(' ').append(k).append("=\"").append(v).append('"'));
        return b.toString();
    }

    /** An attribute that two libraries declare with different formats gets the union of both everywhere. */
    static void unifyAttrFormats(List<File> resDirs) throws IOException {
        Pattern decl = Pattern.compile("<attr\\b([^>]*?)(/?)>");
        Map<String, Set<String>> formats = new LinkedHashMap<>();
        List<File> files = new ArrayList<>();
        for (File res : resDirs) {
            for (File folder : folders(res)) {
                if (folder.getName().startsWith("values")) {
                    for (File f : xmlFiles(folder)) {
                        files.add(f);
                        Matcher m = decl.matcher(text(f));
                        while (m.find()) {
                            Map<String, String> a = attributes(m.group(1));
                            if (a.containsKey("format") && a.containsKey("name")) {
                                formats.computeIfAbsent(a.get("name"), k -> new TreeSet<>())
                                        .addAll(List.of(a.get("format").split("\\|")));
                            }
                        }
                    }
                }
            }
        }
        for (File f : files) {
            String s = text(f);
            StringBuilder b = new StringBuilder();
            Matcher m = decl.matcher(s);
            while (m.find()) {
                Map<String, String> a = attributes(m.group(1));
                if (a.containsKey("format") && a.containsKey("name")) {
                    a.put("format", String.join("|", formats.get(a.get("name"))));
                }
                m.appendReplacement(b, Matcher.quoteReplacement("<attr" + join(a) + m.group(2) + ">"));
            }
            m.appendTail(b);
            if (!b.toString().equals(s)) {
                Files.writeString(f.toPath(), b.toString());
            }
        }
    }

    static String manifestPackage(File manifest) throws IOException {
        if (!manifest.isFile()) {
            return null;
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(manifest));
        return m.find() ? m.group(1) : null;
    }

    static List<File> folders(File res) {
        File[] list = res.listFiles(File::isDirectory);
        return list == null ? List.of() : List.of(list);
    }

    static List<File> xmlFiles(File folder) {
        File[] list = folder.listFiles((d, n) -> n.endsWith(".xml"));
        return list == null ? List.of() : List.of(list);
    }

    static String text(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    static void unzip(File zipFile, File dir) throws IOException {
        deleteTree(dir.toPath());
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                File out = new File(dir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), read(zip.getInputStream(e)));
            }
        }
    }

    static void unzipClasses(File jar, File classesDir) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) {
                    continue;
                }
                File out = new File(classesDir, e.getName());
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), read(zip.getInputStream(e)));
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    static int indexOf(byte[] data, byte[] needle) {
        outer:
        for (int i = 0; i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Collections.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }
}

/*
 * Runs the Android build as a chain of external tools driven from plain Java, and the steps share
 * state only through directories under target. In main mode unpackAars fills aar-classes and
 * aar-res and returns the library package names. runAapt then turns the app's and those libraries'
 * resources into R sources and the resource apk, and compileMain compiles Kotlin and then Java
 * against them, so the three must run in that order. Test mode reads target/classes, aar-classes
 * and the resource apk left by an earlier main run. Each tool runs in its own process through run,
 * and a nonzero exit stops the build.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The Android part of the Maven build (pom.xml runs it from the project's root).
 * "main": unpacks the AARs that Maven resolved (Jetifier first for the libraries still on
 * android.support), makes R and the resource apk with Debian's aapt, then compiles Kotlin and
 * Java into target/classes. "test": compiles the tests and the stand-in server and writes the
 * configuration through which Robolectric finds the app's manifest and resources.
 */
public class AndroidBuild {
    /**
     * The app's own package: removed from the extra packages handed to aapt, and passed to the
     * Kotlin plug-in and to the Robolectric configuration.
     */
    static final String PACKAGE = "net.obtavel.edustaff";
    /**
     * Made absolute against the working directory when the class loads; every output path below
     * hangs off it.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    /**
     * Holds the Kotlin compiler jars under kotlinc and the synthetic-views plug-in jar under
     * plugin.
     */
    static final Path TOOLS = TARGET.resolve("build-tools");
    /**
     * One flat class tree for the jars of all AARs; a class file of the same name from a later AAR
     * replaces an earlier one.
     */
    static final Path AAR_CLASSES = TARGET.resolve("aar-classes");
    /**
     * Holds one directory per AAR, named after the file without .aar, each with its own res tree.
     */
    static final Path AAR_RES = TARGET.resolve("aar-res");
    /**
     * aapt writes the R sources here, and compileMain also compiles them as a source root.
     */
    static final Path R_SOURCES = TARGET.resolve("generated/r");
    /**
     * Written by aapt, then named in the test configuration so Robolectric loads resources from
     * it.
     */
    static final Path RESOURCE_APK = TARGET.resolve("resources.ap_");
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matched as prefixes of the AAR file name: a file named picasso-x.aar gives picasso-x, which
     * starts with picasso, so it is jetified before unpacking.
     */
    static final List<String> ON_SUPPORT_LIBRARY = List.of("picasso", "calligraphy", "expandablerecyclerview");

    /**
     * Needs at least one argument, since with none args[0] throws; "main" runs the three main
     * steps, and any other value compiles the tests.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("main")) {
            List<String> packages = unpackAars();
            runAapt(packages);
            compileMain();
        } else {
            compileTests();
        }
    }

    /**
     * Returns the package attribute of each AAR manifest, in the order first met while going
     * through the sorted file names, each package once and without the app's own.
     */
    static List<String> unpackAars() throws Exception {
        Set<String> packages = new LinkedHashSet<>();
        // Both trees are cleared first, so nothing unpacked from an AAR that is no longer present
        // is left behind.
        deleteTree(AAR_CLASSES);
        deleteTree(AAR_RES);
        List<Path> aars;
        // target/aars has to exist; Files.list throws if it does not.
        try (Stream<Path> files = Files.list(TARGET.resolve("aars"))) {
            // Sorting fixes the order, which decides which AAR wins when two jars hold the same
            // class file.
            aars = files.sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // The name is taken from the original file, so the res directory keeps it even when
            // aar is then swapped for the jetified copy.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (ON_SUPPORT_LIBRARY.stream().anyMatch(name::startsWith)) aar = jetify(aar);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // && binds tighter than ||, so this takes classes.jar and every jar under
                    // libs/.
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        unpackJar(zip.getInputStream(entry), AAR_CLASSES);
                    } else if (path.startsWith("res/")) {
                        // Files.copy without REPLACE_EXISTING throws if the file already exists,
                        // which the earlier deleteTree prevents across runs.
                        Path out = AAR_RES.resolve(name).resolve(path);
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(entry), out);
                        if (path.endsWith(".xml")) fixLibraryXml(out);
                    } else if (path.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        // Only the first package="..." in the manifest text counts; a manifest
                        // without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
        }
        packages.remove(PACKAGE);
        return new ArrayList<>(packages);
    }

    /**
     * Writes the rewritten AAR to target/jetified under the same file name and returns that path,
     * which the caller unpacks instead of the original.
     */
    static Path jetify(Path aar) {
        Path out = TARGET.resolve("jetified").resolve(aar.getFileName());
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /**
     * A jar nested in the AAR is only available as a stream, so it is copied to a temporary file
     * that can be opened as a ZipFile.
     */
    static void unpackJar(InputStream jar, Path dir) throws IOException {
        Path tmp = Files.createTempFile("aar", ".jar");
        Files.copy(jar, tmp, StandardCopyOption.REPLACE_EXISTING);
        try (ZipFile zip = new ZipFile(tmp.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // META-INF entries are skipped, so no jar's manifest or signature files end up in
                // the class tree.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later jar overwrite a class already unpacked from an
                // earlier one.
                Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.delete(tmp);
    }

    /** aapt v1 rejects the short id form and core's API 31 attribute android:lStar. */
    static void fixLibraryXml(Path xml) throws IOException {
        String text = Files.readString(xml);
        // For example <id name="title"/> becomes <item type="id" name="title"/>, and the lStar
        // attribute declaration is removed outright.
        String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        // The file is written back only when something changed.
        if (!fixed.equals(text)) Files.writeString(xml, fixed);
    }

    /**
     * Generates R.java for the app and, through --extra-packages, for each library package joined
     * with colons, and packs the resources and assets into the resource apk.
     */
    static void runAapt(List<String> packages) throws Exception {
        deleteTree(R_SOURCES);
        Files.createDirectories(R_SOURCES);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK_RES,
                "--min-sdk-version", "21", "--target-sdk-version", "30", "-J", R_SOURCES.toString(),
                "-F", RESOURCE_APK.toString(), "-A", "src/main/assets",
                "--extra-packages", String.join(":", packages), "-S", "src/main/res"));
        // Adds each AAR's res directory as a further -S after the app's own, in sorted AAR order.
        try (Stream<Path> dirs = Files.list(AAR_RES)) {
            for (Path dir : dirs.sorted().collect(Collectors.toList())) {
                cmd.add("-S");
                cmd.add(dir.resolve("res").toString());
            }
        }
        run(cmd);
        // core's code reads the styleable index of the attribute dropped above
        try (Stream<Path> files = Files.walk(R_SOURCES)) {
            for (Path r : files.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                Matcher m = Pattern.compile("public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(text);
                if (m.find()) Files.writeString(r, text.replace(m.group(),
                        m.group() + "\n        public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";"));
            }
        }
    }

    /**
     * kotlinc is given the Java sources too, so Kotlin can refer to Java declarations; javac then
     * runs with the classes kotlinc wrote on its classpath, so Java can refer to Kotlin classes.
     */
    static void compileMain() throws Exception {
        Path classes = TARGET.resolve("classes");
        deleteTree(classes);
        Files.createDirectories(classes);
        // compile.classpath is a classpath file written into target before this runs; the unpacked
        // AAR classes are appended to it.
        String classpath = readClasspath("compile.classpath") + File.pathSeparator + AAR_CLASSES;
        List<String> sources = List.of("src/main/java", "stubs/app", R_SOURCES.toString());

        // The standard library and reflection come from the classpath rather than the compiler
        // because of -no-stdlib and -no-reflect; the plug-in options name the app package and the
        // main variant with the absolute path of the app's res directory.
        List<String> kotlinc = new ArrayList<>(List.of("-d", classes.toString(), "-classpath", classpath,
                "-no-stdlib", "-no-reflect", "-jvm-target", "1.8", "-Xskip-metadata-version-check",
                "-Xnullability-annotations=@android.annotation:warn", "-nowarn",
                "-Xplugin=" + remapSyntheticViewsPlugin(),
                "-P", "plugin:org.jetbrains.kotlin.android:package=" + PACKAGE,
                "-P", "plugin:org.jetbrains.kotlin.android:variant=main;" + Paths.get("src/main/res").toAbsolutePath()));
        kotlinc.addAll(sources);
        // Arguments go through a quoted argument file, so long classpaths and paths with spaces
        // reach the compiler intact.
        Path kotlincArgs = TARGET.resolve("kotlinc.args");
        Files.write(kotlincArgs, quote(kotlinc));
        run(List.of(javaBin(), "-Xss8m", "-cp", TOOLS.resolve("kotlinc") + File.separator + "*",
                "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "@" + kotlincArgs));

        javac(classpath + File.pathSeparator + classes, classes, sources);
    }

    /**
     * Unlike compileMain it leaves test-classes in place, and it needs target/classes and
     * aar-classes from an earlier main run.
     */
    static void compileTests() throws Exception {
        Path classes = TARGET.resolve("test-classes");
        Files.createDirectories(classes);
        String classpath = String.join(File.pathSeparator, readClasspath("test.classpath"),
                TARGET.resolve("classes").toString(), AAR_CLASSES.toString(), classes.toString());
        // A root that is not a directory is skipped by javac, so an absent stub folder does
        // nothing.
        javac(classpath, classes, List.of("src/test/java", "stubs/server", "stubs/launcher"));
        // Robolectric looks up this classpath resource to find the manifest, the resource apk and
        // the package of R.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + RESOURCE_APK + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    /**
     * Compiles every .java file under the given roots with the running JDK's javac, with
     * annotation processing off; the argument file sits beside the output directory, for example
     * target/classes.javac.args.
     */
    static void javac(String classpath, Path out, List<String> roots) throws Exception {
        List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-classpath", classpath,
                "-encoding", "UTF-8", "-proc:none", "-nowarn"));
        for (String root : roots) {
            if (!Files.isDirectory(Paths.get(root))) continue;
            try (Stream<Path> files = Files.walk(Paths.get(root))) {
                files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
            }
        }
        Path argFile = out.resolveSibling(out.getFileName() + ".javac.args");
        Files.write(argFile, quote(args));
        run(List.of(Paths.get(System.getProperty("java.home"), "bin", "javac").toString(), "@" + argFile));
    }

    /** The published plug-in is built for the embeddable compiler; kotlinc wants com.intellij as it is. */
    static Path remapSyntheticViewsPlugin() throws IOException {
        // Takes a .jar from build-tools/plugin; if there are several, which one is taken depends
        // on the listing order.
        Path jar;
        try (Stream<Path> files = Files.list(TOOLS.resolve("plugin"))) {
            jar = files.filter(p -> p.toString().endsWith(".jar")).findFirst().orElseThrow();
        }
        Path out = TARGET.resolve("kotlin-android-extensions-remapped.jar");
        // For example org/jetbrains/kotlin/com/intellij/psi/PsiElement maps to
        // com/intellij/psi/PsiElement, and any other name stays as it is.
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                String shaded = "org/jetbrains/kotlin/";
                return name.startsWith(shaded + "com/intellij/") ? name.substring(shaded.length()) : name;
            }
        };
        try (ZipFile zip = new ZipFile(jar.toFile());
             ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Directory entries are dropped, files keep their names, and entries other than
                // classes are copied byte for byte.
                if (entry.isDirectory()) continue;
                byte[] bytes = zip.getInputStream(entry).readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 recompute no frames or stack sizes; only names change, so the
                    // existing ones still fit.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                zipOut.putNextEntry(new ZipEntry(entry.getName()));
                zipOut.write(bytes);
                zipOut.closeEntry();
            }
        }
        return out;
    }

    static String readClasspath(String name) throws IOException {
        // trim drops the trailing newline the file may end with.
        return Files.readString(TARGET.resolve(name)).trim();
    }

    /**
     * Wraps each argument in double quotes with backslashes and quotes escaped, as argument files
     * need: C:\a"b becomes "C:\\a\"b".
     */
    static List<String> quote(List<String> args) {
        return args.stream().map(a -> "\"" + a.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
                .collect(Collectors.toList());
    }

    static String javaBin() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static void run(List<String> cmd) throws Exception {
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // The message names the first two words only, for example "failed: aapt package"; for a
        // compiler launch the second word is -Xss8m.
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
    }

    /**
     * Deletes a tree bottom-up: reverse path order puts each child before its parent, so every
     * directory is empty when it is deleted, and an absent directory is left alone.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Collections.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

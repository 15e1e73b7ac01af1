import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build helper, run by exec-maven-plugin as a single-file Java program.
 * Runs Debian's aapt once over the app's res/ and the res/ of every AAR that AarClasspath kept:
 * it writes R.java for the app package, for `unnamed` and for each AAR package (same ids), and
 * the resource package that Robolectric loads. Resource folders for API levels above the
 * framework-res.apk that aapt links against (values-v30 and up, layouts aside) are left out, as are AARs
 * whose resources that framework can't link; the default folders serve instead. The app's assets
 * and every AAR's assets are merged into merged-assets/ beside the package, as an APK build does.
 * args: appRes manifest aarResDir frameworkApk rJavaOut apkOut
 */
public class AaptRun {
    static final Pattern PKG = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern API = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path appRes = Path.of(args[0]), manifest = Path.of(args[1]), aarRes = Path.of(args[2]);
        Path rOut = Path.of(args[4]), apk = Path.of(args[5]);
        Path staged = apk.resolveSibling("aar-res-linked"), mergedAssets = apk.resolveSibling("merged-assets");
        deleteTree(staged);
        deleteTree(mergedAssets);
        Files.createDirectories(mergedAssets);
        Set<String> packages = new TreeSet<>(List.of("unnamed"));
        List<String> resArgs = new ArrayList<>();
        String appPkg = pkgOf(manifest);
        List<Path> tags;
        try (Stream<Path> s = Files.list(aarRes)) { tags = s.sorted().collect(Collectors.toList()); }
        for (Path tag : tags) {
            Path m = tag.resolve("AndroidManifest.xml"), rtxt = tag.resolve("R.txt"), res = tag.resolve("res");
            if (!Files.exists(m)) continue;
            if (Files.isDirectory(tag.resolve("assets"))) copyTree(tag.resolve("assets"), mergedAssets);
            String pkg = pkgOf(m);
            boolean hasR = Files.exists(rtxt) && Files.size(rtxt) > 0;
            if (hasR && !pkg.equals(appPkg)) packages.add(pkg);
            if (!Files.isDirectory(res)) continue;
            Path dst = staged.resolve(tag.getFileName());
            try (Stream<Path> s = Files.list(res)) {
                for (Path dir : s.collect(Collectors.toList())) {
                    Matcher v = API.matcher(dir.getFileName().toString());
                    // Layouts use no newer framework names: they stay, as their R fields are read.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29 && !dir.getFileName().toString().startsWith("layout")) continue;
                    copyTree(dir, dst.resolve(dir.getFileName()));
                }
            }
            if (Files.isDirectory(dst)) { resArgs.add("-S"); resArgs.add(dst.toString()); }
        }
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--min-sdk-version", "24", "--target-sdk-version", "34",
                "-M", manifest.toString(), "-I", args[3], "-J", rOut.toString(), "-F", apk.toString(),
                "-S", appRes.toString()));
        cmd.addAll(resArgs);
        Path assets = manifest.resolveSibling("assets");
        if (Files.isDirectory(assets)) copyTree(assets, mergedAssets);
        cmd.add("-A"); cmd.add(mergedAssets.toString());
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
        System.out.println("[AaptRun] R for " + appPkg + " and " + packages.size() + " more packages; " + apk);
    }

    static String pkgOf(Path manifest) throws IOException {
        Matcher m = PKG.matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (p.toString().endsWith(".xml") && from.getFileName().toString().startsWith("values"))
                    // aapt2 writes ids as <id name=".."/>, which aapt (v1) reads as <item type="id" ../>
                    Files.writeString(t, Files.readString(p).replaceAll("<id ", "<item type=\"id\" ")
                            // attributes newer than the linked framework (API 29)
                            .replaceAll("<attr name=\"android:(lStar)\"\\s*/>", ""));
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build helper, run by exec-maven-plugin as a single-file Java program.
 * Copies the sources of src/main/java and stubs/ into one folder for the compilers, leaving out each file
 * that sources-left-out.txt names (one line a file: its path from the checkout's top, a tab or
 * spaces, and why; lines starting with # and blank lines are passed over).
 * args: checkoutTop listFile outDir
 */
public class SourceSet {
    public static void main(String[] args) throws IOException {
        Path top = Path.of(args[0]).toRealPath();
        Set<String> left = new HashSet<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            left.add(t.split("\\s+", 2)[0]);
        }
        Path out = Path.of(args[2]);
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
            }
        }
        int copied = 0, skipped = 0;
        for (Path src : List.of(top.resolve("src/main/java"), top.resolve("stubs"))) {
        if (!Files.isDirectory(src)) continue;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = top.relativize(p).toString().replace(File.separatorChar, '/');
                if (left.remove(rel)) { skipped++; continue; }
                Path t = out.resolve(src.relativize(p));
                Files.createDirectories(t.getParent());
                Files.copy(p, t, StandardCopyOption.COPY_ATTRIBUTES);
                copied++;
            }
        }
        }
        for (String stale : left) System.out.println("[SourceSet] listed but not found: " + stale);
        System.out.println("[SourceSet] " + copied + " sources in the build, " + skipped + " left out");
    }
}

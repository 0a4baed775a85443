/*
 * Tests an updater that replaces files in an application folder from a zip archive and then starts
 * the application's launcher. Three tests run Updater's main in a separate JVM and check its exit
 * code, its combined output, the resulting files and a marker file that the launcher writes. Two
 * tests call install and destination directly. setUp gives each test a temporary app folder with
 * an old lib/a.txt and an executable start.sh that writes "alt" into the marker. writeZip builds
 * the archive at the path setUp chose, and snapshot records the tree so before and after states
 * can be compared.
 */
package de.cydalin.stammbaum.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {

    /**
     * The updater accepts this token in these tests; wrongTokenChangesNothing passes a different
     * string to trigger the rejection.
     */
    private static final String TOKEN = "<UPDATE_TOKEN>";

    @TempDir
    Path dir;
    Path target;
    Path zip;

    @BeforeEach
    void setUp() throws IOException {
        target = dir.resolve("app");
        Files.createDirectories(target.resolve("lib"));
        Files.writeString(target.resolve("lib/a.txt"), "alt");
        Files.writeString(target.resolve("start.sh"), "#!/bin/sh\necho alt > gestartet\n");
        // The old launcher must be runnable, because an aborted update is expected to start the
        // old version.
        target.resolve("start.sh").toFile().setExecutable(true);
        zip = dir.resolve("update.zip");
    }

    // --- whole updates, through main in a child JVM ---

    @Test
    void updateIsApplied() throws Exception {
        // The new launcher prints after the updater has exited: that output must not end it.
        writeZip("pkg/lib/a.txt", "neu", "pkg/lib/sub/b.txt", "b", "pkg/start.sh",
                "#!/bin/sh\nsleep 1\necho Neustart\necho neu > gestartet\n");
        // The pid of this three-second process is passed as --pid, and the assertion below checks
        // that the update waited for it to exit.
        Process app = new ProcessBuilder("sleep", "3").start();

        Run run = run(TOKEN, app.pid());

        assertEquals(0, run.exitCode(), run.output());
        assertFalse(app.isAlive(), "the update must wait for the application to end");
        assertEquals("neu", Files.readString(target.resolve("lib/a.txt")));
        assertEquals("b", Files.readString(target.resolve("lib/sub/b.txt")));
        assertTrue(Files.isExecutable(target.resolve("start.sh")));
        try (Stream<Path> files = Files.walk(target)) {
            // A successful install may leave no backup copies carrying this infix anywhere in the
            // tree.
            assertTrue(files.noneMatch(p -> p.getFileName().toString().contains(".bak_update_")));
        }
        // The value is "neu\n" because echo appends a newline; the new launcher sleeps first, so
        // awaitMarker has to poll.
        assertEquals("neu\n", awaitMarker());
    }

    @Test
    void wrongTokenChangesNothing() throws Exception {
        writeZip("pkg/lib/a.txt", "neu");
        Map<String, String> before = snapshot();

        // No application process is started here, so 0 is passed as the pid.
        Run run = run("falsch", 0);

        assertTrue(run.output().contains("Ungültiger Sicherheits-Token"), run.output());
        assertEquals(before, snapshot());
    }

    @Test
    void readOnlyFolderAbortsAndStartsOldVersion() throws Exception {
        writeZip("pkg/lib/a.txt", "neu", "pkg/start.sh", "#!/bin/sh\necho neu > gestartet\n");
        Map<String, String> before = snapshot();
        File lib = target.resolve("lib").toFile();
        // Without write permission on lib, lib/a.txt cannot be replaced; the finally block
        // restores it so the temporary folder can be deleted again.
        lib.setWritable(false);
        try {
            Run run = run(TOKEN, 0);

            assertTrue(run.output().contains("Nicht ersetzbar: lib/a.txt"), run.output());
            assertEquals("alt\n", awaitMarker());
            Map<String, String> after = snapshot();
            // The marker written by the old launcher is the only change allowed.
            after.remove("gestartet");
            assertEquals(before, after);
        } finally {
            lib.setWritable(true);
        }
    }

    // --- rules, called directly ---

    @Test
    void failureMidwayRollsEverythingBack() throws Exception {
        // The third entry needs lib/a.txt as a folder, while the archive also writes it as a file,
        // so install must fail after earlier entries were already applied.
        writeZip("pkg/lib/a.txt", "neu", "pkg/lib/neu.txt", "neu", "pkg/lib/a.txt/x", "kann nicht geschrieben werden");

        assertThrows(IOException.class, () -> Updater.install(zip.toFile(), target.toFile()));

        assertEquals("alt", Files.readString(target.resolve("lib/a.txt")));
        assertFalse(Files.exists(target.resolve("lib/neu.txt")));
        try (Stream<Path> files = Files.list(target.resolve("lib"))) {
            // Only the original a.txt may remain in lib.
            assertEquals(1, files.count(), "no backup may be left");
        }
    }

    @Test
    void destinationStripsTopFolderAndRejectsEscapes() throws Exception {
        File t = target.toFile();
        assertThrows(IOException.class, () -> Updater.destination(t, "pkg/../../x"));
        // The first segment ("pkg") is dropped and the rest is resolved against the absolute
        // target; an entry with no path below that segment yields null.
        assertEquals(target.toAbsolutePath().resolve("lib/a.jar"), Updater.destination(t, "pkg/lib/a.jar"));
        assertNull(Updater.destination(t, "readme.txt"));
        assertNull(Updater.destination(t, "pkg/"));
    }

    // --- helpers ---

    record Run(int exitCode, String output) {
    }

    private Run run(String token, long pid) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The classpath is the location of the compiled Updater, so the child JVM runs the same
        // code as this test.
        String classes = Path.of(Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        Process p = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dfile.encoding=UTF-8", "-cp", classes,
                Updater.class.getName(), "--token", token, "--pid", String.valueOf(pid), "--zip", zip.toString(),
                "--target", target.toString(), "--launcher", "start.sh")
                .redirectErrorStream(true).start();
        // Draining the merged output before waiting keeps the child from blocking on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), UTF_8);
        // exitValue would throw if the process were still running, so the timeout has to be
        // checked first.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new Run(p.exitValue(), output);
    }

    /** Contents of the marker file that the started launcher writes into its working folder. */
    private String awaitMarker() throws Exception {
        Path marker = target.resolve("gestartet");
        // Polls up to 50 times at 100 ms, about five seconds, until the marker exists and is
        // non-empty, because the launcher runs on its own; readString then throws if it never
        // appeared.
        for (int i = 0; i < 50 && (!Files.exists(marker) || Files.size(marker) == 0); i++) {
            Thread.sleep(100);
        }
        return Files.readString(marker);
    }

    private void writeZip(String... namesAndContents) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Arguments alternate between entry name and content; an odd count fails at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
    }

    private Map<String, String> snapshot() throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(target)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Keys are paths relative to target, with "" for target itself; folders map to "/"
                // so that empty folders also count in comparisons.
                files.put(target.relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p));
            }
        }
        return files;
    }
}

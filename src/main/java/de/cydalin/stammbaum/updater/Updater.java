/*
 * Replaces an installed application with the contents of a zip package and restarts it, showing
 * progress in a small Swing window. main parses paired command-line options, checks a token, waits
 * for the running application's process to end, and then runs blockedFiles as a dry run over every
 * zip entry before install touches any file. install moves each existing file to a timestamped
 * backup and writes the new one. On any error it hands its lists of backups and new files to
 * rollback. Worker-thread code reports only through log, progress and failed, which post to the
 * Swing event thread where the shared window fields live.
 */
package de.cydalin.stammbaum.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class Updater {

    /**
     * Created only by createAndShowGUI and read only inside tasks posted with invokeLater, so they
     * are touched on the event thread; the null checks cover tasks that run before the window
     * exists.
     */
    private static JFrame frame;
    private static JProgressBar progressBar;
    private static JTextArea logArea;
    /**
     * The --token argument must equal this value exactly; a missing or different token aborts
     * before any process wait or file change.
     */
    private static final String APP_TOKEN = "<UPDATE_TOKEN>";

    public static void main(String[] args) {
        Map<String, String> params = parseArgs(args);
        SwingUtilities.invokeLater(Updater::createAndShowGUI);

        // The update runs on its own thread, so the event thread stays free to repaint the log and
        // the progress bar.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                log("Update-Vorgang gestartet...");

                String token = params.get("--token");
                if (token == null || !token.equals(APP_TOKEN)) {
                    throw new SecurityException("Ungültiger Sicherheits-Token!");
                }

                // A missing --pid gives 0, which skips the wait; a non-numeric value throws and
                // ends in the general catch below.
                long pid = Long.parseLong(params.getOrDefault("--pid", "0"));
                File zipFile = new File(params.getOrDefault("--zip", ""));
                File targetDir = new File(params.getOrDefault("--target", ""));
                String launcherName = params.getOrDefault("--launcher", "");
                if (pid > 0) {
                    log("Warte auf Beendigung der App (PID: " + pid + ")...");
                    waitForProcess(pid);
                }

                log("Prüfe Schreibrechte im Programmordner...");
                // This is a dry run: if any file is blocked, the update stops here with the old
                // installation untouched, so install is never left to fail partway and depend on
                // rollback.
                List<String> blocked = blockedFiles(zipFile, targetDir);
                if (!blocked.isEmpty()) {
                    log("ABBRUCH: Der Programmordner ist schreibgeschützt, es wurde nichts verändert.");
                    // At most five names are listed; with 7 blocked files it prints the first five
                    // followed by " und 2 weitere".
                    log("Nicht ersetzbar: " + String.join(", ", blocked.subList(0, Math.min(5, blocked.size())))
                            + (blocked.size() > 5 ? " und " + (blocked.size() - 5) + " weitere" : ""));
                    log("Bitte die neue Version vom Administrator einspielen lassen.");
                    failed();
                    restart(targetDir, launcherName, "Starte bisherige Version...");
                    return;
                }

                log("Entpacke Dateien...");
                try {
                    install(zipFile, targetDir);
                } catch (IOException e) {
                    log("FEHLER: " + e.getMessage());
                    log("Alle Änderungen wurden zurückgenommen.");
                    failed();
                    restart(targetDir, launcherName, "Starte bisherige Version...");
                    return;
                }

                // Files written by Files.copy get no permissions from the zip, so on systems other
                // than Windows the launcher is made executable before it is started.
                if (!System.getProperty("os.name").toLowerCase().contains("win")) {
                    makeExecutable(new File(targetDir, launcherName));
                }

                progress(100);
                log("Update erfolgreich abgeschlossen!");
                Thread.sleep(1000);

                restart(targetDir, launcherName, "Starte Anwendung neu...");
                // The exit is explicit because the visible frame would otherwise keep the JVM
                // running; the failure paths return instead and leave the window open with its
                // log.
                System.exit(0);
            } catch (Exception e) {
                log("FEHLER: " + e.getMessage());
                failed();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The bar turns red and full, so an aborted update looks different from a finished one.
     */
    private static void failed() {
        SwingUtilities.invokeLater(() -> {
            if (progressBar != null) {
                progressBar.setForeground(Color.RED);
                progressBar.setValue(100);
            }
        });
    }

    private static void progress(int percent) {
        SwingUtilities.invokeLater(() -> {
            if (progressBar != null) {
                progressBar.setValue(percent);
            }
        });
    }

    private static void restart(File targetDir, String launcherName, String message) {
        // If the launcher is missing, only a log line is written and nothing is started.
        File launcher = new File(targetDir, launcherName);
        if (!launcher.exists()) {
            log("Programmdatei nicht gefunden: " + launcher);
            return;
        }

        try {
            log(message);
            // The launcher outlives the updater, so its output must not go to a pipe that nobody
            // reads any more: a write there would end it.
            new ProcessBuilder(launcher.getAbsolutePath())
                    .directory(targetDir)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            log("Start nicht möglich: " + e.getMessage());
        }
    }

    /**
     * Zielpfad eines Eintrags ohne den obersten Paketordner. Null = überspringen
     * (Einträge ohne Ordner oder der Ordner selbst). Pfade, die aus dem
     * Zielordner herausführen, werden abgelehnt.
     */
    static Path destination(File targetDir, String entryName) throws IOException {
        // Example: "app/lib/x.jar" has its first slash at 3 and maps to root/lib/x.jar;
        // "readme.txt" (no slash) and "app/" (slash at the end) give null.
        int firstSlash = entryName.indexOf('/');
        if (firstSlash == -1 || firstSlash == entryName.length() - 1) {
            return null;
        }

        Path root = targetDir.toPath().toAbsolutePath().normalize();
        // Normalizing after resolving collapses ".." segments, so "app/../../evil" becomes a path
        // outside root and fails the startsWith check.
        Path dest = root.resolve(entryName.substring(firstSlash + 1)).normalize();
        if (!dest.startsWith(root)) {
            throw new IOException("Ungültiger Pfad im Update-Paket: " + entryName);
        }
        return dest;
    }

    /**
     * Dateien, die nicht ersetzt werden können - geprüft, bevor irgendetwas
     * angefasst wird.
     */
    static List<String> blockedFiles(File zipFile, File targetDir) throws IOException {
        List<String> blocked = new ArrayList<>();
        Path root = targetDir.toPath().toAbsolutePath().normalize();

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // An invalid path throws here, before install can run, and reaches the general
                // catch in main.
                Path dest = destination(targetDir, entry.getName());
                if (dest == null || entry.isDirectory()) {
                    continue;
                }

                // Replacing an existing file renames it to a backup in the same folder, which
                // needs write access to both the file and its folder; a new file only needs its
                // nearest existing folder to be writable.
                boolean replaceable = Files.exists(dest)
                        ? Files.isWritable(dest) && Files.isWritable(dest.getParent())
                        : canCreateIn(dest.getParent(), root);

                if (!replaceable) {
                    // The path is stored relative to the target with forward slashes, for the log
                    // line in main.
                    blocked.add(root.relativize(dest).toString().replace('\\', '/'));
                }
            }
        }
        return blocked;
    }

    /**
     * Walks up from dir to the nearest folder that exists, because install's createDirectories
     * creates everything below it. The walk stops once it leaves root, and a path that does not
     * exist there makes isWritable return false.
     */
    private static boolean canCreateIn(Path dir, Path root) {
        Path existing = dir;
        while (existing != null && !Files.exists(existing) && existing.startsWith(root)) {
            existing = existing.getParent();
        }
        return existing != null && Files.isWritable(existing);
    }

    /**
     * Installiert das Paket: alte Dateien werden vor dem Überschreiben umbenannt,
     * erst am Ende wieder gelöscht - scheitert irgendetwas, wird alles
     * zurückgenommen.
     */
    static void install(File zipFile, File targetDir) throws IOException {
        // The timestamp keeps the backup names of this run apart from those of earlier runs.
        String suffix = ".bak_update_" + System.currentTimeMillis();
        // Insertion order is kept so that rollback can restore backups in the reverse of the order
        // they were made.
        Map<Path, Path> backups = new LinkedHashMap<>(); // Ziel -> Sicherungskopie
        List<Path> created = new ArrayList<>();           // neu angelegte Dateien

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int index = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // index counts every entry, skipped ones too, to match zip.size(); with 4 entries
                // the bar reaches 25, 50, 75 and 100 as each non-skipped one finishes.
                index++;
                Path dest = destination(targetDir, entry.getName());
                if (dest == null) {
                    continue;
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                    continue;
                }

                Files.createDirectories(dest.getParent());

                // Each file is recorded as backed up or created before its copy starts, so a copy
                // that fails halfway is still undone by rollback.
                if (Files.exists(dest)) {
                    Path backup = dest.resolveSibling(dest.getFileName() + suffix);
                    moveWithRetry(dest, backup);
                    backups.put(dest, backup);
                } else {
                    created.add(dest);
                }

                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                log("OK: " + dest.getFileName());
                // Integer division: entry 3 of 8 gives 100 * 3 / 8 = 37.
                progress(100 * index / zip.size());
            }
        } catch (IOException | RuntimeException e) {
            rollback(backups, created);
            // Runtime errors are wrapped so that callers see only IOException, which main treats
            // as a failed install and restarts the old version.
            throw e instanceof IOException io ? io : new IOException(e);
        }

        // Backups are removed only after every entry has been written; from here on nothing can be
        // rolled back.
        for (Path backup : backups.values()) {
            try {
                Files.deleteIfExists(backup);
            } catch (IOException ignored) {
                // sonst beim Beenden löschen
                backup.toFile().deleteOnExit();
            }
        }
    }

    private static void rollback(Map<Path, Path> backups, List<Path> created) {
        // New files are deleted first; then each backup is moved back over whatever was written at
        // its path, last backup first.
        for (Path p : created) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ignored) {
            }
        }

        List<Map.Entry<Path, Path>> list = new ArrayList<>(backups.entrySet());
        Collections.reverse(list);
        for (Map.Entry<Path, Path> e : list) {
            try {
                Files.move(e.getValue(), e.getKey(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                // A backup that cannot be moved back stays in place under its suffixed name.
                log("KRITISCH: Sicherung nicht zurückgeholt: " + e.getValue());
            }
        }
    }

    /**
     * Tries up to 50 renames 200 ms apart, about 10 seconds in all. An interrupt stops the waiting
     * early, keeps the interrupt flag set and rethrows the last failure.
     */
    private static void moveWithRetry(Path from, Path to) throws IOException {
        IOException last = null;
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                Files.move(from, to);
                return;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last != null ? last : new IOException("Umbenennen nicht möglich: " + from);
    }

    /**
     * Returns at once if no process has this pid; otherwise it polls every 200 ms until the
     * process has ended, and an interrupt during the sleep does not end the wait.
     */
    private static void waitForProcess(long pid) {
        ProcessHandle.of(pid).ifPresent(handle -> {
            while (handle.isAlive()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    /**
     * Sets rwxr-xr-x. Any failure, such as a file system without POSIX attributes, is ignored and
     * leaves the launcher as Files.copy wrote it.
     */
    private static void makeExecutable(File file) {
        try {
            Set<PosixFilePermission> perms = new HashSet<>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.OWNER_EXECUTE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.GROUP_EXECUTE);
            perms.add(PosixFilePermission.OTHERS_READ);
            perms.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (Exception ignored) {
        }
    }

    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> map = new HashMap<>();
        // Reads arguments two at a time, so flags must alternate with values. A trailing flag
        // without a value is dropped and a repeated flag keeps its last value; for example, --pid
        // 42 --zip gives only {--pid=42}.
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 < args.length) {
                map.put(args[i], args[i + 1]);
            }
        }
        return map;
    }

    private static void log(String m) {
        // Both the text area and stdout are written from the event thread, so lines appear in the
        // order in which log was called.
        SwingUtilities.invokeLater(() -> {
            if (logArea != null) logArea.append(m + "\n");
            System.out.println(m);
        });
    }

    private static void createAndShowGUI() {
        frame = new JFrame("App-Updater");
        // Closing the window ends the JVM, even while an update is still running.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(500, 300);
        frame.setLocationRelativeTo(null);
        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setBackground(Color.BLACK);
        logArea.setForeground(Color.GREEN);
        ((DefaultCaret) logArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        progressBar = new JProgressBar(0, 100);
        frame.add(new JScrollPane(logArea), BorderLayout.CENTER);
        frame.add(progressBar, BorderLayout.SOUTH);
        frame.setVisible(true);
    }
}

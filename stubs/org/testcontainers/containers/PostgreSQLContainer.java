/*
 * Stand-in for Testcontainers' PostgreSQLContainer. No Docker engine runs on this project's
 * machines, so in place of a container this class runs the PostgreSQL server binaries of Debian's
 * postgresql package: a fresh cluster in a temporary directory, whose superuser is test with
 * password test, trusted on loopback for connections and replication, served on a free loopback
 * port with a database named test. Only the members that the program calls are here.
 */
package org.testcontainers.containers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

public class PostgreSQLContainer<SELF extends PostgreSQLContainer<SELF>> implements AutoCloseable {

    private static final String USER = "test";
    private static final String DATABASE = "test";
    /** PostgreSQL refuses to run as root: then its tools run as the postgres system user. */
    private static final boolean AS_ROOT = "root".equals(System.getProperty("user.name"));
    private static final String BIN_DIR = newestBinDir();

    private List<String> command = List.of("postgres");
    private Path dir;
    private int port;

    /**
     * The image name is not used: the installed server runs, whatever its version.
     */
    public PostgreSQLContainer(String dockerImageName) {
    }

    /**
     * The first word names the server binary; the other words are passed on to it.
     */
    public void setCommand(String... commandParts) {
        command = List.of(commandParts);
    }

    public void start() {
        try {
            dir = Files.createTempDirectory("postgres");
            Path pwfile = Files.writeString(dir.resolve("pwfile"), USER);
            if (AS_ROOT) {
                Files.setOwner(dir, dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
            }
            Path data = dir.resolve("data");
            run(bin("initdb"), "-D", data, "-U", USER, "--pwfile=" + pwfile, "-A", "trust", "-E", "UTF8", "--locale=C");

            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            List<String> options = new ArrayList<>(command.subList(1, command.size()));
            options.addAll(List.of("-p", Integer.toString(port), "-k", dir.toString(), "-c", "listen_addresses=localhost"));
            run(bin("pg_ctl"), "start", "-w", "-D", data, "-l", dir.resolve("server.log"), "-p", bin(command.get(0)), "-o", String.join(" ", options));
            run(bin("createdb"), "-h", "localhost", "-p", port, "-U", USER, DATABASE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        if (dir == null) {
            return;
        }
        try {
            run(bin("pg_ctl"), "stop", "-w", "-m", "fast", "-D", dir.resolve("data"));
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            dir = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        stop();
    }

    public String getHost() {
        return "localhost";
    }

    public Integer getFirstMappedPort() {
        return port;
    }

    public String getDatabaseName() {
        return DATABASE;
    }

    /**
     * A binary of the newest PostgreSQL installed under /usr/lib/postgresql, else the one on the
     * PATH.
     */
    private static String bin(String name) {
        return BIN_DIR + name;
    }

    private static String newestBinDir() {
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null || versions.length == 0) {
            return "";
        }
        Arrays.sort(versions, Comparator.comparingDouble((File version) -> Double.parseDouble(version.getName())));
        return new File(versions[versions.length - 1], "bin").getPath() + File.separator;
    }

    private void run(Object... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        if (AS_ROOT) {
            cmd.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        for (Object arg : args) {
            cmd.add(arg.toString());
        }
        File out = dir.resolve("commands.log").toFile();
        Process process = new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(out))
                .start();
        try {
            if (process.waitFor() != 0) {
                throw new IllegalStateException(cmd + " failed:\n" + Files.readString(out.toPath()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}

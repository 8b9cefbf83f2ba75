package com.calvodex.dmfs.testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

/**
 * A fresh copy of the shipped server home (home/, or the laid-out home the integration tests name in
 * sgs.home.source) in a temporary folder, set as server.home. Call it before any class that reads
 * PathConstants loads: each test class runs in its own JVM.
 */
public final class TestHome {

    private TestHome() {
    }

    public static Path create() {
        try {
            // Readable by all, as an installed home is: nginx's workers do not run as root
            Path home = Files.createTempDirectory("sgs-home", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x"))).toRealPath();
            Path source = Paths.get(System.getProperty("sgs.home.source", "home"));
            if (Files.isDirectory(source)) {
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path target = home.resolve(source.relativize(file).toString());
                        if (Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                        }
                    }
                }
            }
            System.setProperty("server.home", home.toString());
            return home;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

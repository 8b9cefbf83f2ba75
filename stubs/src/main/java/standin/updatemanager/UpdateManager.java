package standin.updatemanager;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.PatchValidator;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the update manager, the maker's host program (which no registry serves) that applies
 * a patch through the product's update plug-ins. It does the host's part only: it lays the patch out
 * where the plug-ins read it, asks the validator, runs the pre-install plug-ins, copies the patch's
 * files into the home and runs the post-install plug-ins, all in this JVM. A plug-in that fails has
 * its revert called, then those that ran before it, and the update stops with its error message.
 *
 * Start: java -Dserver.home=HOME standin.updatemanager.UpdateManager PATCH_FOLDER
 * The patch folder holds:
 *   patch.conf  patchversion, context, validator (a class), preinstall and postinstall (classes in
 *               order, comma separated), and any key the plug-ins read, handed to them as given
 *   files/      the new build's files, copied over the home; files/conf/product.conf names the build
 *   the rest    (PreInstall/ ...) goes to HOME/Patch/patchversion/context/
 */
public final class UpdateManager {

    private UpdateManager() {
    }

    public static void main(String[] args) throws Exception {
        Path home = Paths.get(System.getProperty("server.home")).toRealPath();
        Path patch = Paths.get(args[0]).toRealPath();
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(patch.resolve("patch.conf"))) {
            props.load(reader);
        }
        Properties hostProps = new Properties();
        hostProps.setProperty("home", home.toString());
        hostProps.setProperty("mode", "true");
        props.putAll(hostProps);

        Path patchHome = home.resolve("Patch");
        copy(patch.resolve("files/conf/product.conf"), patchHome.resolve("tmp/product.conf"));
        Path backupDir = patchHome.resolve(props.getProperty("patchversion")).resolve(props.getProperty("context"));
        try (Stream<Path> entries = Files.list(patch)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                if (!name.equals("files") && !name.equals("patch.conf")) {
                    copy(entry, backupDir.resolve(name));
                }
            }
        }

        ConsoleOut.println("Validating the patch");
        PatchValidator validator = (PatchValidator) Class.forName(props.getProperty("validator")).getDeclaredConstructor().newInstance();
        if (!validator.allowPatchUpgrade(new XmlData(hostProps))) {
            stop("The patch is refused by " + props.getProperty("validator"));
        }
        List<PrePostProcessInterface> done = new ArrayList<>();
        runPlugins(props.getProperty("preinstall"), props, done);
        ConsoleOut.println("Copying the patch files into " + home);
        copy(patch.resolve("files"), home);
        runPlugins(props.getProperty("postinstall"), props, done);
        ConsoleOut.println("Patch applied");
        System.exit(0);
    }

    private static void runPlugins(String classNames, Properties props, List<PrePostProcessInterface> done) throws Exception {
        for (String className : classNames.split(",")) {
            ConsoleOut.println("Running " + className.trim());
            PrePostProcessInterface plugin = (PrePostProcessInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            done.add(0, plugin);
            int result;
            try {
                result = plugin.install(props);
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = 9;
            }
            if (result != 1) {
                for (PrePostProcessInterface ran : done) {
                    try {
                        ran.revert(props);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                stop(plugin.getErrorMsg());
            }
        }
    }

    private static void copy(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static void stop(String message) {
        ConsoleOut.println("Update stopped: " + message);
        System.exit(1);
    }
}

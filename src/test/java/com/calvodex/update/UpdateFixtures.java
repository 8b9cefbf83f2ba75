package com.calvodex.update;

import com.me.sgs.utils.FileAccessUtil;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A home with a server registered against the central server stand-in, and patch folders as the
 * update manager stand-in takes them.
 */
final class UpdateFixtures {

    static final String SERVER = "127.0.0.1";
    static final String API_KEY = "update-test-key";

    private UpdateFixtures() {
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * The home at the given build, with SERVER registered at the central server's port; its
     * server.crt is valid from the given keytool start date for 30 days.
     */
    static void registerServer(Path home, int build, int centralServerPort, String validFrom) throws Exception {
        write(home.resolve("conf/product.conf"), "buildnumber=" + build + "\n");
        write(home.resolve("conf/serversettings.conf"), "configuredServers=" + SERVER + "\nfs.port.range=30100-30120\n"
                + "fs.tomcat.server.port=30101\nfs.tomcat.connector.port=30102\n");
        Path conf = home.resolve("conf/servers/" + SERVER);
        write(conf.resolve("ServerDetails.properties"), "serverName=" + SERVER + "\nhttpsPort=" + centralServerPort
                + "\nProductCode=DCEE\nserverBuildNumber=100200\n");
        write(conf.resolve("websettings.conf"), "hostname.check.disable=true\nfs.tomcat.connector.port=30102\nINCLUDE_STREAM_CONF=\nisWsEnabled=#\nINCLUDE_WS_CONF=#\n");
        FileAccessUtil.secureWriteJSONObject(conf.resolve("auth.json").toString(), new JSONObject().put("serverAPIKeyV2", API_KEY).put("serverAPIKey", API_KEY));
        certificate(home.resolve("nginx/conf/servers/" + SERVER + "/server.crt"), validFrom);
    }

    static void certificate(Path crt, String validFrom) throws Exception {
        Path keystore = Files.createTempDirectory("gateway-crt").resolve("keys.p12");
        keytool("-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "gateway",
                "-keyalg", "RSA", "-dname", "CN=" + SERVER, "-startdate", validFrom, "-validity", "30");
        Files.createDirectories(crt.getParent());
        keytool("-exportcert", "-rfc", "-keystore", keystore.toString(), "-storepass", "changeit", "-alias", "gateway", "-file", crt.toString());
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IOException(output);
        }
    }

    /**
     * A patch folder of the build (patch.conf naming the plug-ins, files/conf/product.conf, and the
     * pre-install zips: a new Tomcat, Tomcat resources and a JRE).
     */
    static Path patch(Path dir, int build, int centralServerBuild) throws IOException {
        write(dir.resolve("patch.conf"), "patchversion=" + build + "\ncontext=sgs\nvalidator=com.calvodex.update.SGSPPMValidator\n"
                + "preinstall=com.calvodex.update.FSPreImpl,com.calvodex.update.JREUpdator,com.calvodex.update.TomcatUpdator\n"
                + "postinstall=com.calvodex.update.FSPostImpl\n");
        write(dir.resolve("files/conf/product.conf"), "buildnumber=" + build + "\ndc.buildnumber=" + centralServerBuild
                + "\nmdmp.buildnumber=" + centralServerBuild + "\n");
        zip(dir.resolve("PreInstall/tomcat_component/tomcat_new.zip"), "tomcat64/bin/catalina.sh");
        zip(dir.resolve("PreInstall/tomcat_resources.zip"), "fs_tomcat_modified/conf/web.xml");
        zip(dir.resolve("PreInstall/jre_new/jre_win_64.zip"), "jre/bin/java");
        return dir;
    }

    /**
     * A zip holding the file, with an entry for each folder above it.
     */
    static void zip(Path zip, String file) throws IOException {
        Files.createDirectories(zip.getParent());
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            for (int slash = file.indexOf('/'); slash > 0; slash = file.indexOf('/', slash + 1)) {
                entries.putNextEntry(new ZipEntry(file.substring(0, slash + 1)));
            }
            entries.putNextEntry(new ZipEntry(file));
            entries.write(file.getBytes());
        }
    }

    /**
     * A zip holding only the file, with no entries for the folders above it.
     */
    static void zipWithoutFolders(Path zip, String file) throws IOException {
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream entries = new ZipOutputStream(out)) {
            entries.putNextEntry(new ZipEntry(file));
            entries.write(file.getBytes());
        }
    }
}

/*
 * Decides whether a patch may be installed over the installed gateway server, and supplies the
 * file copy and delete helpers used while the patch is applied. isInstallCompatible reads the
 * installed build number from conf/product.conf under server.home and the patch's build number
 * from the product.conf in the Patch/tmp backup under the patch's home. For an accepted pair it
 * runs one-time config migrations, then checks in turn the 32-bit architecture, each registered
 * server's certificate dates, strict HTTPS, and the central server's build number over a remote
 * call. Both build numbers are also published as system properties, which later checks read back.
 * The copy and delete helpers record failures in the two public static collections, and the two
 * retry methods take one file at a time, with five attempts spaced three seconds apart.
 */
package com.calvodex.update;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import org.json.JSONObject;

/**
 * Static helpers used while a patch is applied: gating checks that decide whether the patch may
 * install, and file copy and delete with failure tracking and retries.
 * Callers must assign the two static collections below before using deleteDir or copyFileForPPM,
 * because nothing here initialises them.
 */
public class FSUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger(FSUpdateUtil.class.getName());
    private static final String PPM_SUPPORT_MAILID = "gateway-support@vendor.example";
    private static final String PRODUCT_CONF = "conf" + File.separator + "product.conf";
    private static final String CERT_EXPIRED_MSG = "The uploaded certificate has expired. Please upload a new certificate to the Central Server and configure the secure gateway server.";
    /**
     * Filled by isCertificateValid with the certificate's notBefore and notAfter dates, in that
     * order.
     */
    private static final String CERT_INVALID_PERIOD_MSG = "Certificate validation error. The uploaded certificate is valid from %s till %s.";
    public static final String LIST_OF_FQDN_IN_CERT = "LIST_OF_FQDN_IN_CERT";
    /**
     * deleteDir appends each file or directory whose delete call fails or throws, children before
     * their parent.
     */
    public static List<File> deletionFailedFilesList;
    /**
     * Keyed by the source path's string form; copyFileForPPM puts source to destination on any
     * failure, so a second failure for the same source replaces the earlier destination.
     */
    public static Map<String, File> copyFailedFilesMap;


    /**
     * Returns true only when every gate passes. Traced cases: installed 90120 with patch 90130
     * passes the range test, skips both migration blocks and goes on to the remaining checks.
     * Installed 90050 with patch 90130 stops at the 90056 block. Installed 90200 with patch 90130
     * falls through to the generic message at the end. A failed read gives 0 for the installed
     * build, and a patch without a build number gives -1; either one fails the range test.
     */
    public static boolean isInstallCompatible(Properties pr) {
        LOGGER.log(Level.INFO, "Checking if PPM is Compatible or not");
        int build_before_ppm = getBeforePPPMBuildNumber();
        // Set before any check runs, because checkInsecureCommunication logs this property and not
        // the local value.
        System.setProperty("build_before_ppm", Integer.toString(build_before_ppm));
        int buildnumberfromPPM = getLatestBuildNumberFromPPM(pr);
        System.setProperty("buildnumberfromPPM", Integer.toString(buildnumberfromPPM));
        String osArch = System.getProperty("os.arch");

        // Equal numbers mean the installed build already contains this patch. That case gets its
        // own message, which is why it is tested before the range check.
        if (build_before_ppm == buildnumberfromPPM) {
            String warnMsg = "Secure Gateway Server version you have installed already contains the updates from this Patch. \n" +
                    "Contact " + PPM_SUPPORT_MAILID + " for further help.";
            LOGGER.log(Level.WARNING, warnMsg);
            if (isUIMode(pr)) {
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), warnMsg, "Update Manager Information", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        // The installed build must be at least 90000 and no newer than the patch. Any other pair,
        // including 0 from a failed read, drops to the generic incompatibility message below.
        if (build_before_ppm >= 90000 && build_before_ppm <= buildnumberfromPPM) {
            // Installed builds below 90056 are refused outright. The HTML pane is built even when
            // not in UI mode, but it is only shown in UI mode.
            if(build_before_ppm<90056) {
                String warnMsg = "<span>The selected patch file is not compatible with the Forwarding Server version " + build_before_ppm +
                        ". Uninstall this build and download the latest version of Secure Gateway Server " +
                        "<a href='https://downloads.vendor.example/gateway-server-download.html'>here</a>. ";
                JLabel label = new JLabel();
                JEditorPane jEditorPane = new JEditorPane("text/html", warnMsg);
                // Opens an activated link in the default browser, when the desktop supports that.
                // A failure to browse is only logged and leaves the dialog open.
                jEditorPane.addHyperlinkListener(e -> {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        if (Desktop.isDesktopSupported()) {
                            try {
                                Desktop.getDesktop().browse(e.getURL().toURI());
                            } catch (IOException | URISyntaxException ex) {
                                LOGGER.log(Level.SEVERE, "Exception while opening hyper link in browser.", ex);
                            }
                        }
                    }
                });
                jEditorPane.setEditable(false);
                // The background is copied from a fresh JLabel so the editor pane matches an
                // ordinary dialog label.
                jEditorPane.setBackground(label.getBackground());
                LOGGER.log(Level.WARNING, warnMsg);
                if (isUIMode(pr)) {
                    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), jEditorPane, "Update Manager Warning", JOptionPane.WARNING_MESSAGE);
                }
                return false;
            }
            // Migrations for installs below 90117. Each runs in its own try block, so a failure is
            // only logged and the compatibility checks still run.
            if(build_before_ppm<90117){
                    try{
                        LOGGER.log(Level.INFO, "Going to check server Keystore Password");
                        // Only the first registered server's auth.json is updated. An empty server
                        // list makes get(0) throw, and the catch below absorbs that.
                        String authConfPath = SGSConfigurationUtil.getConfFilePathForServer(ServerDetailsUtil.getRegisteredServersFromConf().get(0), "auth.json");
                        JSONObject authProps = FileAccessUtil.secureReadJSONObject(authConfPath);
                        // The key is written only when absent, so an existing password value is
                        // kept.
                        if(!authProps.keySet().contains("serverKeystorePassword")) {
                            authProps.put("serverKeystorePassword", "<SERVER_KEYSTORE_PASSWORD>");
                            FileAccessUtil.secureWriteJSONObject(authConfPath, authProps);
                            LOGGER.log(Level.INFO, "Set server Keystore Password");
                        }
                        // Logged on both branches, including right after the key has been added.
                        LOGGER.log(Level.INFO, "Server Keystore Password present");
                    }
                    catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Exception while trying to add server keystore in auth file");
                    }
                // Moves allow.32bit.upgrade from the first server's web-server properties into the
                // SGS properties, which checkFor32BitUpgrade reads first.
                try {
                    String serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
                    String is32BitUpgradeAllowed = WebServerUtil.getWebServerProperty(serverName, "allow.32bit.upgrade");
                    if(is32BitUpgradeAllowed != null){
                        WebServerUtil.removeWebServerProperty(serverName, "allow.32bit.upgrade");
                        WebServerUtil.addSGSProperty("allow.32bit.upgrade",is32BitUpgradeAllowed);
                    }
                }catch (Exception e){
                    LOGGER.log(Level.WARNING, "Exception while trying to move 32 bit upgrade prop.");
                }
            }
            // Any os.arch without "64" counts as 32-bit: "x86" triggers the warning, while "amd64"
            // and "aarch64" skip it. After the warning, checkFor32BitUpgrade decides whether the
            // install may go on.
            if(!osArch.contains("64")){
                String warnMsg = "<span><b>We recommend that you immediately upgrade your Operating System and Secure Gateway Server to the 64 bit architecture, as the previous <br> " +
                        "version (32 bit) will no longer be supported. For further assistance or queries, contact gateway-support@vendor.example <a href='https://community.vendor.example/topic/gateway-server-on-32-bit-os-time-to-upgrade'>Learn More</a></b></span> ";
                JLabel label = new JLabel();
                JEditorPane jEditorPane = new JEditorPane("text/html", warnMsg);
                jEditorPane.addHyperlinkListener(e -> {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        if (Desktop.isDesktopSupported()) {
                            try {
                                Desktop.getDesktop().browse(e.getURL().toURI());
                            } catch (IOException | URISyntaxException ex) {
                                LOGGER.log(Level.SEVERE, "Exception while opening hyper link in browser.", ex);
                            }
                        }
                    }
                });
                jEditorPane.setEditable(false);
                jEditorPane.setBackground(label.getBackground());
                LOGGER.log(Level.WARNING, warnMsg);
                if (isUIMode(pr)) {
                    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), jEditorPane, "Secure Gateway Server Alert", JOptionPane.WARNING_MESSAGE);
                }
                boolean isInstallCompatibleFor32BitUpgrade = checkFor32BitUpgrade(buildnumberfromPPM);
                if(!isInstallCompatibleFor32BitUpgrade){
                    return false;
                }
            }
            // The remaining gates run in this order, and the first false ends the method. The
            // local certificate check comes before the two checks that read or contact each
            // registered server.
            boolean isValidCertificate = checkCertificateValidity();
            if(!isValidCertificate){
                return false;
            }
            boolean isSecureCommunication = checkForInSecureCommunication(pr);
            if(!isSecureCommunication){
                return false;
            }
            // Makes a network request to every registered server, and can show its own dialogs
            // even when not in UI mode.
            boolean isCompatible = checkForCentralServerCompatibility(pr);
            if(!isCompatible){
                return false;
            }
            LOGGER.log(Level.INFO, "Build number before ppm{0}", build_before_ppm);
            return true;
        }

        // Reached when the installed build is below 90000 or newer than the patch build.
        String warnMsg = "This Patch is not compatible with the Secure Gateway Server version you have installed. \n" +
                "Contact " + PPM_SUPPORT_MAILID + " for further help.";
        LOGGER.log(Level.WARNING, warnMsg);
        if (isUIMode(pr)) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), warnMsg, "Update Manager Warning", JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }

    /**
     * A missing "mode" property gives false; only "true" in any letter case gives true.
     */
    public static boolean isUIMode(Properties pr) {
        String installationMode = pr.getProperty("mode");
        return Boolean.parseBoolean(installationMode);
    }

    /**
     * Returns the installed build number. A read error or a missing or non-numeric buildnumber
     * gives 0, because parseInt(null) throws NumberFormatException, which is caught.
     */
    public static int getBeforePPPMBuildNumber() {
        LOGGER.log(Level.INFO, "Inside getBeforePPPMBuildNumber()");
        Properties configProperties;
        try {
            String getpath = new File(System.getProperty("server.home")).getCanonicalPath();
            File f = new File(getpath + File.separator + PRODUCT_CONF);

            //since we dont have product.conf in earlier build,assigning 90005 to
            //buildnumber in earlier
            if (!f.exists()) {
                return 90005;
            }
            // getProperties also rejects a path that FileAccessUtil flags for traversal, and that
            // error ends up as 0 through the catch.
            configProperties = getProperties(f.getAbsolutePath());
            String buildnum = configProperties.getProperty("buildnumber");
            return Integer.parseInt(buildnum);
        } catch (IOException | NumberFormatException ex) {
            LOGGER.log(Level.WARNING, "Exception in Reading buildnumber getBeforePPPMBuildNumber()");
        }
        return 0;
    }

    /**
     * Builds home/Patch/tmp from the patch's "home" property, where the patch's own product.conf
     * is read from.
     */
    public static String getPatchBackupHomeDir(Properties props) {
        String prodHome = (String) props.get("home");
        return prodHome + File.separator + "Patch" + File.separator + "tmp";
    }

    /**
     * Returns the property's value, "" when the key is absent, or null when the backup
     * product.conf cannot be read. Callers turn both "" and null into -1.
     */
    public static String getProductPropertyFromBackup(Properties props, String property) {
        String value = null;
        try {
            Properties pr;
            String backupHome = getPatchBackupHomeDir(props);
            String fname = backupHome + File.separator + "product.conf";
            pr = getProperties(fname);
            value = pr.getProperty(property);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting product property: {0}\t using patch properties: {1}\t exception trace: {2}", new Object[]{property, props, ex});
        }
        return value;
    }


    /**
     * Returns the patch's buildnumber, or -1. For example, " 90130 " trims to 90130, while ""
     * makes parseInt throw, which is caught and gives -1.
     */
    public static int getLatestBuildNumberFromPPM(Properties patchProps) {
        int buildno = -1;
        LOGGER.log(Level.INFO, "Inside getLatestBuildNumberFromPPM()");
        try {
            String buildNoStr = getProductPropertyFromBackup(patchProps, "buildnumber");
            if (buildNoStr != null) {
                buildno = Integer.parseInt(buildNoStr.trim());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting " + " build number from PPM file", ex);
        }
        return buildno;
    }

    /**
     * A product code equal to "MDMP" in any letter case selects mdmp.buildnumber; any other code
     * selects dc.buildnumber. A null code throws inside the try, which gives -1.
     */
    public static int getServerCompatibleBuildNumberFromPPM(Properties patchProps, String productCode) {
        int buildno = -1;
        LOGGER.log(Level.INFO, "Inside getServerCompatibleBuildNumberFromPPM()");
        try {
            String serverBuildNumberKey = productCode.equalsIgnoreCase("MDMP") ? "mdmp.buildnumber" : "dc.buildnumber";
            String compatibleBuildNumber = getProductPropertyFromBackup(patchProps, serverBuildNumberKey);
            LOGGER.log(Level.INFO, "Compatible Build Number {0}", compatibleBuildNumber);
            if (compatibleBuildNumber != null) {
                buildno = Integer.parseInt(compatibleBuildNumber.trim());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Caught exception while getting " + "server compatible build number from PPM file ", ex);
        }
        return buildno;
    }

    /**
     * Loads a properties file into a new Properties object. A missing file or a flagged path
     * raises FileNotFoundException, which is logged and rethrown like any other IOException. The
     * stream is closed in finally, and errors while closing are only logged.
     */
    public static Properties getProperties(String confFileName) throws IOException {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if (FileAccessUtil.isPathTraversalExists(confFileName) || !new File(confFileName).exists()) {
                throw new FileNotFoundException("File not Found getProperties()!!");
            }
            fis = new FileInputStream(confFileName);
            props.load(fis);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Caught IOexception: {0}", ex);
            throw ex;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{ex});
            }

        }
        return props;
    }

    /**
     * Creates missing parent directories, then overwrites destFile in 1 KB chunks. Any failure is
     * logged and reported as false, not thrown. A partly written destination can remain after a
     * failure.
     */
    public static boolean copyFile(File srcFile, File destFile) throws Exception {
        boolean retType = false;
        InputStream inFile = null;
        OutputStream outFile = null;

        LOGGER.log(Level.INFO, "Going to copy file : {0} to {1}", new File[]{srcFile, destFile});
        try {
            String parentLoc = destFile.getParent();
            if (parentLoc != null && !parentLoc.equals("")) {
                //if parent dir does not exist ..create one
                if (!new File(parentLoc).exists()) {
                    new File(parentLoc).mkdirs();
                }
            }
            inFile = new FileInputStream(srcFile);
            outFile = new FileOutputStream(destFile);
            int len;
            //transfer bytes from in to out
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer, read
            // does not return 0.
            while ((len = inFile.read(buf)) > 0) {
                outFile.write(buf, 0, len);
            }
            retType = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception while copying file.......", e);
        } finally {
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{ex});
                }
            }
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Caught exception while closing FileOutputStream {0}", new Object[]{ex});
                }
            }
        }
        return retType;
    }

    /**
     * Recursive dispatch between files and directories. copyFile's boolean result is not checked
     * here, so per-file failures only appear in the log.
     */
    public static void copy(File sourceLocation, File targetLocation) throws Exception {
        if (sourceLocation.isDirectory()) {
            copyDirectory(sourceLocation, targetLocation);
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    private static void copyDirectory(File source, File target) throws Exception {
        if (!target.exists()) {
            target.mkdirs();
        }
        // Each child goes back through copy, so nested directories are copied depth first.
        for (String f : source.list()) {
            copy(new File(source, f), new File(target, f));
        }
    }

    /**
     * Returns as soon as one delete call succeeds. Otherwise it sleeps three seconds after each
     * attempt and throws once five attempts are used, which is about 15 seconds of waiting in
     * total.
     */
    public static void retryDeletionFailedFiles(File fileToDelete) throws Exception {
        LOGGER.info("Retry for deletion failed file" + fileToDelete);
        for (int i = 0; i < 5; i++) {
            LOGGER.info("Retry count - " + i);
            try {
                if (fileToDelete.exists()) {
                    boolean fileDeleted = fileToDelete.delete();
                    if (fileDeleted) {
                        return;
                    }
                }
                Thread.sleep(3000);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception deleting file " + fileToDelete.toString(), e);
            }
        }
        throw new Exception("Unable to delete file");
    }

    /**
     * Deletes depth first, so a directory is already emptied when its own delete is called. A
     * missing file counts as deleted. Example: directory a holding a locked file b records b, then
     * a's delete fails because it is not empty, so the list ends as [b, a] and the call returns
     * false.
     */
    public static boolean deleteDir(File fileToDelete) throws Exception {
        boolean isFileDeleted = false;
        LOGGER.log(Level.INFO, "deleteDir :: {0}", fileToDelete);
        if (fileToDelete.isDirectory()) {
            for (File file : fileToDelete.listFiles()) {
                boolean deleteDir = deleteDir(file);
                if (!deleteDir) {
                    LOGGER.log(Level.WARNING, "Unable to delete file [{0}]", file.getAbsolutePath());
                }
            }
        }
        LOGGER.log(Level.INFO, "Deleted the file :: [{0}]", fileToDelete.getAbsoluteFile());
        try {
            if (fileToDelete.exists()) {
                isFileDeleted = fileToDelete.delete();
            } else {
                isFileDeleted = Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception deleting file " + fileToDelete, e);
        }
        if (!isFileDeleted) {
            // This is the only place entries are added; failures caught from delete are recorded
            // here the same way as a false result.
            deletionFailedFilesList.add(fileToDelete);
        }
        return (isFileDeleted);
    }

    /**
     * mkdir creates only one level, so destDir's parent must already exist; the recursion creates
     * each nested level before descending. Per-file failures go to copyFailedFilesMap instead of
     * being thrown.
     */
    public static void copyDirectoryForPPM(File sourceDir, File destDir) throws IOException {
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        File[] children = sourceDir.listFiles();
        for (File sourceChild : children) {
            String name = sourceChild.getName();
            File destChild = new File(destDir, name);
            if (sourceChild.isDirectory()) {
                copyDirectoryForPPM(sourceChild, destChild);
            } else {
                copyFileForPPM(sourceChild, destChild);
            }
        }
    }


    /**
     * Any exception, from opening, copying or closing, is recorded in copyFailedFilesMap and
     * logged, not thrown.
     */
    public static void copyFileForPPM(File source, File dest) throws IOException {
        try {
            if (!dest.exists()) {
                // An existing destination is truncated by FileOutputStream, so the copy replaces
                // it.
                dest.createNewFile();
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(dest);
                // Copy the bits from input stream to output stream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        catch (Exception e){
            copyFailedFilesMap.put(source.toString(), dest);
            LOGGER.log(Level.INFO, "Copy failed from src - "+source+" to dest - "+dest.toString(), e);
        }
    }
    /**
     * Sleeps three seconds before each attempt, including the first. It returns after the first
     * successful Files.copy, which replaces an existing destination, and throws an IOException
     * after five failed attempts.
     */
    public static void copyFileWithRetry(File sourceFile,File destFile) throws IOException {
        LOGGER.info("Retry copy for failed file " + sourceFile.toString());
        for(int i=0;i<5;i++){
            try {
                Thread.sleep(3000);
                Path sourcePath = Paths.get(sourceFile.toString());
                Path destPath = Paths.get(destFile.toString());
                Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            catch(Exception e){
                LOGGER.log(Level.INFO, "Exception copying file " + sourceFile, e);
            }
        }
        throw new IOException("Unable to delete file");
    }
    /**
     * Reads the flag from the SGS properties and falls back to the first server's web settings if
     * that read throws. A missing flag or "false" blocks the install; any other value, such as
     * "yes", allows it. On approval the SGS property is removed, so it allows one upgrade, and any
     * exception gives false.
     */
    private static boolean checkFor32BitUpgrade(int buildnumberfromPPM){
        try {
            // Starts as true and is cleared below when the flag is missing or set to "false".
            Boolean isUpgradeAllowed = true;
            String prop32bit;
            try{
                prop32bit = WebServerUtil.getSGSProperty("allow.32bit.upgrade");
            }
            catch (Exception e){
                prop32bit = WebServerUtil.getWebServerSettings(ServerDetailsUtil.getRegisteredServersFromConf().get(0)).getProperty("allow.32bit.upgrade");
            }
            if(prop32bit==null || prop32bit.equalsIgnoreCase("false")){
                isUpgradeAllowed = false;
            }
            if(!isUpgradeAllowed){
                return false;
            }
            LOGGER.log(Level.SEVERE, "### PROCEEDING WITH 32BIT UPGRADE ### Applying PPM : {0}", buildnumberfromPPM);
            WebServerUtil.removeSGSProperty("allow.32bit.upgrade");
            return true;
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading websettings in FSUpdateUtil ", ex);
            return false;
        }
    }

    /**
     * Checks each registered server in turn and fails on the first one found insecure. The patch
     * properties are copied over each server's ServerDetails.properties, so a key present in both
     * takes the patch's value.
     */
    private static boolean checkForInSecureCommunication(Properties pr){
        try {
            List<String> integratedServers = ServerDetailsUtil.getRegisteredServersFromConf();
            for (String server : integratedServers) {
                Properties props = SGSPPMValidator.readPropsFromFile("ServerDetails.properties", SGSConfigurationUtil.getConfFolder(server));
                Properties webSettingsProp = WebServerUtil.getWebServerSettings(server);
                props.putAll(pr);
                boolean isSecureCommunication = checkInsecureCommunication(props, webSettingsProp);
                if(!isSecureCommunication) {
                    LOGGER.log(Level.SEVERE, "Insecure Communication found with Server {0} ", server);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while checking host name for verification", e);
            return true;
        }
    }

    /**
     * Fails only when strict HTTPS is off and hostname.check.disable is also false, which is its
     * default when absent. Strict on gives true whatever that flag says. Strict off with the flag
     * "true" also gives true.
     */
    private static boolean checkInsecureCommunication(Properties props, Properties webSettingsProp) throws Exception {
        boolean isStrictHttps=true;
        if(!EnforceStrictHttps.isStrictHttps(props) && !Boolean.parseBoolean(webSettingsProp.getProperty("hostname.check.disable", "false")))
        {
            isStrictHttps =false;
        }

        if(isStrictHttps) {

            LOGGER.log(Level.INFO, "Build number before ppm{0}", System.getProperty("build_before_ppm"));
            return true;
        } else{
            LOGGER.log(Level.INFO, "SGS and product server running insecure communication!");
        }
        return false;
    }

    /**
     * The certificate path is built by appending server.crt directly to the nginx conf folder
     * string. An empty server list gives true.
     */
    private static boolean checkCertificateValidity(){
        LOGGER.log(Level.INFO, "Inside certificate validity check");
        List<String> integratedServers = ServerDetailsUtil.getRegisteredServersFromConf();
        for(String server : integratedServers){
            String crtFilePath = NginxConfigurationUtil.getNginxConfFolder(server)+"server.crt";
            boolean isValidCertificate = isCertificateValid(crtFilePath);
            if(!isValidCertificate){
                LOGGER.log(Level.INFO, "Server certificate invalid for server {0} ", server);
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the current time in milliseconds with the certificate's validity window. A
     * not-yet-valid certificate shows the period message and an expired one shows the expiry
     * message, even when not in UI mode. An unreadable or unparsable file gives false without a
     * dialog.
     */
    private static boolean isCertificateValid(String crtFilePath) {
        try {
            File crtFile = new File(crtFilePath);

            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) fact.generateCertificate(Files.newInputStream(crtFile.toPath()));
            long validFrom = certificate.getNotBefore().getTime();
            long validTo = certificate.getNotAfter().getTime();
            long currentTime = System.currentTimeMillis();
            if(validFrom > currentTime) {
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), String.format(CERT_INVALID_PERIOD_MSG, certificate.getNotBefore(), certificate.getNotAfter()), "Error", JOptionPane.ERROR_MESSAGE);
                LOGGER.log(Level.INFO, "Server certificate validation error for not before");
                return false;
            } else if(currentTime > validTo) {
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), CERT_EXPIRED_MSG, "Error", JOptionPane.ERROR_MESSAGE);
                LOGGER.log(Level.INFO, "Server certificate validation error for not after");
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking certificate validity", e);
            return false;
        }
    }

    /**
     * Sets AuthEncryptUtil.ppmValidationServerName before each server's request;
     * checkServerCompatibility clears it after the first request returns. The first unsupported
     * server, or any exception, gives false.
     */
    private static boolean checkForCentralServerCompatibility(Properties pr){
        try {
            List<String> integratedServers = ServerDetailsUtil.getRegisteredServersFromConf();
            for (String server : integratedServers) {
                String serverDetailsFileLoc = SGSConfigurationUtil.getConfFilePathForServer(server, "ServerDetails.properties");
                AuthEncryptUtil.ppmValidationServerName=server;
                boolean isSupportedServer =checkServerCompatibility(serverDetailsFileLoc,pr);

                if(!isSupportedServer) {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while getting server build number",ex);
            return false;
        }
        return true;
    }

    /**
     * Reads the central server's build number through the status update API. If that returns
     * errorCode 401, it retries the meta details API with a GET that uses the stored serverAPIKey
     * as the Authorization header. Example: server build 110 with a patch requiring 105 passes,
     * because 110 < 105 is false and 105 is not -1.
     */
    private static boolean checkServerCompatibility(String serverDetailsFileLoc, Properties pr){
        Properties prop = FileAccessUtil.readProperties(serverDetailsFileLoc);
        String serverBuildNumber = null;
        LOGGER.log(Level.INFO,"Checking for server build number compatibility ");

        String serverName = prop.getProperty("serverName");
        try{
            String content = null;
            ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
            // The current thread is renamed to the server name before the request, and the name is
            // not restored.
            Thread.currentThread().setName(serverName);
            content = configurator.getResponseFromServer(serverName, Integer.parseInt(prop.getProperty("httpsPort")), "/forwardingserverStatusUpdate?action=getServerDetails",configurator.getAuthParamForRequestHeader());
            AuthEncryptUtil.ppmValidationServerName="";
            JSONObject contentJSON = new JSONObject(content);
           if (contentJSON.optString("errorCode").equals("401")) {
                JSONObject authJSON = new JSONObject();
                authJSON.put("Authorization", AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKey"));
                LOGGER.log(Level.SEVERE,
                        "Unauthorized access to server details API. Please check the server name and port.");
                //if the response from status update api is 401 then call the getserver meta details
                content = configurator.getResponseFromServer(serverName,
                        Integer.parseInt(prop.getProperty("httpsPort")), "/emsapi/secure-gateway-server/metadetails", authJSON, "GET");
                // A null response or another 401 from the fallback call shows the invalid-token
                // dialog and gives false.
                if (content == null || new JSONObject(content).optString("errorCode").equals("401")) {
                    LOGGER.log(Level.SEVERE,
                            "Unauthorized access to meta details API. Please check the server name and port.");
                    JOptionPane.showMessageDialog(new JFrame(),
                            "Secure Gateway Server is unable to connect to Central Server due to an invalid authentication token. "
                                    + "Kindly Reconfigure your Secure Gateway Server by running FS_configure.bat located in the Secure Gateway Server installation directory\\bin and then proceed with the upgradation.",
                            "Secure Gateway Server Warning", JOptionPane.WARNING_MESSAGE);
                    return false;
                }
                contentJSON = new JSONObject(content);
            }
            LOGGER.log(Level.INFO,"The content is {0}",contentJSON);
            // Either spelling of the key is accepted, and "BuildNumber" is preferred when both are
            // present.
            if(contentJSON.has("BuildNumber")){
                serverBuildNumber = contentJSON.getString("BuildNumber");
            }
            else if(contentJSON.has("buildNumber")){
                serverBuildNumber = contentJSON.getString("buildNumber");
            }

        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE,"Exception in hitting serverdetails api",ex);
            String message = "Cannot reach Central Server - "+serverName+". Reconfigure your Secure Gateway Server by running FS_configure.bat located in the Secure Gateway Server installation directory\\bin and then proceed with the upgradation.";
            JOptionPane.showMessageDialog(new JFrame(),message,"Secure Gateway Server Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // A missing build number in the response gives a cannot-reach dialog too. Unlike the
        // exception path, this dialog does not name the server.
        if(serverBuildNumber!=null){
            String productCode = prop.getProperty("ProductCode");
            int serverCompatibleBuildNumberFromPPM = getServerCompatibleBuildNumberFromPPM(pr,productCode);
            LOGGER.log(Level.INFO,"server compatible build number and product code is : {0} {1}", new Object[]{serverCompatibleBuildNumberFromPPM, prop.getProperty("ProductCode")});
            // parseInt runs outside the try, so a non-numeric build number throws to
            // checkForCentralServerCompatibility, which logs it and returns false.
            if (Integer.parseInt(serverBuildNumber) < serverCompatibleBuildNumberFromPPM) {
                LOGGER.log(Level.INFO,"not a compatible server build number");
                JOptionPane.showMessageDialog(new JFrame(),"Your Current version of Central Server does not support Secure Gateway Server upgrade." +
                        " To continue, upgrade your Central Server to version "+serverCompatibleBuildNumberFromPPM,"Secure Gateway Server Warning",JOptionPane.WARNING_MESSAGE);
                return false;
            }
            else if(serverCompatibleBuildNumberFromPPM==-1){
                LOGGER.log(Level.SEVERE,"Server Compatible Number is -1");
                return false;
            }
        }
        else{
            JOptionPane.showMessageDialog(null,"Cannot reach Central Server." +
                    " Reconfigure your Secure Gateway Server by running FS_configure.bat located in the Secure Gateway Server installation directory\\bin and then proceed with the upgradation.", "Secure Gateway Server Warning", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

}

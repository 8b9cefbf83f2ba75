/*
 * Runs and queries the external processes the gateway depends on: the configure script, nginx
 * reload and start, a Windows service lookup, and the tomcat shutdown password.
 * checkAndStartServices combines them, starting the web server when the factory's status check is
 * not RUNNING and starting nginx when no nginx process is found. reloadNginxServer is
 * synchronized, so reloads from different threads run one at a time, and it generates conf files
 * for the server named by the calling thread.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.FileConstants;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceUtil.class.getName());

    /**
     * Launches FSConfigure.bat on a separate thread and, once it is launched, exits the JVM with
     * status 0, so it never returns normally; "start" runs the batch as its own process.
     */
    public static void invokeFSConfigureBat(){
        try{
            // The thread is joined, so the exit below waits until the launch has returned or
            // failed; a launch failure is only logged and the JVM still exits with status 0.
            Thread launcher = new Thread(() -> {
                try {
                    String binPath = (PathConstants.SERVER_HOME_PATH + File.separator + "bin");
                    String exePath = (binPath + File.separator + "FSConfigure.bat");
                    // On Linux the shell counterpart runs, on the caller's terminal.
                    ProcessBuilder pb = PathConstants.LINUX_NGINX.equals(SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath())
                            ? new ProcessBuilder(binPath + File.separator + "FSConfigure.sh").inheritIO() : new ProcessBuilder("cmd", "/c", "start", exePath);
                    // The script runs with bin as its working directory on both platforms.
                    pb.directory(new File(binPath));
                    pb.start();
                } catch (Exception e1) {
                    LOGGER.log(Level.SEVERE, "Exception while invoking FSConfigure : {0} ", e1);
                }
            });
            launcher.start();
            launcher.join();

            System.exit(0);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Caught exception while invoking FSConfigure.bat ", e);
            // If join or exit throws, the error is logged and rethrown unchecked, and the JVM
            // keeps running.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the reload command's standard output, with stderr merged into it, or "failed" when
     * any step throws, including the log move at the end.
     */
    public synchronized static String reloadNginxServer() {
        String nginxPath = SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath();
        BufferedReader buf = null;
        Process process = null;
        // After a successful reload, nginx's error.log is moved into the server logs folder as
        // nginx_error.log, replacing any earlier copy.
        String nginxFolErrorLogPath = SGSConfigurationUtil.getServerHomeCanonicalPath() + File.separator + "nginx" + File.separator + "logs" + File.separator + "error.log";
        String logFolderNginxErrPath = SGSConfigurationUtil.getServerHomeCanonicalPath() + File.separator + "logs" + File.separator + "nginx_error.log";
        try {
            WebServerUtil.generateWebServerConfFiles(Thread.currentThread().getName());
            // -p sets nginx's prefix directory and -s reload signals the running master to reload
            // its configuration.
            ProcessBuilder processBuilder = new ProcessBuilder(nginxPath, "-p", PathConstants.NGINX_DIRECTORY, "-s", "reload");
            processBuilder.environment().put("OPENSSL_CONF", NginxConfigurator.getNginxConfDirPath());
            processBuilder.redirectErrorStream(true);
            // The working directory is the executable's folder, e.g. C:\sgs\nginx\fs_nginx.exe
            // gives C:\sgs\nginx; a path with no separator makes substring throw, and the method
            // returns "failed".
            processBuilder.directory(new File(nginxPath.substring(0, nginxPath.lastIndexOf(File.separator))));
            process = processBuilder.start();
            process.waitFor();
            buf = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String result = "";
            String str = "";
            str = buf.readLine();
            while (str != null) {
                result = result.concat(str).concat("\n");
                str = buf.readLine();
            }
            LOGGER.info("Nginx reload error response " + result);
            buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = "";
            str = "";
            str = buf.readLine();
            while (str != null) {
                result = result.concat(str).concat("\n");
                str = buf.readLine();
            }
            LOGGER.info("Nginx reload response " + result);
            Files.move(Paths.get(nginxFolErrorLogPath), Paths.get(logFolderNginxErrPath), StandardCopyOption.REPLACE_EXISTING);
            return result;
        } catch (FileAlreadyExistsException fileAlreadyExistsException) {
            LOGGER.log(Level.INFO, "Is error logs exists/permission in nginx Folder? {0} {1}", new Object[]{new File(nginxFolErrorLogPath).exists(), Files.isWritable(Paths.get(nginxFolErrorLogPath))});
            LOGGER.log(Level.INFO, "Is nginx_error.log exists/permission in log Folder? {0} {1}", new Object[]{new File(logFolderNginxErrPath).exists(), Files.isWritable(Paths.get(logFolderNginxErrPath))});
            LOGGER.log(Level.WARNING, "Exception while moving log from nginx to logs folder {0}", fileAlreadyExistsException);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to reload Nginx : Manual Server restart required. - ", e);
        } finally {
            // After waitFor the process has normally ended; this covers an exception thrown before
            // it finished.
            if (process != null && process.isAlive()) {
                process.destroy();//Destroying the forked process
                LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !process.isAlive());
            }
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Exception occurred while closing BufferedReader {0} ", new Object[]{ex});
                }
            }
        }
        return "failed";
    }

    /**
     * Returns "RUNNING" when the task-list query output contains the service name with spaces
     * removed, and "UNKNOWN" otherwise or on an IOException; the /svc switch and SERVICES filter
     * limit the listing to processes hosting that service.
     */
    public static String getServiceStatus(){
        try {
            String serviceName = "Secure Gateway Server".replaceAll(" ","");
            String []serviceCmd =  new String[]{FileConstants.TASK_LIST_EXE, "/svc", "/fi", "\"SERVICES eq " + serviceName + "\""};
            LOGGER.log(Level.INFO, "Invoked query is : {0}", String.join(" ", serviceCmd));
            final ProcessBuilder processBuilder = new ProcessBuilder(serviceCmd);
            processBuilder.redirectErrorStream(true);
            Process p = processBuilder.start();
            if(p.getInputStream() != null) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String inputLine;
                StringBuilder content = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();
                p.destroy();

                // Lines are joined without separators, so the match is a plain substring test on
                // the whole output.
                String result = content.toString().trim();
                if (result.contains(serviceName)) {
                    LOGGER.log(Level.INFO,"Status of Service is RUNNING");
                    return "RUNNING";
                }
                LOGGER.log(Level.INFO, "Result from Service Status Query {0}", new String[]{result});
                return "UNKNOWN";
            }
            LOGGER.log(Level.INFO,"Status of Service is UNKNOWN");
            return "UNKNOWN";
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING,"Exception Getting Service Status...",ex);
            return "UNKNOWN";
        }
    }

    /**
     * Launches nginx with its prefix and working directory set to the nginx directory, then blocks
     * the caller for five seconds; the process is not waited on or checked. IO errors and
     * interrupts are rethrown unchecked.
     */
    public static void startNginxProcess() {
        try {
            ProcessBuilder pb = new ProcessBuilder(SGSFactoryProvider.getWebServerUtil().getNginxExecutablePath(), "-p", PathConstants.NGINX_DIRECTORY);
            pb.environment().put("OPENSSL_CONF", NginxConfigurator.getNginxConfDirPath());
            pb.redirectErrorStream(true);
            pb.directory(new File(PathConstants.NGINX_DIRECTORY));
            Process p = pb.start();
            Thread.sleep(5000);
            p.getInputStream();
        } catch (IOException |InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Exception while starting Nginx process", e);
            throw new RuntimeException(e);

        }
    }

    /**
     * Creates a random password with the keystore-password generator, stores it in the auth conf
     * under tomcatShutdownPWD, and returns that same value.
     */
    public static String generateTomcatShutdownPwd() {
        String shutdownPwd = CertificateUtil.getInstance().generateRandomKeystorePassword();
        LOGGER.log(Level.INFO, "Generating tomcat shutdown password...");
        AuthEncryptUtil.writeInAuthConf("tomcatShutdownPWD", shutdownPwd);
        return shutdownPwd;
    }

    /**
     * Uses the factory's status check, not getServiceStatus in this class; a start failure in the
     * web server step propagates before nginx is checked.
     */
    public static void checkAndStartServices() throws Exception {
        if(!SGSFactoryProvider.getWebServerUtil().getServiceStatus().equalsIgnoreCase("RUNNING")){
            WebServerUtil.webServerAction("start",false);
        }
        if(!SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()){
            startNginxProcess();
        }
    }
}

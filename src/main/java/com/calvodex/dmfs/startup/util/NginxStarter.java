/*
 * Boots the server's front end. It confirms that reconfiguration has finished, then prepares the
 * server details and forwarding configuration. It then starts Nginx and, once the install
 * configuration reports completion, the schedulers and Tomcat. A JVM shutdown hook registered on
 * the way reverses this: it terminates scheduler tasks, stops Nginx and runs the Tomcat stop
 * script, and leaves a shutdown_completed marker under conf only if every step succeeds. If Nginx
 * does not come up, its error log is moved into the server's logs folder.
 */
package com.calvodex.dmfs.startup.util;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.calvodex.dmfs.scheduler.ServerTaskScheduler;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NginxStarter {

    private static final Logger LOGGER = Logger.getLogger(NginxStarter.class.getName());

    public static void main(String args[]) throws Exception {
        // Until the post-reconfiguration step is done, the only action is stopping Nginx: nothing
        // is configured, no hook is registered and Tomcat is not touched.
        if (!SGSFactoryProvider.getServerConfigurationMode().isPostPPMReconfCompleted()) {
            SGSFactoryProvider.getNginxStarterImpl().stopNginx();
            return;
        }
        JunkCleanupUtil.checkAndClearInvalidInstallation(true);
        ServerDetailsUtil.reInitIntegratedServerDetails();
        SGSConfigurationUtil.getInstance().setSGSConfigured(true);
        // The canonical file resolves "." to the working directory, so serverHome is that
        // directory's parent; it only serves as the destination folder for a moved Nginx error
        // log.
        String serverHome = new File(".").getCanonicalFile().getParent();
        String tomcatFolder = PathConstants.TOMCAT_BIN;
        // Both Tomcat script paths are final because the anonymous shutdown hook below captures
        // them.
        final String tomcatStartServer = tomcatFolder + SGSFactoryProvider.getNginxStarterImpl().getStartTomcatExecutablePath();
        final String tomcatStopServer = tomcatFolder + SGSFactoryProvider.getNginxStarterImpl().getStopTomcatExecutablePath();
        ForwardingServerConfiguratorImpl configurator = SGSFactoryProvider.getForwardingServerConfiguratorImpl();
        // With a single server, the first registered name restores its web settings and becomes
        // this thread's name; PortControllerUtil.areRequiredPortsRunning looks up web settings by
        // the current thread's name.
        if (!ServerDetailsUtil.isMultiServerConfigured()) {
            String serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
            WebServerUtil.restoreWebSettingsConf(serverName);
            Thread.currentThread().setName(serverName);
        }
        configurator.doConfiguration(false);
        // Registered before Nginx starts, so a stop signal during the waits below still runs the
        // stop sequence.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                File shutdownMarker = new File(PathConstants.SERVER_HOME_PATH + File.separator + "conf" + File.separator + "shutdown_completed");
                LOGGER.log(Level.INFO, "Stop- Signal Received. Going to stop Nginx..");
                String result = "";
                boolean tomcatCompleted;
                BufferedReader buf = null;
                try {
                    // Deleting the marker first means that finding it afterwards shows this run's
                    // shutdown completed, not an earlier one.
                    if (shutdownMarker.exists()) {
                        shutdownMarker.delete();
                    }

                    LOGGER.log(Level.INFO, "Terminating scheduler tasks...");
                    ServerTaskScheduler.terminateTasks();
                    
                    SGSFactoryProvider.getNginxStarterImpl().stopNginx();

                    LOGGER.log(Level.INFO, "Stopping Tomcat server...");
                    ProcessBuilder pB = new ProcessBuilder(tomcatStopServer);
                    pB.redirectErrorStream(true);
                    Process tomcatProcess = pB.start();

                    // Waits at most 60 seconds for the stop script and kills it forcibly past
                    // that; its output is read only once the process has ended or been killed.
                    tomcatCompleted = tomcatProcess.waitFor(60, TimeUnit.SECONDS);
                    if (!tomcatCompleted) {
                        LOGGER.log(Level.WARNING, "Tomcat stop operation timed out, forcing termination");
                        tomcatProcess.destroyForcibly();
                    }

                    buf = new BufferedReader(new InputStreamReader(tomcatProcess.getInputStream()));
                    StringBuilder resultBuilder = new StringBuilder();
                    for (String line = buf.readLine(); line != null; line = buf.readLine()) {
                        resultBuilder.append(line).append("\n");
                    }
                    result = resultBuilder.toString();
                    LOGGER.log(Level.INFO, "Result of Tomcat server stopping :{0}", result);

                    // Reached only when no IOException or InterruptedException was thrown before,
                    // so a failed step leaves no marker.
                    shutdownMarker.createNewFile();
                    LOGGER.log(Level.INFO, "Shutdown sequence completed successfully");
                } catch (IOException | InterruptedException e) {
                    LOGGER.log(Level.INFO, "Exception while stopping process {0}", new Object[]{e});
                } finally {
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (IOException e) {
                            LOGGER.log(Level.INFO, "Exception while closing Reader {0}", new Object[]{e});
                        }
                    }
                }
            }
        });
        // Fixed five-second pause, after which an Nginx process still running from before is
        // stopped so a fresh one can be started.
        Thread.sleep(5000);
        String result = "";
        int retryCount;
        if (SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()) {
            SGSFactoryProvider.getNginxStarterImpl().stopNginx();
        }
        File errorFile = new File(PathConstants.NGINX_ERROR_LOG_PATH);
        Path nginxErrorLogPath = Paths.get(PathConstants.NGINX_ERROR_LOG_PATH);
        // Only the immediate parent folder is created for a missing error log, not further
        // ancestors; any failure here is logged and startup goes on.
        if (!errorFile.exists()) {
            LOGGER.log(Level.INFO, "nginx error log not found in {0}", PathConstants.NGINX_ERROR_LOG_PATH);
            try {
                if (!errorFile.getParentFile().exists()) {
                    LOGGER.info("Trying to create missing log folder");
                    Files.createDirectory(Paths.get(errorFile.getParent()));
                }
                LOGGER.info("Trying to create missing log file");
                Files.createFile(nginxErrorLogPath);
                LOGGER.info("File created successfully !");
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Exception on creating error logs dir {0} {1}", new Object[]{errorFile.getParent(), e});
            }
        }
        ServiceUtil.startNginxProcess();
        if (SGSFactoryProvider.getNginxStarterImpl().isNginxProcessRunning()) {
            LOGGER.log(Level.INFO, "Nginx Server started successfully.");
            // Runs only after Nginx is confirmed running; failures inside it are logged and do not
            // halt startup.
            registerDeltaAgent();
            // Polls up to 10 times, sleeping 2000 × attempt ms after each miss (2 s, 4 s, … 20 s,
            // at most 110 s). The value must be exactly "true". A break leaves retryCount above
            // zero, while ten misses bring it to 0.
            for (retryCount = 10; retryCount > 0; retryCount--) {
                Properties installProps = FileAccessUtil.readProperties(PathConstants.INSTALL_CONF_PATH);
                LOGGER.log(Level.INFO, "Checking {0} th time whether SGS Configured", (11 - retryCount));
                if ((installProps.containsKey("isSGSConfigurationCompleted")) && (installProps.get("isSGSConfigurationCompleted").equals("true"))) {
                    break;
                }
                Thread.sleep(2000 * (11 - retryCount));
            }
            // Schedulers and Tomcat are started only when configuration completed inside the
            // polling window.
            if (retryCount > 0) {
                LOGGER.log(Level.INFO, "Starting Schedulars now...");
                ServerTaskScheduler.executeTasks();
                File tomcatLogsDir = new File(PathConstants.SERVER_HOME_PATH + File.separator + "tomcat" + File.separator + "logs");
                if (!tomcatLogsDir.exists()) {
                    boolean created = tomcatLogsDir.mkdirs();
                    LOGGER.log(Level.INFO, "Tomcat logs directory created: {0}", created);
                }
                // Runs the Tomcat start script only after the tomcat/logs directory has been made
                // to exist.
                result = WebServerUtil.executeProcess(tomcatStartServer);
                LOGGER.log(Level.INFO, "Result of Tomcat server starting : {0}", result);
            } else {
                LOGGER.log(Level.INFO, "Tomcat Not Started since the SGS has not configured Completely");
            }
        } else {
            LOGGER.log(Level.INFO, "check nginx logs");
            if (errorFile.exists()) {
                // REPLACE_EXISTING overwrites any nginx_error.log kept in serverHome/logs from an
                // earlier failed start.
                Files.move(nginxErrorLogPath, Paths.get(serverHome + File.separator + "logs" + File.separator + "nginx_error.log"), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.INFO, "nginx error log not found in path {0}", PathConstants.NGINX_ERROR_LOG_PATH);
            }
        }
    }

    /**
     * Loads the listener class by name through the context class loader, so it is wired up only
     * when that class can be found; any failure is logged and startup continues.
     */
    private static

    void registerDeltaAgent() {
        String auListener = "com.zoho.delta.agent.DeltaAgent";
        try {
            LOGGER.log(Level.INFO, "Messenger Framework Registration started");
            Properties props = new Properties();
            props.put("message", "Server Started");
            // newInstance needs an accessible no-argument constructor, and the cast needs the
            // class to implement MessageListener; subscribing before publishing lets this listener
            // be among the receivers of "Server Started".
            MessageListener startupListenerInstance = (MessageListener) Thread.currentThread().getContextClassLoader().loadClass(auListener).newInstance();
            Messenger.subscribe("startupNotification", startupListenerInstance, true,null);
            LOGGER.log(Level.INFO, "Messenger Framework Registration ended");
            Messenger.publish("startupNotification", props);
            LOGGER.log(Level.INFO, "Server started message published to Messenger FW");
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to find class {0} in JVM, disabling AutoUpgrade: {1}", new Object[]{auListener,e});
        }
    }
}

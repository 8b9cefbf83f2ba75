/*
 * For each server name read from configuration, repeatedly posts a status report to the syncstatus
 * endpoint and acts on the reply. The report holds port reachability, the text of the server's
 * server.crt, and, on the first pass only, a sync frequency. A success reply can stop the process,
 * queue log-template sync or a retried log upload on the shared single-thread executor, or start a
 * data sync on a fresh one-thread executor. The loop repeats only for "cert_async" with cert sync
 * enabled or for "data_sync"; anything else, a null reply or an exception moves on to the next
 * server. Once shutdownLogSyncExecutor has run, later submissions are rejected.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.logupload.SupportLogConstants;
import com.me.sgs.logupload.SyncLogTemplates;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StatusSyncTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger("SchedulerLogger");
    /**
     * Key inside message_response.syncstatus whose value, compared to "true" ignoring case, asks
     * this process to stop.
     */
    private static final String IS_SGS_STOP_REQUIRED = "IS_SGS_STOP_REQUIRED";

    /**
     * One worker thread shared by every instance and run, so log-template syncs and retried
     * uploads queue up and run one at a time in submission order, off the status loop's thread.
     */
    private static final ExecutorService LOG_SYNC_EXECUTOR = Executors.newSingleThreadExecutor();
    
    @Override
    public void run() {
        List<String> registeredServers = ServerDetailsUtil.getRegisteredServersFromConf();
        for (String serverName : registeredServers) {
            LOGGER.log(Level.INFO, "Sync Status task invoked for {0} ", serverName);
            final ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            // The name is not restored afterwards, so the thread keeps the last server's name once
            // run returns.
            Thread.currentThread().setName(serverName);
            boolean endSync = false;
            boolean syncTimeUpdated = false;
            // Starts as true so that an exception thrown by enableStatusSyncLogging itself is
            // still logged by the generic catch.
            boolean enableLog = true;
            try {
                enableLog = SchedulerUtil.enableStatusSyncLogging(serverDetails);

                // Set once per JVM to the parent of the canonical working directory; for example,
                // /opt/sgs/bin gives /opt/sgs. WindowsSchedulerTask builds its bin path from this
                // property.
                if (System.getProperty("server.home") == null) {
                    System.setProperty("server.home", new File(".").getCanonicalFile().getParent());
                }

                while (!endSync) {
                    JSONObject requestData = new JSONObject();
                    requestData.put("portStatus", getServerPortStatus(serverDetails));
                    // A missing server.crt throws FileNotFoundException, which reaches the first
                    // catch and resets the integrated server details instead of only logging.
                    requestData.put("serverCertificate", getCertificateFile(serverName));

                    // syncTimeUpdated becomes true at the end of every pass, so only the first
                    // request for each server carries syncFrequency.
                    if (!syncTimeUpdated) {
                        requestData.put("syncFrequency", SchedulerUtil.getSyncFrequency(4, false));
                    }
                    if(WebServerUtil.enableSupportLogUpload(serverDetails)) {
                        // Templates are requested only when the local log-upload settings file is
                        // absent; the value is sent as the string "true" or "false", not as a
                        // boolean.
                        requestData.put("isLogTemplatesSyncNeeded", FileAccessUtil.isFileExists(SupportLogConstants.getLogUploadSettingsJsonPath(serverName)) ? "false" : "true");
                    }

                    JSONObject responseJSON = SchedulerUtil.getDataFromServer("/api/1.4/fwserver/syncstatus", requestData, "POST", serverDetails);
                    if (enableLog) {
                        LOGGER.log(Level.INFO, "Periodic Sync response for server {0} : {1}", new Object[]{serverName, responseJSON});
                    }

                    // If "status" is missing, get throws JSONException; the generic catch handles
                    // it and ends this server's loop.
                    if (responseJSON != null && responseJSON.get("status").equals("success")) {
                        // A successful stop returns from run, so servers later in the list are not
                        // processed in this run.
                        if (stopSGSBasedOnResponse(responseJSON)) {
                            return;
                        }

                        JSONObject syncStatusResponseJSON = responseJSON.getJSONObject("message_response").getJSONObject("syncstatus");
                        String responseStatus = syncStatusResponseJSON.getString("status");

                        boolean supportLogTemplateSyncStatus = syncStatusResponseJSON.optBoolean("syncLogTemplates", false);
                        if (supportLogTemplateSyncStatus) {
                            submitLogTemplateSync(serverName);
                        } else {
                            // A retry is considered only when no template sync was requested.
                            // optString gives "" for an absent key, and parseBoolean("") is false,
                            // so no retry is queued.
                            String retryStatus = FileAccessUtil.readJSONObject(SupportLogConstants.getLogUploadSettingsJsonPath(serverName)).optString("isRetryConfigured");
                            if (Boolean.parseBoolean(retryStatus)) {
                                submitRetryLogUpload(serverName);
                            }
                        }

                        // syncSGSData does not wait, so the next pass's request can go out before
                        // the data sync finishes. Any status other than the two handled here ends
                        // the loop.
                        if (responseStatus.equals("cert_async")) {
                            if (syncCertEnabled(serverName)) {
                                syncSGSData(serverName);
                            } else {
                                LOGGER.log(Level.INFO, "Skipped certificate sync");
                                endSync = true;
                            }
                        } else if (responseStatus.equals("data_sync")) {
                            syncSGSData(serverName);
                        } else {
                        endSync = true;
                        }
                    } else {
                        LOGGER.log(Level.INFO, "Periodic Sync Exception - Server responded NULL");
                        endSync = true;
                    }

                    syncTimeUpdated = true;
                }
            } catch (FileNotFoundException e) {
                // Reached for a missing certificate file or any other FileNotFoundException thrown
                // inside the loop, including from the calls made on each pass.
                LOGGER.log(Level.SEVERE, "Periodic sync exception for {0} ", serverName);
                LOGGER.log(Level.SEVERE, "Going to reset Integrated Server details");
                ServerDetailsUtil.reInitIntegratedServerDetails();
            } catch (Exception e) {
                // When logging is disabled for this server, other exceptions end its loop without
                // any log record.
                if (enableLog) {
                    LOGGER.log(Level.SEVERE, "Periodic sync exception for {0} ", serverName);
                    LOGGER.log(Level.SEVERE, "Periodic Sync Exception", e);
                }
            }
            LOGGER.log(Level.INFO, "Status Sync task ended for {0} ", serverName);
        }
    }

    /**
     * Stops only when the key is present, not JSON null, and equals "true" ignoring case. The
     * result comes from the platform implementation returned by SGSFactoryProvider; false lets run
     * continue. A missing message_response or syncstatus throws JSONException into run's catch.
     */
    private boolean stopSGSBasedOnResponse(final JSONObject responseJSON) {
        if ((responseJSON.getJSONObject("message_response").getJSONObject("syncstatus").has(IS_SGS_STOP_REQUIRED)) && (!responseJSON.getJSONObject("message_response").getJSONObject("syncstatus").isNull(IS_SGS_STOP_REQUIRED)) && responseJSON.getJSONObject("message_response").getJSONObject("syncstatus").getString(IS_SGS_STOP_REQUIRED).equalsIgnoreCase("true")) {
            LOGGER.log(Level.INFO, "SGS stop signal received from central server");
            return SGSFactoryProvider.getStatusSyncTaskImpl().stopSGSBasedOnResponse();
        }
        return false;
    }

    private static void submitLogTemplateSync(final String serverName) {
        // Returns at once. Exceptions are caught and logged inside the job, because the returned
        // Future is not kept and would otherwise hide them.
        LOG_SYNC_EXECUTOR.submit(() -> {
            try {
                Thread.currentThread().setName(serverName);
                new SyncLogTemplates().syncLogTemplates();
            } catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in async log template sync for {0}", serverName);
                LOGGER.log(Level.SEVERE, "Log template sync exception", e);
            }
        });
    }

    private static void submitRetryLogUpload(final String serverName) {
        // Same queue as template sync, so a retry upload waits behind any template sync submitted
        // earlier.
        LOG_SYNC_EXECUTOR.submit(() -> {
            try {
                Thread.currentThread().setName(serverName);
                SyncLogTemplates.supportLogUpload(serverName);
            } catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in async retry log upload for {0}", serverName);
                LOGGER.log(Level.SEVERE, "Retry log upload exception", e);
            }
        });
    }

    /**
     * This method is to shutdown the Executor services
     */
    public static void shutdownLogSyncExecutor() {
        LOG_SYNC_EXECUTOR.shutdown();
    }


    /**
     * Each call starts its own thread and returns without waiting. The task is not kept, so its
     * result is not read here.
     */
    private static void syncSGSData(String serverName) {
        FutureTask syncDataTask = new FutureTask<>(new SyncDataCallableTask(serverName));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(syncDataTask);
        // Let the worker thread end once the submitted task has finished
        executor.shutdown();
    }

    private static boolean syncCertEnabled(String serverName) {
        Properties props = WebServerUtil.getWebServerProperties(serverName);
        // parseBoolean of an absent property (null) is false, so sync is enabled only by an
        // explicit "true", case-insensitive.
        if (Boolean.parseBoolean(props.getProperty("synccert.enable"))) {
            return true;
        }
        return false;
    }

    /**
     * Returns a map of "tcpPort" and "wssPort" to booleans. A protocol whose forwarding is
     * disabled is reported as reachable (true).
     */
    private static Map getServerPortStatus(ServerDetailsMeta serverDetails) throws Exception {
        new ForwardingServerConfiguratorImpl().setServerDetails(false, serverDetails.serverName);
        SGSConfigurationUtil sgsConfigurationDetails = SGSConfigurationUtil.getInstance();

        Map portReachability = new HashMap();
        boolean wssPortReachable = true;
        boolean tcpPortReachable = true;

        LOGGER.info("Server Details : Name :" + serverDetails.serverName + " tcp port "
                + serverDetails.tcpPort + " wss Port " + serverDetails.websocketPort
                + " Forwarding Enabled : TCP: " + sgsConfigurationDetails.isTcpForwardingEnabled() + " WSS : " + sgsConfigurationDetails.isWebsocketForwardingEnabled());

        if (sgsConfigurationDetails.isTcpForwardingEnabled()) {
            tcpPortReachable = PortControllerUtil.isServerListening(serverDetails.serverName, serverDetails.tcpPort);
        }
        if (sgsConfigurationDetails.isWebsocketForwardingEnabled()) {
            wssPortReachable = PortControllerUtil.isServerListening(serverDetails.serverName, serverDetails.websocketPort);
        }

        String backUpServerName = WebServerUtil.getWebServerProperty(serverDetails.serverName, "backup.central.server");
        // The backup is tried only when both flags are false. For example, with TCP enabled and
        // down but WSS disabled, wss stays true and the backup is skipped. Backup results replace
        // the main server's.
        if (backUpServerName != null && !tcpPortReachable && !wssPortReachable) {
            LOGGER.log(Level.INFO, "Since Main Server is not working... So trying with backup server : {0}", backUpServerName);
            if (sgsConfigurationDetails.isTcpForwardingEnabled()) {
                tcpPortReachable = PortControllerUtil.isServerListening(backUpServerName, serverDetails.tcpPort);
            }
            if (sgsConfigurationDetails.isWebsocketForwardingEnabled()) {
                wssPortReachable = PortControllerUtil.isServerListening(backUpServerName, serverDetails.websocketPort);
            }
        }
        portReachability.put("wssPort", wssPortReachable);
        portReachability.put("tcpPort", tcpPortReachable);

        LOGGER.log(Level.INFO, "Port Reachable status details - isTCPPortReachable : {0}, isWSSPortReachable : {1}", new Object[]{tcpPortReachable, wssPortReachable});
        return portReachability;
    }

    /**
     * Reads the whole file in 500-char chunks until read returns -1. The path is plain
     * concatenation, so the folder string must end with a separator.
     */
    private static String getCertificateFile(String serverName) throws IOException {
        StringBuilder strBuilder = new StringBuilder();

        String crtFilePath = NginxConfigurationUtil.getNginxConfFolder(serverName) + "server.crt";
        try (FileReader crtReader = new FileReader(crtFilePath);) {
            int read = 0;
            char[] chBuf = new char[500];
            while ((read = crtReader.read(chBuf)) > -1) {
                strBuilder.append(chBuf, 0, read);
            }
        }
        return strBuilder.toString();
    }
}

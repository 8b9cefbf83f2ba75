/*
 * Pulls log-upload configuration from the server with a POST call, writes each JSON document the
 * response carries into the server's log-upload directory, and reconciles the retry file with the
 * current task list. syncLogTemplates drives the steps in order: the directory and files first,
 * then the manual-retry file, then the retry file, and finally an upload through
 * LogArchieveUploader when a task list or manual-retry list arrived. The server name is the
 * current thread's name, and manageRetryLogJson reads it again the same way, so both match only
 * because they run on one thread. Failures are logged, not rethrown.
 */
package com.me.sgs.logupload;

import com.calvodex.dmfs.scheduler.SchedulerUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLogTemplates {

    private static final Logger LOGGER = Logger.getLogger(SyncLogTemplates.class.getName());

    /**
     * The thread name serves as the server key for the request details and for every file path
     * used below.
     */
    public void syncLogTemplates() {

        String serverName = Thread.currentThread().getName();

        try {
            JSONObject responseObject = SchedulerUtil.getDataFromServer("/emsapi/secure-gateway-server/syncLogTemplates", null, "POST", ServerDetailsUtil.fetchServerSpecificDetails(serverName));

            // A null response means nothing is written and no upload starts.
            if (responseObject == null) {
                return;
            }

            JSONObject sgsTasklist = processResponseFiles(responseObject, serverName);

            boolean isSGSTaskListModified = determineTaskListModified(responseObject);


            // Together with isSGSTaskListModified this flag is true exactly when the response has
            // the task list or the manual-retry list; when both are present, the first flag is
            // false but this one is true, so one upload still follows.
            boolean isManualTaskListModified = processManualRetryFile(responseObject, serverName);
            // The manual-retry value is a JSON array held as a string; when absent, an empty array
            // is passed, so every untracked task-list id gets a retry entry.
            manageRetryLogJson( sgsTasklist,
                                responseObject.has("sgs-manual-retry.json") ? new JSONArray(responseObject.getString("sgs-manual-retry.json")) : new JSONArray()
            );

            if (isManualTaskListModified || isSGSTaskListModified) {

                supportLogUpload(serverName);
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while getting data from server", e);
        }

    }

    /**
     * The directory is created first so the writes below have a parent; returns the stored task
     * list when the response has none.
     */
    private JSONObject processResponseFiles(JSONObject responseObject, String serverName) throws Exception {
        if (!FileAccessUtil.isFileExists(SupportLogConstants.getLogUploadDirectory(serverName))) {
            FileAccessUtil.createDirectory(SupportLogConstants.getLogUploadDirectory(serverName));
        }
        processSgsMetaFile(responseObject, serverName);
        processLogUploadSettingsFile(responseObject, serverName);
        return processSgsTaskListFile(responseObject, serverName);
    }

    private void processSgsMetaFile(JSONObject responseObject, String serverName) throws Exception {
        if (responseObject.has("sgs-meta.json")) {
            FileAccessUtil.createAndWriteDataInFile(SupportLogConstants.getSgsMetaJsonPath(serverName), responseObject.getString("sgs-meta.json"));
        }
    }

    private void processLogUploadSettingsFile(JSONObject responseObject, String serverName) throws Exception {
        if (!responseObject.has("log-upload-settings.json")) {
            return;
        }
        JSONObject logUploadSettings = SupportLogUploadUtil.encryptLogUploadSettingsPIIData(responseObject.getString("log-upload-settings.json"));
        FileAccessUtil.createAndWriteDataInFile(SupportLogConstants.getLogUploadSettingsJsonPath(serverName), logUploadSettings.toString(4));
    }

    private JSONObject processSgsTaskListFile(JSONObject responseObject, String serverName) throws Exception {
        if (!responseObject.has("sgs-task-list.json")) {
            // With no task list in the response, the stored file is read back, so reconciliation
            // still runs against the last known list.
            return FileAccessUtil.readJSONObject(SupportLogConstants.getSGSTaskListJsonPath(serverName));
        }

        // The caller reconciles against the object returned by encryptTaskListData, not the raw
        // response string.
        JSONObject sgsTasklist = SupportLogUploadUtil.encryptTaskListData(responseObject.getString("sgs-task-list.json"));
        FileAccessUtil.createAndWriteDataInFile(SupportLogConstants.getSGSTaskListJsonPath(serverName), sgsTasklist.toString(4));

        return sgsTasklist;
    }

    private boolean determineTaskListModified(JSONObject responseObject) {

        return responseObject.has("sgs-task-list.json") && !responseObject.has("sgs-manual-retry.json");
    }

    private boolean processManualRetryFile(JSONObject responseObject, String serverName) throws Exception {
        if (!responseObject.has("sgs-manual-retry.json")) {
            return false;
        }
        // The file is created only when missing, then written with the response value.
        createManualRetryFileIfNotExists(serverName);
        FileAccessUtil.createAndWriteDataInFile(SupportLogConstants.getSgsManualRetryJsonPath(serverName), responseObject.getString("sgs-manual-retry.json"));
        return true;
    }

    private void createManualRetryFileIfNotExists(String serverName) throws Exception {
        String filePath = SupportLogConstants.getSgsManualRetryJsonPath(serverName);
        if (!FileAccessUtil.isFileExists(filePath)) {
            FileAccessUtil.createNewFile(filePath);
        }
    }

    /**
     * Uploader exceptions are logged with the server name and swallowed, so a failed upload leaves
     * the files already written in place.
     */
    public static void supportLogUpload(String serverName) {
        try {
            new LogArchieveUploader(serverName).call();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during support log upload for {0}", serverName);
            LOGGER.log(Level.SEVERE, "Support log upload exception", e);
        }
    }

    /**
     * Works in two passes: ids missing from the task list are dropped, then task-list ids that are
     * neither tracked nor manually retried are added. Example: retry file {A,B}, task list
     * {B,C,D}, manual list [D] removes A, keeps B's existing entry, adds C with retryCount 0 and
     * skips D.
     */
    private static void manageRetryLogJson(JSONObject taskList, JSONArray manualRetryArray) {
        try {
            String serverName = Thread.currentThread().getName();

            List<Object> manualRetryIds = manualRetryArray.toList();

            JSONObject retryLogUpload = FileAccessUtil.readJSONObject(SupportLogConstants.getRetryLogUploadJsonPath(serverName));

            Iterator<String> issueIds = retryLogUpload.keySet().iterator();

            JSONObject newRetryConfig = new JSONObject();
            // Every added id gets this one config object; it is serialized at the end, so each is
            // written with the same values.
            newRetryConfig.put("retryCount", 0);
            newRetryConfig.put("isRetryApplicable", true);

            // Removals are collected first so the key set is not changed while its iterator is in
            // use.
            Set<String> removableIssueIds = new HashSet<>();

            while (issueIds.hasNext()) {

                String issueId = issueIds.next();

                if (!taskList.has(issueId)) {
                    removableIssueIds.add(issueId);
                }
            }

            for (String issueIdToBeRemove : removableIssueIds) {
                retryLogUpload.remove(issueIdToBeRemove);
            }

            issueIds = taskList.keySet().iterator();

            while (issueIds.hasNext()) {

                String issueId = issueIds.next();
                if (!retryLogUpload.has(issueId) && !manualRetryIds.contains(issueId)) {
                    retryLogUpload.put(issueId, newRetryConfig);
                }
            }
            FileAccessUtil.createAndWriteDataInFile(SupportLogConstants.getRetryLogUploadJsonPath(serverName), retryLogUpload.toString(4));
        } catch (Exception e) {
            // The wrapped failure reaches the catch in syncLogTemplates, which logs it and skips
            // the upload decision.
            throw new RuntimeException(e);
        }
    }
}

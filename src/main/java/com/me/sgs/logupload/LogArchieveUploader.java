/*
 * Runs one pass of support-log uploading for a single server. It loads the log-upload JSON
 * documents into a shared container, works through the scheduled retry issues and then the
 * manually requested ones, and finally persists retry state and cleans up. Every issue goes
 * through logUploadCoreLogic: reset the container's IssueDetails, gate on retry eligibility,
 * collect files from the templates, check disk space, zip, then either upload directly or attach
 * the zip to the status post. The per-issue status lives in the shared IssueDetails and each step
 * overwrites it, so the last writer decides what finalizeIssueProcessing posts. The thread is
 * renamed to the server name first, and later code reads that name back to pick server details and
 * file paths.
 */
package com.me.sgs.logupload;

import com.calvodex.dmfs.scheduler.SchedulerUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogArchieveUploader implements Callable {

    private static final Logger LOGGER = Logger.getLogger(LogArchieveUploader.class.getName());
    /**
     * Loaded fresh at the start of each call, and read and mutated by every helper. Its
     * IssueDetails is replaced for each issue, so only one issue is in flight at a time.
     */
    private SupportLogJsonContainer supportLogJsonFiles;
    /**
     * Both this and totalRetryCount are set by getIssueIds from the log-upload settings. The
     * scheduled pass must therefore run before the on-demand pass, which reads them too.
     */
    private boolean isRetryConfigured;
    private int totalRetryCount;
    private final String serverName;

    public LogArchieveUploader(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Synchronized so two calls on the same instance cannot interleave on the shared container and
     * fields. The thread is renamed before anything else because later code takes the server name
     * from Thread.currentThread().getName().
     */
    @Override
    public synchronized Object call() {
        try {
            Thread.currentThread().setName(serverName);
            supportLogJsonFiles = SupportLogUploadUtil.getSupportLogJsonObject();
            uploadLog();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Unable to read the json files", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured while posting logs to server", e);
        }
        return null;
    }

    /**
     * Posts a second status after a failed or rejected post. On-demand calls return at once, so
     * they neither touch the retry counter nor post again. When retries are configured, the
     * counter update runs first and eligibility is re-evaluated after it. The status sent is then
     * retryLogUpload while the issue still qualifies and logUploadFailed otherwise.
     */
    private void updateRetryLogStatus(JSONObject responseObject, boolean isOnDemandRetryCall) {
        try {
            if (isOnDemandRetryCall) {
                return;
            }
            if (isRetryConfigured) {
                // Update retryLogCount.
                SupportLogUploadUtil.updateLogRetry(supportLogJsonFiles);
            }
            if (isRetryConfigured && isRetryNeededForIssueId(isOnDemandRetryCall)) {
                responseObject.put(SupportLogConstants.STATUS, "retryLogUpload");
                SchedulerUtil.getDataFromServer("/emsapi/secure-gateway-server/supportLogUpload", responseObject, "POST", ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()));
            } else {
                responseObject.put(SupportLogConstants.STATUS, "logUploadFailed");
                SchedulerUtil.getDataFromServer("/emsapi/secure-gateway-server/supportLogUpload", responseObject, "POST", ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cached exception inside updateRetryLogStatus ", e);
        }
    }

    /**
     * Turns off automatic retry for the current issue after a successful post or a disk-space
     * failure. When the configuration object came from the retry map, it is changed in place;
     * finalizeIssueProcessing still writes it back under the issue id.
     */
    private void disableRetryLogUpload(boolean isOnDemandRetryCall) {
        if (isOnDemandRetryCall) {
            return;
        }
        // Sending status value as success. Need to disable auto retry for that particular ticket.
        // Disable retry by updating retryLogUpload.json.
        JSONObject retryConfigurationForIssueId = supportLogJsonFiles.getIssueDetails().getRetryLogConfiguration();
        if (retryConfigurationForIssueId != null) {
            retryConfigurationForIssueId.put(SupportLogConstants.IS_RETRY_APPLICABLE, false);
        } else {
            // Creating new JSONObject if retry-log-upload.json doesn't hold details of particular issueIds.
            JSONObject retryConfJson = new JSONObject();
            retryConfJson.put(SupportLogConstants.IS_RETRY_APPLICABLE, false);
            retryConfJson.put(SupportLogConstants.RETRY_COUNT, 1);
            supportLogJsonFiles.getIssueDetails().setRetryLogConfiguration(retryConfJson);
        }
    }

    /**
     * When the util reports no space, returns false with status diskSpaceUnavailable and disables
     * automatic retry. The caller returns inside its try block, so its finally block still posts
     * that status.
     */
    private boolean isBasicLogUploadCriteriaSatisfied(boolean isOnDemandRetryCall) {
        // Disk space checking
        boolean isDiskAvailable = SupportLogUploadUtil.isDiskSpaceAvailable();
        if (!isDiskAvailable) {
            supportLogJsonFiles.getIssueDetails().setStatus("diskSpaceUnavailable");
            disableRetryLogUpload(isOnDemandRetryCall);
            LOGGER.log(Level.WARNING, " Disk space exhausted while uploading supportlog");
        }
        return isDiskAvailable;
    }

    /**
     * Decides whether the current issue should be processed and records the answer in its status.
     * On-demand calls always qualify. Otherwise retry must be marked applicable and the stored
     * retryCount must be below totalRetryCount; a missing retryCount defaults to totalRetryCount
     * and so fails. For example, with totalRetryCount 3, a retryCount of 2 gives retryLogUpload
     * and a retryCount of 3 gives logUploadFailed.
     */
    private boolean isRetryNeededForIssueId(boolean isOnDemandRetryCall) {
        if (isOnDemandRetryCall) {
            return true;
        }
        // Never null on the scheduled path, because prepareIssueDetails falls back to an empty
        // object; an empty object yields false.
        JSONObject retryLogForIssueId = supportLogJsonFiles.getIssueDetails().getRetryLogConfiguration();
        if (retryLogForIssueId.optBoolean(SupportLogConstants.IS_RETRY_APPLICABLE, false) && totalRetryCount > retryLogForIssueId.optInt(SupportLogConstants.RETRY_COUNT, totalRetryCount)) {
            supportLogJsonFiles.getIssueDetails().setStatus("retryLogUpload");
            return true;
        } else {
            supportLogJsonFiles.getIssueDetails().setStatus("logUploadFailed");
            return false;
        }
    }
    
    /**
     * A null or empty file list for the sub-component means the whole folder is scanned
     * recursively; it is always null when subComponentId is null. The files found are added to the
     * issue's file set, which the first sub-component with files creates.
     */
    private void generateFileListToUpload(JSONObject subComponentTemplate, String subComponentId, JSONObject filesList)
    {
        JSONArray files;
        String folder = subComponentTemplate.getString(SupportLogConstants.FOLDER);
        // A missing files map and a missing entry for this sub-component both give null, which
        // leads to a full folder scan.
        JSONArray fileArray = ((filesList != null) && filesList.has(subComponentId)) ? filesList.getJSONArray(subComponentId) : null;
        // if files are defined in the template, start processing them otherwise fallback to scanning whole folders recursively and get
        // all files.
        files = (fileArray != null && !fileArray.isEmpty()) ? SupportLogUploadUtil.getGivenFilesAndFolders(folder, fileArray) : SupportLogUploadUtil.getAllFilesAsArray(folder);
        // A sub-component that yields no files leaves the file set untouched. An issue whose
        // sub-components all yield nothing therefore keeps it null.
        if (!files.isEmpty()) {
            if (supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed() == null) {
                supportLogJsonFiles.getIssueDetails().setFilesToBeCompressed(new JSONObject());
            }
            SupportLogUploadUtil.addFilesToJSONObject(supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed(), folder, files);
        }
    }

    /**
     * Cleanup is attempted in the finally block even when a pass throws, so the retry map is
     * saved, the manual retry list emptied and the zip directory removed. An IOException from
     * cleanup itself escapes to call.
     */
    private void uploadLog() throws IOException {
        try {
            initializeUploadDirectory();
            // Must run before the on-demand pass: through getIssueIds it sets isRetryConfigured
            // and totalRetryCount, which the on-demand pass also uses.
            doRetryForlogUpload();
            doOnDemandRetryForlogUpload();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cached exception inside uploadLog ", e);
        } finally{
            cleanUpAndPersistRetryLogs();
        }
    }

    private void doOnDemandRetryForlogUpload() {
        // Each entry is cast to String. A non-string entry throws out of the loop and skips the
        // remaining ids, though cleanup still runs.
        for (Object issueId : supportLogJsonFiles.getManualRetryTaskList()) {
            logUploadCoreLogic((String) issueId, true);
        }
    }

    private void doRetryForlogUpload() {
        List<String> issueIds = getIssueIds();
        for (String issueId : issueIds) {
            logUploadCoreLogic(issueId, false);
        }
    }

    /**
     * Returns before the try block when the issue is not eligible, so nothing is posted for it.
     * Any return or exception after that point still reaches finalizeIssueProcessing.
     */
    private void logUploadCoreLogic(String issueId, boolean isOnDemandRetryCall) {
        String ticketId;
        String zipStorePath;
        JSONObject responseObject = new JSONObject();
        // Replaces the shared IssueDetails, so status and files from the previous issue cannot
        // carry into this one.
        prepareIssueDetails(issueId, isOnDemandRetryCall);
        if (!isRetryNeededForIssueId(isOnDemandRetryCall)) {
            return;
        }
        try {
            ticketId = getTicketId(issueId);
            if (!isBasicLogUploadCriteriaSatisfied(isOnDemandRetryCall)) {
                return;
            }
            zipStorePath = getZipStorePath(ticketId, issueId);
            // processIssue only sets the status and, for a server upload, the data field; the post
            // itself happens in finalizeIssueProcessing.
            processIssue(issueId, zipStorePath, responseObject);
        } catch (Exception e) {
            logUploadFailure(issueId, e);
        } finally{
            finalizeIssueProcessing(issueId, responseObject, isOnDemandRetryCall);
        }
    }

    private void initializeUploadDirectory() throws IOException {
        SupportLogUploadUtil.createIfNotExist(SupportLogConstants.ZIP_LOGS_LOCATION);
    }

    private List<String> getIssueIds() {
        // optString gives an empty string for an absent key, and parseBoolean turns that into
        // false. Retries are therefore off unless the setting is the text true in any letter case.
        isRetryConfigured = Boolean.parseBoolean(supportLogJsonFiles.getLogUploadSettings().optString(SupportLogConstants.IS_RETRY_CONFIGURED));
        totalRetryCount = SupportLogUploadUtil.getTotalRetryCount(supportLogJsonFiles.getLogUploadSettings());
        return SupportLogUploadUtil.getIssueIds(supportLogJsonFiles.getSgsTaskList());
    }

    private void prepareIssueDetails(String issueId, boolean isOnDemandRetryCall) {
        // Status starts as logUploadFailed, so any early exit reports failure unless a later step
        // sets something else.
        supportLogJsonFiles.setIssueDetails(new IssueDetails.Builder().setIssueId(issueId).
                setStatus("logUploadFailed").build());
        if (!isOnDemandRetryCall) {
            // For scheduled issues, the stored object is used by reference when present, so
            // in-place edits reach the retry map; a missing one becomes a new empty object.
            // On-demand issues get no configuration here.
            supportLogJsonFiles.getIssueDetails().setRetryLogConfiguration(supportLogJsonFiles.getRetryLogUpload().optJSONObject(issueId, new JSONObject()));
        }
    }

    /**
     * Throws a JSONException if the issue id is not in the task list. Using get(...).toString()
     * accepts both numeric and string ticket ids.
     */
    private String getTicketId(String issueId) {
        return supportLogJsonFiles.getSgsTaskList().getJSONObject(issueId).get(SupportLogConstants.TICKET_ID).toString();
    }

    private String getZipStorePath(String ticketId, String issueId) {
        // Example: ticket 42 and issue 7 give ZIP_STORE_PATH followed by 42_7.zip, that is
        // supportLogUpload_42_7.zip inside the compressed-logs directory.
        return SupportLogConstants.ZIP_STORE_PATH.concat(ticketId).concat("_").concat(issueId).concat(".zip");
    }

    private void processIssue(String issueId, String zipStorePath, JSONObject responseObject) throws Exception {
        JSONObject issue = supportLogJsonFiles.getSgsTaskList().getJSONObject(issueId);
        String issueTemplateId = issue.getString(SupportLogConstants.ISSUE_TEMPLATE_ID);
        // OTHER_ISSUES, matched in any letter case, lists its own sub-components, and each is
        // scanned as a whole folder. Any other id names a template in the metadata.
        if (issueTemplateId.equalsIgnoreCase("OTHER_ISSUES")) {
            handleCustomIssues(issue);
        } else {
            handleTemplateIssues(issueTemplateId);
        }
        if (supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed() == null || supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed().isEmpty()) {
            logEmptyFiles(getTicketId(issueId));
            return;
        }
        // Free space must exceed twice the total size of the selected files. For example, a total
        // of 500 needs more than 1000 free on the partition holding SERVER_HOME.
        long filesSize = SupportLogUploadUtil.getTotalSize(supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed()) * 2L;
        File file = new File(SupportLogConstants.SERVER_HOME);
        boolean isSpaceAvailableForCompression = (file.getFreeSpace() > filesSize);
        // Unlike the earlier disk check, this path does not disable retry, so with retries
        // configured the issue can still be posted as retryLogUpload.
        if (!isSpaceAvailableForCompression) {
            supportLogJsonFiles.getIssueDetails().setStatus("diskSpaceUnavailable");
            LOGGER.log(Level.WARNING, "Disk space exhausted while uploading supportlog");
            return;
        }
        // Compress the selected files into the zip store path
        SupportLogUploadUtil.zipFolder(supportLogJsonFiles.getIssueDetails().getFilesToBeCompressed(), zipStorePath);
        handleDirectOrServerUpload(issueId, zipStorePath, responseObject);
    }

    private void handleCustomIssues(JSONObject issue) {
        JSONArray subComponents = issue.getJSONArray(SupportLogConstants.SUB_COMPONENTS);
        for (Object component : subComponents) {
            // getJSONObject throws if a listed sub-component is missing from the metadata, which
            // fails the whole issue. The template path below skips unknown ids instead.
            JSONObject subComponentTemplate = supportLogJsonFiles.getSgsMeta().getJSONObject(SupportLogConstants.SUB_COMPONENTS).getJSONObject((String) component);
            generateFileListToUpload(subComponentTemplate, null, null);
        }
    }

    private void handleTemplateIssues(String issueTemplateId) {
        JSONObject templatesObject = supportLogJsonFiles.getSgsMeta().getJSONObject(SupportLogConstants.TEMPLATES);
        JSONObject issueTemplate = templatesObject.getJSONObject(issueTemplateId);
        JSONObject filesList = issueTemplate.getJSONObject(SupportLogConstants.FILES);
        for (String subComponentId : filesList.keySet()) {
            JSONObject subComponentTemplate = supportLogJsonFiles.getSgsMeta().getJSONObject(SupportLogConstants.SUB_COMPONENTS).optJSONObject(subComponentId);
            if (subComponentTemplate != null) {
                generateFileListToUpload(subComponentTemplate, subComponentId, filesList);
            }
        }
    }

    /**
     * Tries the direct upload first when it is allowed, and a successful direct upload keeps the
     * status set just before that call. If direct upload is not allowed or returns false, the zip
     * is checked against the size limit. If small enough, it is attached to the response as data
     * with status logUploadedToServer.
     */
    private void handleDirectOrServerUpload(String issueId, String zipStorePath, JSONObject responseObject) throws Exception {
        boolean isDirectUpload = isDirectUploadAllowed();
        boolean isDirectUploadSuccess = false;
        if (isDirectUpload) {
            supportLogJsonFiles.getIssueDetails().setStatus("logUploadToBonitas");
            isDirectUploadSuccess = SupportLogUploadUtil.directLogUpload(issueId, zipStorePath, supportLogJsonFiles.getLogUploadSettings(), supportLogJsonFiles.getSgsTaskList());
        }
        if (!isDirectUploadSuccess) {
            long maxFileSize = getMaxFileSize();
            // A zip over the limit gets nothing attached and status maxSizeExceeded; with a limit
            // of 0, every non-empty zip ends up here.
            if (Files.size(Paths.get(zipStorePath)) > maxFileSize) {
                supportLogJsonFiles.getIssueDetails().setStatus("maxSizeExceeded");
            } else {
                File zipFile = SupportLogUploadUtil.getZipFile(zipStorePath);
                supportLogJsonFiles.getIssueDetails().setStatus("logUploadedToServer");
                responseObject.put("data", zipFile);
            }
        }
    }

    private boolean isDirectUploadAllowed() {
        return supportLogJsonFiles.getLogUploadSettings().has(SupportLogConstants.ALLOW_DIRECT_UPLOAD) && supportLogJsonFiles.getLogUploadSettings().optBoolean(SupportLogConstants.ALLOW_DIRECT_UPLOAD);
    }

    /**
     * optLong gives 0 when the key is absent from componentFileSizeLimits, and getJSONObject
     * throws when that object itself is absent.
     */
    private long getMaxFileSize() {
        return supportLogJsonFiles.getLogUploadSettings().getJSONObject("componentFileSizeLimits").optLong("2002");
    }

    private void logUploadFailure(String issueId, Exception e) {
        supportLogJsonFiles.getIssueDetails().setStatus("logUploadFailed");
        LOGGER.log(Level.SEVERE, "Exception inside uploadLog for issueId: {0}, {1}", new Object[]{issueId, e});
    }

    /**
     * Posts the final status for the issue and updates retry state. When retries are configured
     * and the issue is still eligible, any non-success status is replaced by retryLogUpload before
     * posting. Retry is disabled only when the server answers uploadStatus success and the posted
     * status was a success status; every other outcome goes through updateRetryLogStatus.
     * Exceptions are logged so the loop goes on to the next issue.
     */
    private void finalizeIssueProcessing(String issueId, JSONObject responseObject, boolean isOnDemandRetryCall) {
        responseObject.put("issueId", supportLogJsonFiles.getIssueDetails().getIssueId());
        responseObject.put("status", supportLogJsonFiles.getIssueDetails().getStatus());
        try {
            // Post the log upload status to the server
            if (isRetryConfigured && isRetryNeededForIssueId(isOnDemandRetryCall) && !(Arrays.asList("logUploadedToServer", "logUploadToBonitas").contains(responseObject.get("status")))) {
                LOGGER.log(Level.INFO, "Logupload failed for ticket: {0} , {1}", new Object[]{getTicketId(issueId), responseObject.get("status")});
                responseObject.put("status", "retryLogUpload");
            }
            JSONObject serverResponse = SchedulerUtil.getDataFromServer("/emsapi/secure-gateway-server/supportLogUpload", responseObject, "POST", ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()));
            if (isServerResponseSuccess(serverResponse) && Arrays.asList("logUploadedToServer", "logUploadToBonitas").contains(responseObject.get("status"))) {
                disableRetryLogUpload(isOnDemandRetryCall);
                LOGGER.log(Level.INFO, "Logs status posted successfully for ticket: {0}", getTicketId(issueId));
            } else {
                LOGGER.log(Level.INFO, "Logs status not posted: {0}", getTicketId(issueId));
                updateRetryLogStatus(responseObject, isOnDemandRetryCall);
            }
            // Writes the configuration back under the issue id. This is what puts a newly created
            // configuration object into the retry map that cleanup persists.
            supportLogJsonFiles.getRetryLogUpload().put(issueId, supportLogJsonFiles.getIssueDetails().getRetryLogConfiguration());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while posting final log upload response", e);
        }
    }

    private boolean isServerResponseSuccess(JSONObject serverResponse) {
        // Needs the uploadStatus key with the value success in any letter case.
        return (serverResponse.has("uploadStatus") && serverResponse.getString("uploadStatus").equalsIgnoreCase("success"));
    }

    /**
     * The server name comes from the thread name set in call. The retry file is rewritten only
     * when equals reports it differs from the in-memory map. The manual retry file is emptied, so
     * listed ids are not picked up again by the next pass. The compressed-logs directory, with
     * every zip made in this pass, is deleted.
     */
    private void cleanUpAndPersistRetryLogs() throws IOException {
        String serverName = Thread.currentThread().getName();
        // Update retry-log-upload file
        JSONObject retryLogUpload = FileAccessUtil.readJSONObject(SupportLogConstants.getRetryLogUploadJsonPath(serverName));
        if (!retryLogUpload.equals(supportLogJsonFiles.getRetryLogUpload())) {
            FileAccessUtil.writeDataInFile(SupportLogConstants.getRetryLogUploadJsonPath(serverName), supportLogJsonFiles.getRetryLogUpload().toString());
        }

        // Resetting manual retry json file
        JSONArray manualRetryLogUpload = FileAccessUtil.readJSONArray(SupportLogConstants.getSgsManualRetryJsonPath(serverName));
        if (!manualRetryLogUpload.isEmpty()) {
            FileAccessUtil.writeDataInFile(SupportLogConstants.getSgsManualRetryJsonPath(serverName), new JSONArray().toString());
        }
        // Cleanup "compressed_logs" directory.
        Path path = Paths.get(SupportLogConstants.ZIP_LOGS_LOCATION);
        if (Files.exists(path)) {
            FileAccessUtil.deleteFolder(path.toFile());
            LOGGER.log(Level.INFO, "Compressed logs directory deleted");
        }
    }

    /**
     * Used when no sub-component produced any files; the issue is then reported as failed.
     */
    private void logEmptyFiles(String ticketId) {
        LOGGER.log(Level.INFO, "Log files selected for server upload are empty: {0}", ticketId);
        supportLogJsonFiles.getIssueDetails().setStatus("logUploadFailed");
    }
}

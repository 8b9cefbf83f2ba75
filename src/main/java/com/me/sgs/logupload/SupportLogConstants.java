/*
 * Holds the file names, JSON keys, multipart parameter names and directory paths shared by the
 * support-log upload code. The helpers build each per-server JSON file path inside a single
 * log_templates directory for that server.
 */
package com.me.sgs.logupload;

import com.me.sgs.constants.PathConstants;

import java.io.File;

public class SupportLogConstants {
    //Folder structure
    public static final String SERVER_HOME = System.getProperty("server.home");
    /**
     * SERVER_HOME comes from the server.home system property, read once when the class loads, and
     * both data paths here are built on it.
     */
    public static final String LOG_COMPRESS_PATH = SERVER_HOME + File.separator + "data" + File.separator + "sgs_logs";
    public static final String LOG_TEMPLATES = "log_templates";
    //JSON file names
    public static final String SGS_META_JSON = "sgs-meta.json";
    public static final String SGS_MANUAL_RETRY_JSON = "sgs-manual-retry.json";
    public static final String SGS_TASK_LIST_JSON = "sgs-task-list.json";
    public static final String LOG_UPLOAD_SETTINGS_JSON = "log-upload-settings.json";
    public static final String RETRY_LOG_UPLOAD_JSON = "retry-log-upload.json";
    //JSON key values
    public static final String BONITAS_URL = "bonitasAPIUrl";
    public static final String ALLOW_DIRECT_UPLOAD = "allowDirectUploadToBonitas";
    public static final String RETRY_CONFIG = "retryConfig";
    public static final String IS_RETRY_CONFIGURED = "isRetryConfigured";
    public static final String SUPPORT_EMAIL_ID = "supportEmailId";
    public static final String FILES = "files";
    public static final String FOLDER = "folderPath";
    public static final String ISSUE_TEMPLATE_ID = "issueTemplateId";
    public static final String CONTACT_EMAIL_ID = "contactEmailId";
    public static final String TICKET_ID = "ticketId";
    public static final String ISSUE_CREATED_ON = "issueCreatedOn";
    // Compressed file loc
    public static final String ZIP_LOGS_LOCATION = SERVER_HOME + File.separator + "data" + File.separator + "compressed_logs";
    /**
     * This is a file-name prefix inside the compressed-logs directory, not a directory. The
     * uploader appends the ticket id, an underscore, the issue id and .zip, and deletes the whole
     * compressed-logs directory after each pass.
     */
    public static final String ZIP_STORE_PATH = ZIP_LOGS_LOCATION + File.separator + "supportLogUpload_";
    //Multipart paramater names
    public static final String UPLOAD_FILE = "uploadfile";
    public static final String FROM_ADDRESS = "fromaddress";
    public static final String TO_ADDRESS = "toaddress";
    public static final String MAX_TIME_ALLOWED_TO_UPLOAD_LOGS = "maxTimeAllowedToUploadLogs";
    public static final String SUB_COMPONENTS = "subComponents";
    public static final String TEMPLATES = "templates";
    public static final String ISSUE_ID = "issueId";
    /**
     * STATUS is the key updateRetryLogStatus writes into the status object it posts.
     */
    public static final String STATUS = "status";
    /**
     * Same string as the key the uploader reads under componentFileSizeLimits to get the maximum
     * zip size.
     */
    public static final String COMPONENT_ID = "2002";
    public static final String UPLOAD_STATUS = "uploadStatus";
    /**
     * RETRY_COUNT and IS_RETRY_APPLICABLE are the per-issue fields in the retry map that decide
     * whether a scheduled issue is processed again.
     */
    public static final String RETRY_COUNT = "retryCount";
    public static final String IS_RETRY_APPLICABLE = "isRetryApplicable";
    public static final String RETRY_DURING_REFRESH = "retryDuingRefresh";
    public static final String TOTAL_RETRIES = "totalRetries";

    /**
     * this method would return sgs-meta.json path
     */
    public static String getSgsMetaJsonPath(String serverName) {
        return getLogUploadDirectory(serverName) + File.separator + SGS_META_JSON;
    }

    /**
     * this method would return sgs-manual-retry.json path
     */
    public static String getSgsManualRetryJsonPath(String serverName) {
        return getLogUploadDirectory(serverName) + File.separator + SGS_MANUAL_RETRY_JSON;
    }

    /**
     * this method would return sgs-task-list.json path
     */
    public static String getSGSTaskListJsonPath(String serverName) {
        return getLogUploadDirectory(serverName) + File.separator + SGS_TASK_LIST_JSON;
    }

    /**
     * this method would return log-upload-settings.json path
     */
    public static String getLogUploadSettingsJsonPath(String serverName) {
        return getLogUploadDirectory(serverName) + File.separator + LOG_UPLOAD_SETTINGS_JSON;
    }

    /**
     * this method would return retry-log-upload.json path
     */
    public static String getRetryLogUploadJsonPath(String serverName) {
        return getLogUploadDirectory(serverName) + File.separator + RETRY_LOG_UPLOAD_JSON;
    }
    
    /**
     * Joins SERVERS_CONF_DIRECTORY and the server name with no separator between them, so that
     * constant must end with one. Example: a base of conf/servers/ and server s1 give
     * conf/servers/s1/log_templates, with sgs-meta.json directly inside it.
     */
    public static String getLogUploadDirectory(String serverName) {
        return PathConstants.SERVERS_CONF_DIRECTORY + serverName + File.separator + LOG_TEMPLATES;
    }
}

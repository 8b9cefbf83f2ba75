/*
 * Groups the JSON documents loaded for one upload pass with the IssueDetails of the issue
 * currently being processed, so the uploader's helpers share them through one object.
 */
package com.me.sgs.logupload;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportLogJsonContainer {

    private JSONObject sgsMeta;
    private JSONObject sgsTaskList;
    private JSONObject logUploadSettings;
    private JSONObject retryLogUpload;
    /**
     * Not set by the constructor, so it is null until the uploader assigns one for each issue.
     */
    private IssueDetails issueDetails;    
    private JSONArray manualRetryTaskList;

    public SupportLogJsonContainer(JSONObject sgsMeta, JSONObject sgsTaskList, JSONObject logUploadSettings, JSONObject retryLogUpload, JSONArray manualRetryTaskList) {
        this.sgsMeta = sgsMeta;
        this.sgsTaskList = sgsTaskList;
        this.logUploadSettings = logUploadSettings;
        this.retryLogUpload = retryLogUpload;
        this.manualRetryTaskList = manualRetryTaskList;
    }

    /**
     * Each getter returns the stored object itself, so changes the uploader makes, such as edits
     * to the retry map, are what cleanup later writes to disk.
     */
    public JSONObject getSgsMeta() {
        return sgsMeta;
    }

    public void setSgsMeta(JSONObject sgsMeta) {
        this.sgsMeta = sgsMeta;
    }

    public JSONObject getSgsTaskList() {
        return sgsTaskList;
    }

    public void setSgsTaskList(JSONObject sgsTaskList) {
        this.sgsTaskList = sgsTaskList;
    }

    public JSONObject getLogUploadSettings() {
        return logUploadSettings;
    }

    public void setLogUploadSettings(JSONObject logUploadSettings) {
        this.logUploadSettings = logUploadSettings;
    }

    public JSONObject getRetryLogUpload() {
        return retryLogUpload;
    }

    public void setRetryLogUpload(JSONObject retryLogUpload) {
        this.retryLogUpload = retryLogUpload;
    }

    public IssueDetails getIssueDetails() {
        return issueDetails;
    }

    public void setIssueDetails(IssueDetails issueDetails) {
        this.issueDetails = issueDetails;
    }
    public JSONArray getManualRetryTaskList() {
        return manualRetryTaskList;
    }

    public void setManualRetryTaskList(JSONArray manualRetryTaskList) {
        this.manualRetryTaskList = manualRetryTaskList;
    }
}

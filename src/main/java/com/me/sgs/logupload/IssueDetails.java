/*
 * Holds the mutable state of the one issue being processed: its id, a status string, its retry
 * configuration and the files chosen for compression. Instances are made through the nested
 * builder. The fields stay writable after building because the upload steps keep changing the
 * status and the two JSON objects as they go.
 */
package com.me.sgs.logupload;

import org.json.JSONObject;

public class IssueDetails {

    private String issueId;
    private String status;
    private JSONObject retryLogConfiguration;
    private JSONObject filesToBeCompressed;

    /**
     * Copies each builder field by reference. Any field the builder never set stays null, so
     * callers must null-check the two JSON objects before use.
     */
    private IssueDetails(Builder builder) {
        this.issueId = builder.issueId;
        this.status = builder.status;
        this.retryLogConfiguration = builder.retryLogConfiguration;
        this.filesToBeCompressed = builder.filesToBeCompressed;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRetryLogConfiguration(JSONObject retryLogConfiguration) {
        this.retryLogConfiguration = retryLogConfiguration;
    }
    
    public void setFilesToBeCompressed(JSONObject filesToBeCompressed) {
        this.filesToBeCompressed = filesToBeCompressed;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getRetryLogConfiguration() {
        return retryLogConfiguration;
    }
    
    public JSONObject getFilesToBeCompressed() {
        return filesToBeCompressed;
    }

    /**
     * Each setter returns the same builder for chaining. build can be called more than once, and
     * each call takes the values current at that moment.
     */
    public static class Builder {

        private String issueId;
        private String status;
        private JSONObject retryLogConfiguration;
        private JSONObject filesToBeCompressed;

        public Builder setIssueId(String issueId) {
            this.issueId = issueId;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setRetryLogConfiguration(JSONObject retryLogConfiguration) {
            this.retryLogConfiguration = retryLogConfiguration;
            return this;
        }
        
        public Builder setFilesToBeCompressed(JSONObject filesToBeCompressed) {
            this.filesToBeCompressed = filesToBeCompressed;
            return this;
        }
        
        public IssueDetails build() {
            return new IssueDetails(this);
        }
    }
}

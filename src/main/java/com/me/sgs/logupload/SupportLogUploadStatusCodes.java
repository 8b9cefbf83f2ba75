package com.me.sgs.logupload;

/**
	* This Class holds the upload status values stored for a specific issueId.
*/
public class SupportLogUploadStatusCodes {
	//logUploadedToServer
	public static final String SLU_SERVER_LOG_UPLOAD = "logUploadedToServer";
	//logUploadToBonitas
	public static final String SLU_DIRECT_LOG_UPLOAD = "logUploadToBonitas";
	//retryLogUpload
	public static final String SLU_RETRY_LOG_UPLOAD = "retryLogUpload";
	//retryingLogUpload
	public static final String SLU_RETRYING_LOG_UPLOAD = "retryingLogUpload";
	//maxSizeExceeded
	public static final String SLU_MAX_SIZE_EXCEEDED = "maxSizeExceeded";
	//logUploadFailed
	public static final String SLU_LOG_UPLOAD_FAILED = "logUploadFailed";
	/**
	 * diskSpaceUnavailable
	 */
	public static final String SLU_DISK_SPACE_EXHAUSTION = "diskSpaceUnavailable";
}

/*
 * String constants used when building requests. Most are paths starting with a slash that are
 * appended to a server base address; the few without a slash are plain key names, not paths.
 */
package com.calvodex.dmfs.startup.constants;

/**
 * <code>SecureGatewayServerURLConstants</code> The class <code>SecureGatewayServerURLConstants</code> holds the URL
 * providing the public constants that can be used across the entire FS Project.
 */
public class SecureGatewayServerURLConstants {

	public static final String AUTH_URL = "/api/1.4/fwserver/authentication";
	public static final String AUTH_TFA_URL = "/api/1.4/desktop/authentication/otpValidate";
	public static final String SYNC_DATA_URL = "/api/1.4/fwserver/syncdata";
	public static final String UPDATE_SGS_SYNC_STATUS = "/api/1.4/fwserver/syncstatus";
	public static final String SERVER_LICENSE_CHECK_URL = "/api/1.4/fwserver/license";
	public static final String SERVER_CERTIFICATE_URL = "/api/1.4/fwserver/certificate";
	public static final String UPDATE_SGS_DETAILS_STATUS = "/api/1.4/fwserver/sgsdata";
	public static final String UPDATE_SGS_STATUS = "/forwardingserverStatusUpdate";
	public static final String SGS_METADETAILS_API = "/emsapi/secure-gateway-server/metadetails";
	public static final String CLIENTMETA_API = "/emsapi/login/loginMeta";
	public static final String DOMAINLIST = "domainList";
	/**
	 * Points at a browser page rather than an API: everything after the '#' is a fragment route
	 * handled by the web client and is not sent to the server.
	 */
	public static final String GENERATE_APIKEY_URL = "/webclient#/uems/admin/integrations/api-key-generation";
	public static final String IS_DOMAINLIST_DISABLED = "showTextFieldForDomainName";
	public static final String PRODUCT_DETAILS = "productDetails";
	public static final String UPLOAD_COMPRESSED_LOGS = "/emsapi/secure-gateway-server/supportLogUpload";
	public static final String SYNC_LOG_TEMPLATES = "/emsapi/secure-gateway-server/syncLogTemplates";
	/**
	 * Same path as UPDATE_SGS_STATUS with an action query parameter added, so both constants reach
	 * one endpoint and differ only by that parameter.
	 */
	public static final String SERVER_DETAILS_URL = "/forwardingserverStatusUpdate?action=getServerDetails";
}

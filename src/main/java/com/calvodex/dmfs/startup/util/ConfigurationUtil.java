package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.dao.DomainDetailsDao;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides functionalities for:
 * 1. Validating connectivity and credentials with the server.
 * 2. Check if two-factor authentication is enabled.
 * 3. Validate and fetch necessary details from the server.
 */
public class ConfigurationUtil {

    /**
     * isSAKSupported to confirm APIKeyAuthentication Supported Specifically for On-Premise SGS.
     */
    public static final String ISSAKSUPPORTED = "isSAKSupported";

    /**
     * IS_SGS_APIKEY_AUTHENTICATION_ENABLED to confirm APIKeyAuthentication is enabled or not Specifically for On-Premise SGS.
     */
    public static final String IS_SGS_APIKEY_AUTHENTICATION_ENABLED = "isSGSAPIKeyAuthenticationEnabled";

    /**
     * Checks if two-factor authentication is enabled based on the given JSON content.
     *
     * @param content The JSON content to check for two-factor authentication.
     * @return true if two-factor authentication is enabled, false otherwise.
     * @throws JSONException If there is an error parsing the JSON content.
     */
    public static boolean isTwoFactorAuthenticationEnabled(String content) throws JSONException {

        // Get the server response JSON object.
        if (isResponseValid(content)) {

            // If the response is valid, fetch the messageResponse object.
            JSONObject responseObject = getMessageResponse(content);

            // Fetch the sub object like, "authentication"
            JSONObject authenticationDetails = (JSONObject) responseObject.get("authentication");
            // A missing "two_factor_data" means 2FA is off. "authentication" must exist, or get
            // throws JSONException. "is_TwoFactor_Enabled" must be a JSON boolean, or the cast
            // fails.
            if (!authenticationDetails.has("two_factor_data")) {
                return false;
            }

            // Fetch the sub object like, "two_factor_data"
            JSONObject twoFactorDetails = (JSONObject) authenticationDetails.get("two_factor_data");

            // Return whether two-factor authentication is enabled or not
            return (Boolean) twoFactorDetails.get("is_TwoFactor_Enabled");
        }

        // A response without status "success" never triggers the OTP prompt. Content that is not
        // JSON throws instead.
        return false;
    }

    /**
     * Validate the response with the server.
     *
     * @param content server response.
     * @return status
     * @throws org.json.JSONException
     */
    public static boolean isResponseValid(String content) throws JSONException {

        // Get the server response JSON object.
        JSONObject responseJsonObject = new JSONObject(content);

        // Check if the status value is success in response from the server.
        return responseJsonObject.has("status") && responseJsonObject.get("status").equals(
                "success");
    }

    /**
     * Fetch the message_response Object from server.
     *
     * @param content server response.
     * @return message_response object.
     * @throws org.json.JSONException
     */
    private static JSONObject getMessageResponse(String content) throws JSONException {

        // Get the server response JSON object.
        JSONObject authConfObject = new JSONObject(content);

        // Fetch the message_response object.
        return (JSONObject) authConfObject.get("message_response");
    }

    /**
     * This method is used to prompt the user to enter the One Time Password (OTP) received on their linked device.
     *
     * @param tfaMessage The two factor authentication message to be displayed to the user.
     * @return The OTP entered by the user.
     */
    public static String getOTPFromUser(String tfaMessage) {
        // Returns "" only on cancel (null from the dialog), because empty input re-prompts. Each
        // empty submission adds one recursion level.
        String otpValue = JOptionPane.showInputDialog("Enter the One Time Password" + "\n" + tfaMessage);

        if (otpValue == null) {
            return "";
        }

        // Only the length is checked, so whitespace-only input is returned as the OTP.
        if (otpValue.length() > 0) {
            return otpValue;
        }

        // Prompting again for an empty input
        return getOTPFromUser(tfaMessage);
    }

    /**
     * This method is used to retrieve the unique ID associated with two-factor authentication.
     *
     * @param content The JSON content containing the unique ID.
     * @return The unique ID associated with two-factor authentication.
     * @throws JSONException If there is an error parsing the JSON content.
     */
    public static String getUniqueID(String content) throws JSONException {
        // The status is not checked here, and any missing nested key throws JSONException. Call
        // this only after isTwoFactorAuthenticationEnabled returned true.
        JSONObject responseObject = getMessageResponse(content);

        JSONObject authenticationDetails = (JSONObject) responseObject.get("authentication");

        JSONObject twoFactorDetails = (JSONObject) authenticationDetails.get("two_factor_data");

        return (String) twoFactorDetails.get("unique_userID");
    }

    /**
     * This method is used to retrieve the two-factor authentication message from the JSON content.
     *
     * @param content The JSON content containing the two-factor authentication message.
     * @return The two-factor authentication message.
     * @throws JSONException If there is an error parsing the JSON content.
     */
    public static String getTFAMessage(String content) throws JSONException {
        // The same default text is returned for a failed status, missing "two_factor_data", or
        // missing "message".
        if (isResponseValid(content)) {

            // If the response is valid, fetch the messageResponse object.
            JSONObject responseObject = getMessageResponse(content);

            // Fetch the sub object like, "authentication"
            JSONObject authenticationDetails = (JSONObject) responseObject.get("authentication");
            if (!authenticationDetails.has("two_factor_data")) {
                return "Please Enter One Time Password";
            }

            // Fetch the sub object like, "two_factor_data"
            JSONObject twoFactorDetails = (JSONObject) authenticationDetails.get("two_factor_data");
            if (twoFactorDetails.has("message")) {
                return (String) twoFactorDetails.get("message");
            }
        }
        return "Please Enter One Time Password";
    }

    /**
     * This method is used to confirm if the user has entered an invalid OTP (One-time password).
     *
     * @param content The JSON content containing the response details.
     * @return boolean value indicating if the entered OTP is invalid or not.
     */
    public static boolean isInvalidOTP(String content) throws JSONException {

        // Get the server response JSON object.
        JSONObject responseJsonObject = new JSONObject(content);

        // checking the status of the response and if the error code matches that of the invalid OTP code
        return responseJsonObject.has("status") && responseJsonObject.get("status").equals(
                "error") && responseJsonObject.get("error_code").equals("100106");
    }

    /**
     * The server name comes from the current thread's name, so the caller must set it first.
     * Returns null when that server has no auth.json.
     */
    public static String getAPIKeyForAuthentication() throws Exception {

        // Get the current thread that is running the method to get the thread's name as the server name.
        String serverName = Thread.currentThread().getName();

        if (
                FileAccessUtil.isFileExists(SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json"))
        ) {
            return AuthEncryptUtil.getFromAuthConfWithDefaultValue("serverAPIKeyV2");
        }

        return null;
    }

    /**
     * This method is used to check the status of the API key for the SGS server from the server.
     *
     * @param serverName      The server name of the SGS server.
     * @param serverHttpsPort The port number in which the SGS is running.
     * @throws Exception
     */
    public static void checkExistingAPIKeyStatus(
            String serverName,
            String serverHttpsPort
    ) throws Exception {

        // Fetching the existing API key stored in the SGS server's auth.json file
        String existingApiKey = ConfigurationUtil.getAPIKeyForAuthentication();
        // Reset first, so a missing key, a null response or a missing flag leaves the key marked
        // invalid.
        APIKeyStatus.getInstance().setExistingAPIKeyValid(false);

        // Without a stored key, no request is sent and apiKeyAuthEnabled is left as it was.
        if(existingApiKey != null){
            ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
            configurator.setServerDetails(true, serverName);

            JSONObject authParamsJson = new JSONObject();
            authParamsJson.put("Authorization",existingApiKey);

            // Response from 'getServerDetails' API
            String content = configurator.getResponseFromServer(serverName,
                                                                Integer.parseInt(serverHttpsPort),
                                                                "/forwardingserverStatusUpdate?action=getServerDetails",
                                                                authParamsJson, "POST");
            processExistingAPIKeyStatus(content);
        }
    }

    /**
     * This method is used to update APIKeyStatus about the status of existing local API key.
     *
     * @param content content from the server response.
     */
    public static void processExistingAPIKeyStatus(String content) {
        // A null response (failed request) changes neither flag.
        if (content != null) {

            // Response from 'getServerDetails' API
            JSONObject responseJsonObject = new JSONObject(content);

            // Parsing via toString accepts a JSON boolean or the string "true"; any other value
            // counts as false.
            if (responseJsonObject.has(IS_SGS_APIKEY_AUTHENTICATION_ENABLED)) {

                // If the response contains 'isSGSAPIKeyAuthenticationEnabled' key, fetch its value.
                boolean status = Boolean.parseBoolean(responseJsonObject.get(IS_SGS_APIKEY_AUTHENTICATION_ENABLED).toString());

                // If API key authentication is disabled, remove the stored API key.
                if(!status){
                    // When the server reports key authentication off, the stored key is removed so
                    // it is not sent again.
                    AuthEncryptUtil.removeFromAuthConf("serverAPIKeyV2");
                }

                APIKeyStatus.getInstance().setExistingAPIKeyValid(status);
                APIKeyStatus.getInstance().setApiKeyAuthEnabled(status);
            } else {

                // If the key is unavailable, the existing API key is treated as invalid.
                APIKeyStatus.getInstance().setExistingAPIKeyValid(false);
                // A response lacking the flag counts as authentication enabled, with the stored
                // key invalid.
                APIKeyStatus.getInstance().setApiKeyAuthEnabled(true);
            }
        }
    }

    /**
     * This method is used to check if API key authentication is supported for On-premise product.
     *
     * @param serverName      The server name of the SGS server.
     * @param serverHttpsPort The port number in which the SGS is running.
     * @throws Exception
     */
    public static void checkAPIkeyEnabledStatus(
            String serverName,
            String serverHttpsPort
    ) throws Exception {
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        configurator.setServerDetails(true, serverName);
        // Builds the auth header from the stored configuration for this server, then delegates.
        checkAPIkeyEnabledStatus(serverName, serverHttpsPort, configurator.getAuthParamForRequestHeader());
    }

    /**
     * This method is used to check if API key authentication is supported for On-premise product.
     *
     * @param serverName        The server name of the SGS server.
     * @param serverHttpsPort   The port number in which the SGS is running.
     * @param authJsonObject    The JSON object containing the authentication parameter to be used for the request.
     */
    public static void checkAPIkeyEnabledStatus(
            String serverName,
            String serverHttpsPort,
            JSONObject authJsonObject
    ) {
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        String content = configurator.getResponseFromServer(
                serverName,
                Integer.parseInt(serverHttpsPort),
                "/emsapi/login/loginMeta",
                authJsonObject,
                "GET");
        // This check never marks an existing key valid. It only decides whether key authentication
        // is supported.
        APIKeyStatus.getInstance().setExistingAPIKeyValid(false);

        if (content != null) {
            JSONObject responseJsonObject = new JSONObject(content);

            // Fetching the 'productDetails' key from the response JSONObject.
            JSONObject productDetails = responseJsonObject.optJSONObject("productDetails", new JSONObject());

            // "productDetails" defaults to an empty object, so a missing block gives the same
            // result as a missing "isSAKSupported": disabled.
            if (productDetails.has(ISSAKSUPPORTED)) {

                // If the product details JSON object contains 'isSAKSupported' key, then add it into APIKeyStatus
                APIKeyStatus.getInstance().setApiKeyAuthEnabled(Boolean.parseBoolean(productDetails.get(ISSAKSUPPORTED).toString()));
            } else {

                // If the 'isSAKSupported' key is unavailable, API key authentication is treated as disabled.
                APIKeyStatus.getInstance().setApiKeyAuthEnabled(false);
            }
        } else {
            // A failed request leaves both flags false.
            APIKeyStatus.getInstance().setExistingAPIKeyValid(false);
            APIKeyStatus.getInstance().setApiKeyAuthEnabled(false);
        }
    }

    /**
     * This method is used for fetching the domain dropdown list details
     * from the SGS server.
     *
     * @param serverName The server name of the SGS server.
     * @param serverHttpsPort The port number in which the SGS is running.
     */
    public static void fetchDomainDropDownDetails(String serverName, String serverHttpsPort) {
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        String content = configurator.getResponseFromServer(
                serverName,
                Integer.parseInt(serverHttpsPort),
                "/emsapi/login/loginMeta",
                new JSONObject(),
                "GET");
        // The dropdown stays disabled unless the response enables it.
        DomainDetailsDao.getInstance().setDomainListDisabled(true);

        if (content != null) {
            JSONObject responseJsonObject = new JSONObject(content);
            // getBoolean throws JSONException if the value is not a boolean.
            if (responseJsonObject.has("showTextFieldForDomainName")) {
                DomainDetailsDao.getInstance().setDomainListDisabled(responseJsonObject.getBoolean("showTextFieldForDomainName"));
            }
            // "domainList" is read after the text-field flag and wins. A non-empty list enables
            // the dropdown, an empty one disables it, either way. The cast fails if the value is
            // not an array.
            if (responseJsonObject.has("domainList")) {
                JSONArray domainListArray = (JSONArray) responseJsonObject.get("domainList");
                if (!domainListArray.isEmpty()) {
                    // Elements are stored via toString. When the list is empty or absent, the
                    // previously stored names are kept.
                    DomainDetailsDao.getInstance().setDomainNameList(IntStream.range(0, domainListArray.length())
                            .mapToObj(i -> domainListArray.get(i).toString())
                            .collect(Collectors.toList()));
                    DomainDetailsDao.getInstance().setDomainListDisabled(false);
                } else {
                    DomainDetailsDao.getInstance().setDomainListDisabled(true);
                }
            }
        }
    }

    /**
     * This method is used for fetching the product code details
     * from the SGS server.
     *
     * @param serverName The server name of the SGS server.
     * @param serverHttpsPort The port number in which the SGS is running.
     */
    public static String getProductCodeFromClientMeta(String serverName, String serverHttpsPort) {
        ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
        String content = configurator.getResponseFromServer(
                serverName,
                Integer.parseInt(serverHttpsPort),
                "/emsapi/login/loginMeta",
                new JSONObject(),
                "GET");
        if (content != null) {
            JSONObject responseJsonObject = new JSONObject(content);
            if (responseJsonObject.has("productDetails")) {
                // getString throws JSONException if "productCode" is missing. A failed request or
                // a missing "productDetails" returns "".
                return responseJsonObject.getJSONObject("productDetails").getString("productCode");
            }
        }
        return "";
    }

    /**
     * This method is used to check the status of the existing user auth token 'serverAPIKey' for the SGS server from the server.
     *
     * @param serverName The server name of the SGS server.
     * @param serverHttpsPort The port number in which the SGS is running.
     * @throws Exception
     */
    public static void checkExistingUserTokenStatus(String serverName, String serverHttpsPort) throws Exception {
        // Fetching the existing user auth token stored in the SGS server's auth.json file
        String existingUserToken = AuthEncryptUtil.getFromAuthConf("serverAPIKey");
        // Reset first, so any failed check leaves the token invalid. This reads "serverAPIKey",
        // not the "serverAPIKeyV2" key used above.
        APIKeyStatus.getInstance().setExistingUserAuthTokenValid(false);
        if (existingUserToken != null) {
            ForwardingServerConfiguratorImpl configurator = new ForwardingServerConfiguratorImpl();
            configurator.setServerDetails(true, serverName);

            JSONObject authParamsJson = new JSONObject();
            authParamsJson.put("Authorization",existingUserToken);

            // Response from 'getServerDetails' API
            String content = configurator.getResponseFromServer(
                    serverName,
                    Integer.parseInt(serverHttpsPort),
                    "/forwardingserverStatusUpdate?action=getServerDetails",
                    authParamsJson, "POST");
            processExistingUserTokenStatus(content);
        }
    }

    /**
     * This method is used to update APIKeyStatus about the status of existing user API token.
     *
     * @param content content from the server response.
     */
    public static void processExistingUserTokenStatus(String content) {
        // A null response leaves the flag as it was, which is false when called from
        // checkExistingUserTokenStatus.
        if (content != null) {
            String buildNumber = "BuildNumber";
            // Response from 'getServerDetails' API
            JSONObject responseJsonObject = new JSONObject(content);
            // getInt throws JSONException for a non-numeric value. Example: BuildNumber 0 counts
            // as valid, -1 as invalid.
            if (responseJsonObject.has(buildNumber) && responseJsonObject.getInt(buildNumber) >= 0) {
                // If the response contains 'BuildNumber' key, check if the buildNumber is >= 0.
                // If buildNumber >= 0, it means existing user auth token is valid.
                APIKeyStatus.getInstance().setExistingUserAuthTokenValid(true);
            } else {
                // If 'BuildNumber' is unavailable or it is lesser than 0, it means existing user auth token is invalid.
                APIKeyStatus.getInstance().setExistingUserAuthTokenValid(false);
            }
        }
    }
}

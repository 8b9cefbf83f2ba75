/*
 * Stores and reads string keys in a per-server auth.json found through SGSConfigurationUtil.
 * generateSGSStaticToken encrypts a random value with AESEncryptionUtil, keyed by the last
 * configuration time, and stores it as sgsToken, which AuthenticationFilter later compares against
 * request headers. The readers log and then rethrow; the writers log and return false or nothing.
 * The shared static ppmValidationServerName only affects getFromAuthConf.
 */
package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads and writes keys in the per-server auth.json. Calls that pass no server name use the
 * current thread's name as the server name (getFromAuthConf: the PPM validation server name while
 * one is set), so they must run on a thread named after the server.
 */
public class AuthEncryptUtil
{
    private static final Logger LOGGER = Logger.getLogger(AuthEncryptUtil.class.getName());
    public static final String APIKEY_NAME = "serverAPIKey";
    /**
     * Removed from the file each time APIKEY_NAME is written through writeInAuthConf.
     */
    public static final String APIKEY_NAME_V2 = "serverAPIKeyV2";
    /**
     * Public, mutable and shared by all threads; while non-empty it redirects nameless
     * getFromAuthConf calls. It must stay non-null, because getFromAuthConf calls isEmpty on it.
     * The writers and getFromAuthConfWithDefaultValue always use the thread name instead.
     */
    public static String ppmValidationServerName = "";

    public static String getSGSStaticToken() throws Exception
    {
        return getFromAuthConf("sgsToken",null);
    }

    /**
     * Used by AuthenticationFilter with the configured server name, so it does not depend on the
     * thread name.
     */
    public static String getSGSStaticToken(String serverName) throws Exception
    {
        return getFromAuthConf("sgsToken",serverName);
    }
    /**
     * Generates the static token by encrypting a random value with the last configuration time.
     *
     * @throws Exception
     */
    public static void generateSGSStaticToken() throws Exception
    {
        // This installation property is the key material passed to AESEncryptionUtil.
        String configTime = InstallUtil.getInstallationProperty("last_config_time");
        SecureRandom random = new SecureRandom();
        // A uniform value from 0 to 2^32-1 printed in hex without leading zeros, so it has 1 to 8
        // characters; 255 gives "ff".
        String dynamicKey = new BigInteger(32, random).toString(16);
        String authToken = new AESEncryptionUtil(configTime).encrypt(dynamicKey);
        LOGGER.log(Level.INFO, "Token generated successfully");
        // Goes to the auth.json of the server named by the current thread.
        writeInAuthConf("sgsToken", authToken);
        LOGGER.log(Level.INFO, "Token added to props successfully");
    }

    public static String getFromAuthConf(String key) throws Exception
    {
        return getFromAuthConf(key,null);
    }

    public static String getFromAuthConf(String key, String serverName) throws Exception
    {
        try
        {
            // A null or empty name falls back to the PPM validation server name while one is set,
            // else to the thread name.
            if ((serverName == null || serverName.isEmpty()) && ppmValidationServerName.isEmpty())
            {
                serverName = Thread.currentThread().getName();
            }
            if( (serverName == null || serverName.isEmpty()) &&  !ppmValidationServerName.isEmpty()) // ppm validation case
            {
                serverName = ppmValidationServerName;
            }
            String authConf = SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json");
            JSONObject authJson = FileAccessUtil.secureReadJSONObject(authConf);
            // JSONObject.get throws when the key is absent, and the cast throws for a non-string
            // value; both reach the catch.
            return (String) authJson.get(key);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while reading auth json file ", ex);
            // Rethrown after logging, so callers such as AuthenticationFilter decide how to
            // respond.
            throw ex;
        }
    }

    public static boolean writeInAuthConf(String key, String value)
    {
        // Starting empty means a missing file yields a new object holding only this key.
        JSONObject authJSON = new JSONObject();
        try
        {
            // The PPM validation server name is ignored here.
            String serverName = Thread.currentThread().getName();
            String serverFolder = NginxConfigurationUtil.getConfFolderForServer(serverName);
             
            // After a server rename, the current auth.json is moved to its backup path before
            // anything is read or written.
            if (SGSConfigurationUtil.isServerRenamed())
            {
                FileAccessUtil.moveFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json"), SGSConfigurationUtil.getConfBackupFileForServer(serverName, "auth.json"));
            }
            // Creates the folder so that the write below has a parent directory.
            if (!FileAccessUtil.isFileExists(serverFolder))
            {
                FileAccessUtil.createDirectory(serverFolder);
            }
            // The folder path is joined without a separator, so it is expected to end with one.
            String authConf = serverFolder + "auth.json";
            if (FileAccessUtil.isFileExists(authConf))
            {
                authJSON = FileAccessUtil.secureReadJSONObject(authConf);
            }
            // Replaces any earlier value of this key and keeps all other keys.
            authJSON.put(key, value);
            if(key.equals(APIKEY_NAME)) // writing the API key drops the V2 key
            {
               authJSON.remove(APIKEY_NAME_V2); 
            }
            // Returns the result of the secure write; any exception on the way returns false
            // instead.
            return FileAccessUtil.secureWriteJSONObject(authConf,authJSON);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while writing auth json file ", ex);
        }
        return false;
    }

    /**
     * Unlike writeInAuthConf, this does not create the server folder. A missing file leads to
     * writing an empty object, and errors are only logged.
     */
    public static void removeFromAuthConf(String key)
    {
        JSONObject authJSON = new JSONObject();
        String serverName = Thread.currentThread().getName();
        try
        {
            String authConf = SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json");
            if (FileAccessUtil.isFileExists(authConf))
            {
                authJSON = FileAccessUtil.secureReadJSONObject(authConf);
            }
            // Removing a key that is absent changes nothing.
            authJSON.remove(key);
            FileAccessUtil.secureWriteJSONObject(authConf,authJSON);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while removing key from auth json file ", ex);
        }
    }
     /**
      * Unlike getFromAuthConf, an absent key gives "" instead of an exception, but a missing or
      * unreadable file is still rethrown; the PPM validation name is ignored.
      */
     public static String getFromAuthConfWithDefaultValue(String key) throws Exception
    {
        try
        {
            String serverName = Thread.currentThread().getName();
            String authJsonPath = SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json");
            JSONObject authJson = FileAccessUtil.secureReadJSONObject(authJsonPath);
            // A non-string value comes back in its string form.
            return authJson.optString(key, "");
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception while reading auth json file ", ex);
            throw ex;
        }
    }
}

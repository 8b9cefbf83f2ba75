/*
 * Keeps the installation properties file and a JSON file of server details current during startup,
 * and posts those details to a remote endpoint. setInstallationPropertiesWhileStartup records the
 * install time once and the last configuration time on every run, then writes OS and CPU facts to
 * a separate props file. sendSGSDetailsToServer adds four flags to the JSON file one at a time
 * through addSGSServerDetail, reads the file back, adds the region and posts the result. All file
 * access goes through FileAccessUtil using paths from PathConstants.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.scheduler.SchedulerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.RegionUtils;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstallUtil {
    private static final Logger LOGGER = Logger.getLogger(InstallUtil.class.getName());
    public static final String INSTALL_TIME = "install_time";
    public static final String LAST_CONFIG_TIME = "last_config_time";


    private InstallUtil(){}

    public static void  setInstallationPropertiesWhileStartup(){
        Properties installProps = getInstallationProperties();
        // The conditions are checked left to right, so getProperty is reached only once the key is
        // known to exist. A stored value of "0" counts as missing, so an install time is written
        // when it is absent, empty or zero and is kept otherwise.
        if(installProps.isEmpty() || !installProps.containsKey(INSTALL_TIME) || installProps.getProperty(INSTALL_TIME).equalsIgnoreCase("0")) {
            LOGGER.log(Level.WARNING , "Install time not found in props hence adding now");
            installProps.put(INSTALL_TIME, String.valueOf(System.currentTimeMillis()));
        }
        // Unlike the install time, this value is overwritten on every startup.
        installProps.put(LAST_CONFIG_TIME, String.valueOf(System.currentTimeMillis()));
        FileAccessUtil.storeProperties(installProps, PathConstants.INSTALL_CONF_PATH, false, "#$Id$\n\n#installation parameters\n");
        LOGGER.log(Level.INFO,"The properties {0} are stored/replaced in install conf successfully.",installProps.keySet());
        // Runs after the install conf is stored, and it logs its own failures, so a problem here
        // does not affect the properties already written.
        writeSGSServerInfo();
    }

    /**
     * Reads the whole JSON file, sets or replaces one key and writes the file back with 4-space
     * indentation, so each call is a full read-modify-write. Any failure is logged and that detail
     * is not saved.
     */
    public static void addSGSServerDetail(String key, Object details) {
        try{
            JSONObject serverDetails = FileAccessUtil.readJSONObject(PathConstants.SGS_SERVER_DETAILS_PATH);
            serverDetails.put(key, details);
            FileAccessUtil.writeDataInFile(PathConstants.SGS_SERVER_DETAILS_PATH,serverDetails.toString(4));
            LOGGER.log(Level.INFO,"Successfully written SGSServerDetails. DataSize : {0}",serverDetails.length());
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while writing SGSServerDetails ",e);
        }
    }

    public static void sendSGSDetailsToServer(){
        try{
            // The server is identified by the current thread's name, so this must run on a thread
            // named after a registered server.
            String serverName = Thread.currentThread().getName();
            ServerDetailsMeta serverDetails = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
            // Each of these four calls rewrites the details file separately before the file is
            // read back below.
            addSGSServerDetail("SGS_Is_Strict_Https",!serverDetails.disableStrictHttps);
            addSGSServerDetail("SGS_Is_Third_Party_CA",serverDetails.serverTrustedRootCA != null);
            addSGSServerDetail("SGS_Folder_Permission",!Boolean.parseBoolean(WebServerUtil.getWebServerSettings(serverName).getProperty("disable.folder.permission")));
            addSGSServerDetail("SGS_Is_Delta_Certificate_Synced", FileAccessUtil.isFileExists(System.getProperty("server.home")+File.separator+"conf"+File.separator+"calvodex.keystore"));
            JSONObject object = new JSONObject();
            object.put("server_nat_address",serverName);
            // The region is added only to this in-memory copy for the request and is not written
            // to the details file.
            JSONObject meTrackDetails = getSGSServerDetails();
            meTrackDetails.put("SGS_Region", RegionUtils.getCurrentRegion());
            object.put("sgs_details",meTrackDetails);
            // The response is only logged. An exception from this step or any earlier one is
            // logged as a warning, and nothing is retried.
            JSONObject response = SchedulerUtil.getDataFromServer("/api/1.4/fwserver/sgsdata", object, "POST", serverDetails);
            LOGGER.log(Level.INFO,"Response for posting SGS Details : {0} ",response);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception on installation sending SGS Server Details", ex);
        }
    }

    public static Properties getInstallationProperties() {
        return FileAccessUtil.readProperties(PathConstants.INSTALL_CONF_PATH);
    }

    public static String getInstallationProperty(String key) {
        Properties installProps = getInstallationProperties();
        // containsKey separates a missing key, which gives null and an info log, from a present
        // one.
        if(installProps.containsKey(key)) {
            return installProps.getProperty(key);
        } else {
            LOGGER.log(Level.INFO,"The property {0} is not found in install conf",key);
            return null;
        }
    }

    public static void addInstallationProperty(String key, String value) {
        // value.length() is called first, so a null value throws NullPointerException before
        // anything is stored. Only the length is logged, not the value.
        LOGGER.log(Level.INFO,"The property {0} and length of value {1}",new String[]{key,String.valueOf(value.length())});
        Properties installProps = new Properties();
        installProps.put(key, value);
        // Only this single key is passed to storeProperties, with the flag set to true where the
        // startup write passes false.
        FileAccessUtil.storeProperties(installProps, PathConstants.INSTALL_CONF_PATH, true, "#$Id$\n\n#installation parameters\n");
        LOGGER.log(Level.INFO,"The property {0} stored in install conf successfully.",key);
    }

    private static JSONObject getSGSServerDetails(){
        try{
            // When the file is missing or cannot be read, an empty JSONObject is returned, so
            // callers always get an object they can add to.
            if(FileAccessUtil.isFileExists(PathConstants.SGS_SERVER_DETAILS_PATH)){
                return FileAccessUtil.readJSONObject(PathConstants.SGS_SERVER_DETAILS_PATH);
            }
        }catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading SGSServerDetails ", ex);
        }
        return new JSONObject();
    }

    private static void writeSGSServerInfo(){
        Properties serverInfo = new Properties();
        try {
            serverInfo.put("OS_Name", System.getProperty("os.name"));
            serverInfo.put("OS_Version", System.getProperty("os.version"));
            serverInfo.put("OS_Arch", System.getProperty("os.arch"));
            serverInfo.put("CPU_Count", String.valueOf(Runtime.getRuntime().availableProcessors()));
            // Records the JVM's view of the host at each startup, with no header comment.
            FileAccessUtil.storeProperties(serverInfo, PathConstants.SGS_INFO_PROPS_PATH, false, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while writing sgs_info.props", e);
        }
    }

}

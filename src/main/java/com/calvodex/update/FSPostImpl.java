/*
 * Runs after a patch is applied and carries the gateway's stored settings forward from the build
 * that was installed before the patch. install reads that build number from the "build_before_ppm"
 * system property and applies each migration block whose threshold the old build falls below, so
 * an older install passes through every later block in turn. It edits webServerProps in memory and
 * writes it back once near the end. It also edits the shared SGS properties and nginx
 * configuration files directly as it goes, and copies OS-specific components. It then shows a
 * dialog, launches a configure script chosen by getProcessBuilder, and ends the JVM.
 * getProcessBuilder reads the API key status that install checked earlier, so that check has to
 * run first.
 */
package com.calvodex.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.util.ConfigurationUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.calvodex.dmfs.startup.util.NginxConfigurator;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FSPostImpl implements PrePostProcessInterface{
 
   private static Logger logger=Logger.getLogger(FSPostImpl.class.getName());

    @Override
    public int install(Properties pr) {
       logger.log(Level.INFO,"started FSPostImpl pre install()");
       try{
            String fsPath = System.getProperty("server.home");
            String serverHome = new File(fsPath).getCanonicalPath();
            // A missing or non-numeric property makes parseInt throw, and the outer catch then
            // returns 9 before anything is migrated.
            int build_before_ppm = Integer.parseInt(System.getProperty("build_before_ppm"));
            logger.log(Level.INFO, "Build before PPM: {0} ", String.valueOf(build_before_ppm));
            // The marker file is written before any migration step, so it exists even if a later
            // step throws.
            FSPostImpl.createUpgradeProps(build_before_ppm);
            String serverName = null;
            // Builds at or above 90124 leave serverName null, which later also skips the
            // isAuthFileCleanupNeeded removal.
            if(build_before_ppm < 90124) {
                serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
            }

            // Every block below that edits webServerProps only changes this in-memory copy;
            // nothing reaches disk until updateWebServerProperties near the end.
            Properties webServerProps = WebServerUtil.getWebServerProperties(serverName);

          // Adding new variables of nginx
          if(build_before_ppm < 90104)
          {
          webServerProps.setProperty("backup.central.server", "");
          webServerProps.setProperty("isFosEnabled", "#");
          NginxConfigurator.updateNginxConfigurationProps("isWsEnabled", "");
          }
    	  if(build_before_ppm < 90105){
	      webServerProps.setProperty("fqdn", ""); 		
	      }
        if(build_before_ppm < 90106){
        webServerProps.setProperty("fqdn.sync.enable", "true");
        }
    	  if(build_before_ppm< 90107) {
          	// This block writes install.conf directly instead of going through webServerProps,
          	// using the header string given as the last argument.
          	Properties installProps = new Properties();
          	installProps.put("isSGSConfigurationCompleted", "true");
          	String installConfLocation = System.getProperty("server.home")+ File.separator + "conf" + File.separator +"install.conf";
          	FileAccessUtil.storeProperties(installProps,installConfLocation, true, "#$Id$\n\n#installation parameters\n");
        }
        if(build_before_ppm < 90108){
                webServerProps.setProperty("nginx.log.level", "error");
                webServerProps.setProperty("nginx.accesslog.version", "3");
        }
        if(build_before_ppm < 90110){
                webServerProps.setProperty("mobile.app.comm.enabled", "true");
                webServerProps.setProperty("external.api.access.enabled", "false");
                // The old flag is honoured only when it is present, non-empty and equal to "true"
                // in any case. For example "TRUE" turns mobile app communication off and records
                // the override, while "false" or "" keeps the default "true" set just above.
                if(webServerProps.containsKey("mobileapp.access.disabled") && !webServerProps.getProperty("mobileapp.access.disabled").isEmpty() && webServerProps.getProperty("mobileapp.access.disabled").equalsIgnoreCase("true")) {
                    webServerProps.setProperty("overridden.mobile.app.comm.enabled", "false");
                    webServerProps.setProperty("mobile.app.comm.enabled", "false");
                }

                // The old keys are dropped whether or not the override fired, so they are absent
                // after this block either way.
                webServerProps.remove("mobileapp.access.disabled");
                webServerProps.remove("integ.api.access.disabled");
                webServerProps.remove("disable.mobileapp.access");
                webServerProps.remove("disable.integ.access");
                webServerProps.remove("unidir.supported.mdm.build");
                webServerProps.remove("unidir.supported.build");
        }
             if(build_before_ppm < 90111){ //SSL stapling support
                   webServerProps.setProperty("enable.nginx.ssl.stapling","#");
              }
            if(build_before_ppm < 90114){
                webServerProps.setProperty("nginx.dev.mode", "#");
            }
           if(build_before_ppm < 90115){ //OCSP stapling special case option
               webServerProps.setProperty("enable.stapling.special.case","#");
           }
           if(build_before_ppm < 90117){ //multi server settings
           	   // This seeds the server settings file with defaults, including
           	   // restart_needed=false, before the port values below are copied into it.
           	   createServerSettingsConf();
           	   webServerProps.remove("restart_needed");
           	   // The ports are read from the first registered server, the same server
           	   // webServerProps was loaded for, because every build below 90117 is also below
           	   // 90124. Each port is moved only if present and is then deleted from the per-server
           	   // copy.
           	   Properties props = WebServerUtil.getWebServerProperties(ServerDetailsUtil.getRegisteredServersFromConf().get(0));
           	   if(props.containsKey("fs.tomcat.connector.port")) {
           	       WebServerUtil.addSGSProperty("fs.tomcat.connector.port", props.getProperty("fs.tomcat.connector.port"));
           	       webServerProps.remove("fs.tomcat.connector.port");
           	   }
           	   if(props.containsKey("fs.tomcat.server.port")) {
           	       WebServerUtil.addSGSProperty("fs.tomcat.server.port", props.getProperty("fs.tomcat.server.port"));
           	       webServerProps.remove("fs.tomcat.server.port");
           	   }
           	   if(props.containsKey("fs.port.range")) {
           	       WebServerUtil.addSGSProperty("fs.port.range", props.getProperty("fs.port.range"));
           	       webServerProps.remove("fs.port.range");
           	   }
           }

           if(build_before_ppm < 90124){
                WebServerUtil.removeSGSProperty("allow.ui.access");
                // The shared nginx files are copied into each server's folder before the
                // per-server websettings.conf is pruned below.
                moveNginxFilesToServerFolders();
                // The three component flags are read from the server settings before
                // removeWebServerProperties deletes those same keys. Reversing the order would
                // pass their values to the nginx configuration after they were already gone.
                Properties properties = WebServerUtil.getWebServerSettings(serverName);
                Properties componentProperties = new Properties();
                componentProperties.setProperty("INCLUDE_STREAM_CONF", properties.getProperty("INCLUDE_STREAM_CONF"));
                componentProperties.setProperty("isWsEnabled", properties.getProperty("isWsEnabled"));
                componentProperties.setProperty("INCLUDE_WS_CONF", properties.getProperty("INCLUDE_WS_CONF"));
                NginxConfigurator.updateNginxConfigurationProps(componentProperties);
                List<String> keys = new ArrayList<>();
                keys.add("fs.tomcat.connector.port");
                keys.add("fs.tomcat.server.port");
                keys.add("sgs.client.certificate");
                keys.add("sgs.client.privatekey");
                keys.add("server.rootca.certificate");
                keys.add("map_hash_bucket_size");
                keys.add("server_names_hash_bucket_size");
                keys.add("nginx.dev.mode");
                keys.add("client.rootca.certificate");
                keys.add("nginx.accesslog.version");
                keys.add("nginx.log.level");
                keys.add("nginx.service.name");
                keys.add("nginx.docroot.dir.deny");
                keys.add("nginx.docroot.dir.allow");
                keys.add("serverNumber");
                keys.add("INCLUDE_STREAM_CONF");
                keys.add("isWsEnabled");
                keys.add("INCLUDE_WS_CONF");
                WebServerUtil.removeWebServerProperties(NginxConfigurationUtil.getConfFilePathForServer(serverName, "websettings.conf"), keys);
                try{
                    // A value that is null or the literal text "null" in any case is treated as
                    // absent and left in place. Any other value is copied into the nginx
                    // configuration and then removed from the SGS properties.
                    if(WebServerUtil.getSGSProperty("proxy.server.ip") != null && !WebServerUtil.getSGSProperty("proxy.server.ip").equalsIgnoreCase("null"))
                        {NginxConfigurator.updateNginxConfigurationProps("proxy.server.ip", String.valueOf(WebServerUtil.getSGSProperty("proxy.server.ip")));
                         WebServerUtil.removeSGSProperty("proxy.server.ip");}
                    if(WebServerUtil.getSGSProperty("proxy.client.ip.header") != null && !WebServerUtil.getSGSProperty("proxy.client.ip.header").equalsIgnoreCase("null"))
                    {NginxConfigurator.updateNginxConfigurationProps("proxy.client.ip.header", String.valueOf(WebServerUtil.getSGSProperty("proxy.client.ip.header")));
                        WebServerUtil.removeSGSProperty("proxy.client.ip.header");}
                }catch(Exception e){
                        logger.log(Level.SEVERE , "Unabled to move proxy server / client key");
                }
           }
		// This block follows the 90124 block in code order, but the thresholds are independent, so
		// the order has no effect on which blocks run.
		if(build_before_ppm < 90120){
			WebServerUtil.addSGSProperty("enable.support.log.upload", "true");
			}
        boolean isWindows=false;boolean isProcessorArchitecture64 =false;
	// Detection uses the os.name and os.arch system properties. On a non-Windows OS neither branch
	// runs and no architecture-specific files are copied.
	isWindows=System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).contains("windows");
	isProcessorArchitecture64 = System.getProperty("os.arch").contains("64");
	 
	if(isWindows && isProcessorArchitecture64){
		// Installed 64bit Files
		String Path64   = serverHome + File.separator +"64bit";
                // The contents of the 64bit folder are laid over server home, replacing files with
                // the same relative path. A missing folder is skipped quietly.
                if(new File(Path64).exists())
                {
                copyFolder(new File(Path64), new File(serverHome));
                }
		logger.log(Level.INFO,"OS architecture is windows 64bit.Hence PPM applied with 64bit components");
	}else if(isWindows && !isProcessorArchitecture64){ 
		// Installed 32bit Files
		String Path32 = serverHome + File.separator +"32bit";
                if(new File(Path32).exists())
                {
                copyFolder(new File(Path32), new File(serverHome));
                }
		 logger.log(Level.INFO,"OS architecture is windows 32bit.Hence PPM applied with 32bit components");
        }

        //Make the UpdateManager dialog non-modal
        UpdateManagerUtil.getParent().setModal(false);
       
       // This sets restart_needed to true in the SGS properties after createServerSettingsConf may
       // have set it to false, so the final value is true.
       WebServerUtil.addSGSProperty("restart_needed", "true");
       
        String binPath = PathConstants.SERVER_HOME_PATH 
                                        + File.separator + "bin";
        
        //create ppm lock file
        File ppm_Lock_File = new File(PathConstants.PPM_LOCK_PATH);
        // The lock file is created only if absent, and the boolean logged is createNewFile's
        // result.
        if(!ppm_Lock_File.exists()){
            boolean isPPMLockCreated = ppm_Lock_File.createNewFile();
            logger.log(Level.INFO,"ppm.lock created:- {0}", isPPMLockCreated);
        }
        if(serverName != null)
            webServerProps.remove("isAuthFileCleanupNeeded");
        /*
            remove "isAuthFileCleanupNeeded" entry from the webserver template and WebServerProps
        */
        WebServerUtil.removeWebServerPropertyFromTemplate("isAuthFileCleanupNeeded");
        // This single write persists every webServerProps change made above, followed by the
        // refresh of server details.
        WebServerUtil.updateWebServerProperties(serverName,webServerProps);
        ServerDetailsUtil.updateServerDetails();
        boolean isAPIKeyValid = false; 
        List<String> servers = ServerDetailsUtil.getRegisteredServersFromConf();
        // The API key is checked only when exactly one server is registered; with zero or several,
        // isAPIKeyValid stays false and the longer message is shown. The check also records its
        // result in APIKeyStatus, which getProcessBuilder reads later.
        if(servers.size() == 1) {
            String server = servers.get(0);
            // The thread is renamed to the server before the check, and getProcessBuilder does the
            // same before reading the status.
            Thread.currentThread().setName(server);
            String httpsport = String.valueOf(ServerDetailsUtil.fetchServerSpecificDetails(server).httpsPort);
            ConfigurationUtil.checkExistingAPIKeyStatus(server, httpsport);
            isAPIKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid();
            logger.log(Level.INFO, "Existing API Key Valid for server {0} in FSPostImpl : {1}", new Object[]{server,isAPIKeyValid});
        }
        /*
          to show MessageDialog
        */
        String infoMsg;
        if (isAPIKeyValid) {
            infoMsg = "Upgrade Completed Successfully!";
        }
        else {
            infoMsg = "Upgrade Completed Successfully! \nPlease wait few seconds for the Configuration Window to display.";
        }
            // A modal dialog; execution waits here until the user dismisses it, so the script
            // starts only afterwards.
            JOptionPane.showMessageDialog(new JFrame(), infoMsg,"Secure Gateway Server Information", JOptionPane.INFORMATION_MESSAGE);
       
       /*
            Executing the configure script with Process Builder
        */
        ProcessBuilder pb = getProcessBuilder(binPath);
        // Exceptions from starting the script propagate to the outer catch, which returns 9
        // without calling System.exit.
        if(pb != null){
            pb.start();
        }
       // System.exit does not return, so the updater JVM ends here, right after the configure
       // script is launched. The return 1 below is never reached; only the exception path hands a
       // code (9) back to the caller.
       System.exit(0);
       return 1;
       }catch(Exception e){
       logger.log(Level.WARNING,"Exception in FSPostImpl pre install():- {0}",
                                                               new Object[]{e});
       return 9;
       }

    }

		 /*
	   Copies the shared nginx conf files into each server's folder and deletes the originals
	 */
        private void moveNginxFilesToServerFolders() {
        // Which files exist is sampled once before the loop. The same set is then copied for every
        // server and deleted afterwards.
        boolean isProxyPresent=false, isAdvancedProxyPresent=false, isWSUIPresent=false;
        if(FileAccessUtil.isFileExists(NginxConfigurationUtil.getNginxConfFolder()+"nginx-proxy.conf")) isProxyPresent=true;
        if(FileAccessUtil.isFileExists(NginxConfigurationUtil.getNginxConfFolder()+"nginx-advanced-proxy.conf")) isAdvancedProxyPresent=true;
        if(FileAccessUtil.isFileExists(NginxConfigurationUtil.getNginxConfFolder()+"nginx-ws-ui.conf")) isWSUIPresent=true;
        boolean isBwCompAdvancedProxyPresent = FileAccessUtil.isFileExists(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-advanced-proxy.conf");
        boolean isBwCompUIProxyEnabledPresent = FileAccessUtil.isFileExists(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ui-proxy-enabled.conf");
        boolean isBwCompWSUIEnabledPresent = FileAccessUtil.isFileExists(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ws-ui-enabled.conf");
        boolean isCopyFailed=false;

            // Each server has its own try, so a failed copy for one server is logged and the loop
            // goes on to the next.
            List<String> servers = ServerDetailsUtil.getRegisteredServersFromConf();
            for (String serverName : servers) {
            try {
            if(isProxyPresent)
            FileAccessUtil.copyFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-proxy.conf", NginxConfigurationUtil.getNginxConfFolder(serverName)+"nginx-proxy.conf");
            if(isAdvancedProxyPresent)
            FileAccessUtil.copyFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-advanced-proxy.conf", NginxConfigurationUtil.getNginxConfFolder(serverName)+"nginx-advanced-proxy.conf");
            if(isWSUIPresent)
            FileAccessUtil.copyFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-ws-ui.conf", NginxConfigurationUtil.getNginxConfFolder(serverName)+"nginx-ws-ui.conf");
            // Backward-compatibility files go into a bwCompConfFiles subfolder of each server's
            // nginx conf folder.
            String bwCompDestForServer = NginxConfigurationUtil.getNginxConfFolder(serverName) + "bwCompConfFiles" + File.separator;
            if(isBwCompAdvancedProxyPresent)
            FileAccessUtil.copyFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-advanced-proxy.conf", bwCompDestForServer+"nginx-advanced-proxy.conf");
            if(isBwCompUIProxyEnabledPresent)
            FileAccessUtil.copyFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ui-proxy-enabled.conf", bwCompDestForServer+"nginx-ui-proxy-enabled.conf");
            if(isBwCompWSUIEnabledPresent)
            FileAccessUtil.copyFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ws-ui-enabled.conf", bwCompDestForServer+"nginx-ws-ui-enabled.conf");
            }catch (Exception e) {
                    logger.log(Level.SEVERE , "Exception while moving nginx files to server folder for server: " + serverName, e);
                    isCopyFailed=true;
            }
            }
        
        // The shared originals are deleted after all servers have been attempted, and only when
        // every copy succeeded.
        if(isCopyFailed) return;
        // The deletes share one try, so the first failed delete skips all the deletes after it.
        try{
        if(isProxyPresent)
        FileAccessUtil.deleteFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-proxy.conf");
        if(isAdvancedProxyPresent)
        FileAccessUtil.deleteFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-advanced-proxy.conf");
        if(isWSUIPresent)
        FileAccessUtil.deleteFile(NginxConfigurationUtil.getNginxConfFolder()+"nginx-ws-ui.conf");
        if(isBwCompAdvancedProxyPresent)
        FileAccessUtil.deleteFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-advanced-proxy.conf");
        if(isBwCompUIProxyEnabledPresent)
        FileAccessUtil.deleteFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ui-proxy-enabled.conf");
        if(isBwCompWSUIEnabledPresent)
        FileAccessUtil.deleteFile(PathConstants.NGINX_BW_COMP_CONF_FILES_DIRECTORY+"nginx-ws-ui-enabled.conf");
        }catch (Exception e) {
                    logger.log(Level.SEVERE , "Exception while deleting nginx files from nginx conf folder", e);
            }
        }

    /**
     * This creates the SGS server settings file and seeds it with defaults. The plain hash bucket
     * keys are empty, while their _multiServer variants hold a complete nginx directive line with
     * the value 64. configuredServers starts empty and is filled later by getProcessBuilder for
     * single-server setups.
     */
    private void createServerSettingsConf() throws Exception{
        FileAccessUtil.createNewFile(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH);
        WebServerUtil.addSGSProperty("restart_needed", String.valueOf(false));
        WebServerUtil.addSGSProperty("fs.port.range", String.valueOf(-20));
        WebServerUtil.addSGSProperty("map_hash_bucket_size", "");
        WebServerUtil.addSGSProperty("map_hash_bucket_size_multiServer", "map_hash_bucket_size 64;");
        WebServerUtil.addSGSProperty("server_names_hash_bucket_size", "");
        WebServerUtil.addSGSProperty("server_names_hash_bucket_size_multiServer", "server_names_hash_bucket_size 64;");
        WebServerUtil.addSGSProperty("configuredServers", "");
    }

    /*
        To build process to start FSPostPPMConfigure.sh or
        FSConfigure.sh from the bin folder
    */
    private static ProcessBuilder getProcessBuilder(String binPath){
        // The command always starts with "sh" followed by one script name, and the working
        // directory is the bin folder passed in.
        List<String> command = new ArrayList<>();
        // FSPostPPMConfigure.sh is chosen only for a single-server setup whose API key, or
        // failing that the user auth token, is valid. Every other case, including an exception
        // while checking, falls back to FSConfigure.sh.
        boolean isSingleServerConfigured =!ServerDetailsUtil.isMultiServerConfigured();
        boolean isAPIAuthKeyValid = false;
        String serverName = null;
        File filepath = new File(binPath);
        try{
            if(isSingleServerConfigured){
                serverName = ServerDetailsUtil.getRegisteredServersFromConf().get(0);
                Thread.currentThread().setName(serverName);
                // This reads the status stored by install's checkExistingAPIKeyStatus call without
                // re-checking. A user token check runs only as a second chance when that stored
                // status is false.
                isAPIAuthKeyValid = APIKeyStatus.getInstance().isExistingAPIKeyValid();
                if (!isAPIAuthKeyValid) {
                    ConfigurationUtil.checkExistingUserTokenStatus(serverName, String.valueOf(ServerDetailsUtil.fetchServerSpecificDetails(serverName).httpsPort));
                    isAPIAuthKeyValid = APIKeyStatus.getInstance().isExistingUserAuthTokenValid();
                    logger.log(Level.INFO, "Existing UserToken Valid for {0} in FSPreImpl : {1}", new Object[]{serverName, APIKeyStatus.getInstance().isExistingUserAuthTokenValid()});
                }
            }
            command.add("sh");
            // serverName is non-null only on the single-server path, so a multi-server setup
            // always gets FSConfigure.sh.
            if(serverName != null && isAPIAuthKeyValid){
                // For builds below 90117 the settings file is made to exist and this server is
                // recorded as configuredServers, replacing the empty value
                // createServerSettingsConf stored.
                if(Integer.parseInt(System.getProperty("build_before_ppm"))< 90117) {
                	createServerSettingsFile();
                	WebServerUtil.addSGSProperty("configuredServers", serverName);
                }
                // Server metadata is sent before the post-PPM script is chosen. If sending throws,
                // the catch below falls back to FSConfigure.sh.
                WebServerUtil.sendSGSMetaToServerAndStoreProperties(serverName);
                command.add("FSPostPPMConfigure.sh");
            }
            else{
                command.add("FSConfigure.sh");
            }
	    logger.log(Level.INFO,"Command to execute: {0}",command);
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(filepath);
            return processBuilder; 
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while creating process builder for FSPostPPMConfigure.sh",e);
        }
        // Reached only after an exception, which falls back to FSConfigure.sh.
        return new ProcessBuilder("sh", "FSConfigure.sh").directory(filepath);
    }

    /**
     * The file is created only when missing, so existing settings such as those seeded during
     * install are kept.
     */
    private static void createServerSettingsFile() {
        if(!FileAccessUtil.isFileExists(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH))
            FileAccessUtil.createNewFile(PathConstants.SGS_SERVER_SETTINGS_CONF_PATH);
    }

    /**
     * This copies recursively. A directory is recreated under destFolder with the same child
     * names, and each regular file is copied with retries. A plain file passed as srcFolder is
     * copied directly to destFolder.
     */
    public static void copyFolder(File srcFolder, File destFolder)
    throws Exception {
      if (srcFolder.isDirectory()) {
            //if srcfolder is directory then create the destination folder in the form of file
            // if already exit also no problem
        if (!destFolder.exists()) {
          destFolder.mkdirs();
        }
            File[] filesList = srcFolder.listFiles();
            // Each child keeps its own name under the destination, so the tree layout is
            // preserved.
            for (File file : filesList) {
              copyFolder(new File(srcFolder.getAbsolutePath(),
                  file.getName()), new File(destFolder.getAbsolutePath(),
                  file.getName()));
            }

      } else {
        // There are up to five attempts, with a one-second sleep after every attempt, including
        // the one that succeeds. Success on the first try costs about one second; five failures
        // cost about five seconds and log the retry warning on the fifth.
        int retryCount = 5;
          int count = 1;
          while(count <= retryCount){
                          boolean fileCopied = FSUpdateUtil.copyFile(srcFolder, destFolder);
                          try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                          logger.log(Level.WARNING, ("Interrupted Exception while copying file :: "), e);
                        }
                          // A failed copy is only logged and copyFolder does not throw, so install
                          // carries on with the next file.
                          if(fileCopied){
                                logger.log(Level.INFO, "{0} File successfully copied to {1}..", new String[] { srcFolder.toString(), destFolder.toString() });
                                break;
                          }
                          if(count == retryCount)
                              logger.log(Level.WARNING, "Retry count reached. file copy failed.");
                          count++;
          } // End Of while loop

      }
    }

    
    /**
     * Revert does nothing but log and return 1.
     */
    @Override
    public int revert(Properties pr) {
        
       logger.log(Level.INFO,"started FSPostImpl pre revert()");
       return 1;
    }

    
    @Override
    public String getErrorMsg() {
       return "Error in Updating Forwarding Server";
    }

   
    /**
     * Returning null and false below means the update framework is given no file list and no
     * backup request from this class.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
       return false;
    }
    
    /**
     * The build number is stored Base64-encoded under "build-key" with an empty comment line. For
     * build 90100, for example, the text "90100" is stored as "OTAxMDA=". Writing through the
     * FileOutputStream replaces any earlier contents of the file.
     */
    public static void createUpgradeProps(int buildNumber){
        FileOutputStream fos=null;
        try{
            File propsFile=new File(PathConstants.UPGRADE_PROPERTIES_PATH);
            propsFile.createNewFile();
            Properties props=new Properties();
            String encodedBuildNumber=Base64.getEncoder().encodeToString(String.valueOf(buildNumber).getBytes());
            props.setProperty("build-key", encodedBuildNumber);
            fos=new FileOutputStream(propsFile);
            props.store(fos, "");
            fos.close();
        }catch(IOException ex){
            logger.log(Level.SEVERE,"IO Exception while writing upgrade properties",ex);
        }finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception occurred while writing upgrade props", e);
				}
			}
		}
    }
}

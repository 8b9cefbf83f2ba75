/*
 * Upgrades the bundled Tomcat during a patch install and then lays a set of resource files over
 * it. install first stops any process still listening on the configured Tomcat ports, keeping the
 * PID it killed. If the target build is newer than the pre-patch build, it unzips the new Tomcat,
 * deletes the live tomcat folder, copies the extracted tree in and removes the extraction. The
 * resource overlay is then unzipped, copied and cleaned up whatever the version check decided.
 * Failed copies and deletions are collected in shared static collections on FSUpdateUtil, which
 * must be reset before each step; deletion failures pause the upgrade behind a modal dialog before
 * they are retried.
 */
package com.calvodex.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.calvodex.dmfs.startup.util.InstallUtil;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.factory.SGSFactoryProvider;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class TomcatUpdator implements PrePostProcessInterface{

	private static final String TOMCAT_TROUBLESHOOT_URL="https://support.example/troubleshooting-upgrade-error.html";

	private static final Logger LOGGER = Logger.getLogger(TomcatUpdator.class.getName());
	
	/**
	 * Returns 9 as soon as either phase throws and 1 once both phases finish; the PID stopped here
	 * is only used to name the blocking process in the retry dialog.
	 */
	public int install(Properties prop) {
        int tomcatServerPID = checkAndStopIfTomcatRunning();

		LOGGER.log(Level.INFO, "Into Tomcat Updator - PPM");
		int build_before_ppm = FSUpdateUtil.getBeforePPPMBuildNumber();
		int build_after_ppm = FSUpdateUtil.getLatestBuildNumberFromPPM(prop);

		String backupDir = getBackupDir(prop);
		String bundledTomcatPath = backupDir + File.separator+"PreInstall" + File.separator + "tomcat_component";
		String bundledTomcatZipPath = bundledTomcatPath + File.separator + "tomcat_new.zip";
		String existingTomcatPath =  prop.getProperty("home") + File.separator + "tomcat";
		String extractedTomcatPath = bundledTomcatPath + File.separator + "tomcat64";

		// The property overrides the build read from the patch. For example, with build 90100
		// before the patch and 90150 after it and no property set, 90150 > 90100 and Tomcat is
		// replaced. A property of 90100 skips the replacement, but the resource phase below still
		// runs. The parse is outside the try, so a non-numeric value throws out of install instead
		// of returning 9.
		String tomcatUpgradedVersion = prop.getProperty("tomcat.upgradeneeded.sgs.version", String.valueOf(build_after_ppm));

		if (Integer.parseInt(tomcatUpgradedVersion) > build_before_ppm) {
			LOGGER.log(Level.INFO, "Tomcat version differs - Tomcat upgrade will be done");
			try {
				LOGGER.log(Level.INFO, "Unzipping Started - Tomcat upgrade");
				unzip(bundledTomcatZipPath, bundledTomcatPath);
				LOGGER.log(Level.INFO, "Unzipping ended - Tomcat upgrade");
				
				// The live folder is deleted before the copy so that files dropped from the new
				// Tomcat do not linger. The list is reset first so that only this deletion's
				// failures are retried.
				FSUpdateUtil.deletionFailedFilesList = new ArrayList<>();
				LOGGER.log(Level.INFO, "Deleting Server.Home/tomcat Folder - Tomcat upgrade");
				retryFailedDeletionFiles(tomcatServerPID, existingTomcatPath);
				
				// The map is reset before the copy so that copyFailedFiles retries only this
				// copy's failures, not those of an earlier step.
				FSUpdateUtil.copyFailedFilesMap = new HashMap<>();
				LOGGER.log(Level.INFO, "Copying Started from extracted path to tomcat folder- Tomcat upgrade");
				FSUpdateUtil.copyDirectoryForPPM(new File(extractedTomcatPath), new File(existingTomcatPath));
				copyFailedFiles();
				LOGGER.log(Level.INFO, "Copying Ended !!! from extracted path to tomcat folder- Tomcat upgrade");
			
				FSUpdateUtil.deletionFailedFilesList = new ArrayList<>();
				LOGGER.log(Level.INFO,
						"Deleting Extracted files in Patch folder from tomcat_new.zip- Tomcat upgrade");
				retryFailedDeletionFiles(tomcatServerPID, extractedTomcatPath);
			} catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while Tomcat Component Upgrade - Tomcat Update {0}", ex);
				return 9;
			}
			LOGGER.log(Level.SEVERE, "Tomcat Component Upgrade Done Successfully");
		}		

		// Runs on every install, whether or not Tomcat was replaced, so the resource files are
		// always laid over the current tomcat folder.
		try {
			String tomcatResourcesZip = backupDir + File.separator + "PreInstall" + File.separator + "tomcat_resources.zip";
			String tomcatResourcesToUnzipDir = backupDir + File.separator + "PreInstall" +File.separator + "tomcat_resources";
			LOGGER.log(Level.INFO, "Tomcat Resources - Extracting Files into Patch Folder");
			unzip(tomcatResourcesZip, tomcatResourcesToUnzipDir);

			String extractedTomcatResPath = tomcatResourcesToUnzipDir + File.separator + "fs_tomcat_modified";
			
			FSUpdateUtil.copyFailedFilesMap = new HashMap<>();
			LOGGER.log(Level.INFO, "Tomcat Resources - Copying Started from extracted path to tomcat folder");
			FSUpdateUtil.copyDirectoryForPPM(new File(extractedTomcatResPath), new File(existingTomcatPath));
			copyFailedFiles();

			LOGGER.log(Level.INFO, "Tomcat Resources - Copying Ended from extracted path to tomcat folder");

			LOGGER.log(Level.INFO, "Tomcat Resources - Deleting Started for folder in extracted path");
			FSUpdateUtil.deletionFailedFilesList = new ArrayList<>();
			retryFailedDeletionFiles(tomcatServerPID, extractedTomcatResPath);

			LOGGER.log(Level.INFO, "Tomcat Resources Extraction - Process Done");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while Handling resources Folder - Tomcat Update {0}", ex);
			return 9;
		}
        LOGGER.log(Level.SEVERE, "Ending.... - Tomcat Upgrade");

        return 1;
	}
	/**
	 * Retry for copying failed files FSUpdateUtil.copyFailedFilesMap will have
	 * the copy failed file strings
	 * 
	 * @throws IOException
	 */
	private void copyFailedFiles() throws IOException {
		// Each key is a source path and its value is the destination that failed. A source that no
		// longer exists is skipped without a retry.
		if (!FSUpdateUtil.copyFailedFilesMap.isEmpty()) {
			for (String source : FSUpdateUtil.copyFailedFilesMap.keySet()) {
				File sourceFile = new File(source);
				if (sourceFile.exists()) {
					LOGGER.info("Retrying copy for " + sourceFile);
					FSUpdateUtil.copyFileWithRetry(sourceFile, FSUpdateUtil.copyFailedFilesMap.get(source));
				}
			}
		}
	}
	/**
	 * Retry for deleting failed files FSUpdateUtil.deletionFailedFilesList will
	 * have the deletion failed files
	 * 
	 * @throws Exception
	 */
	private void retryFailedDeletionFiles(int tomcatServerPID, String tomcatPath) throws Exception{

		// deleteDir is expected to add any file it could not remove to the shared list. When that
		// happens, the modal dialog blocks this thread until the user proceeds, and only then is
		// each file retried, which gives the user time to end the process holding them.
		FSUpdateUtil.deleteDir(new File(tomcatPath));
		if (!FSUpdateUtil.deletionFailedFilesList.isEmpty()) {
			showDialogBeforeRetryFileDeletion(tomcatServerPID);
			for (File failedFile : FSUpdateUtil.deletionFailedFilesList) {
				FSUpdateUtil.retryDeletionFailedFiles(failedFile);
			}
		}
	}
	
	private String getBackupDir(Properties prop) {
        String serverHome = prop.getProperty("home");
        // With home /opt/app, patchversion P1 and context ctx, the result is
        // /opt/app/Patch/P1/ctx/, which ends in a separator.
        return serverHome + File.separator + "Patch" + File.separator + prop.getProperty("patchversion") + File.separator + prop.getProperty("context") + File.separator;
    }

	private void unzip(String zipFilePath, String destDirectory) throws IOException {
		File destDir = new File(destDirectory);
		if (!destDir.exists()) {
			// mkdir creates only the last level, so the parent folders of the destination must
			// already exist.
			destDir.mkdir();
		}
		// The trailing separator makes the check below a true folder test: a destination of
		// /x/dest would otherwise let an entry resolving to /x/dest2/a pass the prefix match.
		String destCanonicalPath = destDir.getCanonicalPath() + File.separator;

		FileInputStream is = null; 
		ZipInputStream zis = null;
		try {
			is = new FileInputStream(zipFilePath);
			zis = new ZipInputStream(is);

			byte[] buffer = new byte[1024];
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				String newFile = destDirectory + File.separator + fileName;
				// Reject entries that would be written outside the destination directory
				if (!new File(newFile).getCanonicalPath().startsWith(destCanonicalPath)) {
					throw new IOException("Zip entry outside of target directory: " + fileName);
				}
				LOGGER.log(Level.INFO, "file unzip : {0}" ,new String[]{newFile});
				if (ze.isDirectory()) {
					new File(newFile).mkdirs();
				} else {
					FileOutputStream fos = null;
					try {
						// An archive need not list the folders above a file as entries of their own.
						new File(newFile).getParentFile().mkdirs();
						fos = new FileOutputStream(newFile);
						int len;
						// read returns -1 at the end of the current entry, so this loop copies one
						// entry's bytes and stops before the next.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} finally {
						if (fos!=null) {
							fos.close();
						}
					}
				}
			}
		} finally {
			if (zis!=null) {
				try {
					zis.closeEntry();
				} finally {
					zis.close();
				}
			}
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Makes no changes and reports 1, so a revert never restores the old tomcat folder.
	 */
	public int revert(Properties prop) {
		return 1;
	}

	public String getErrorMsg() {
		return "Error Occurred in Tomcat Updator...";
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return false;
	}
	
	/**
	 * Errors in reading settings, parsing ports or finding PIDs are logged and swallowed, so the
	 * upgrade continues without stopping anything. When both ports are held, the connector's PID
	 * overwrites the server's, so the PID that is returned is the last one killed, or 0.
	 */
	private static int checkAndStopIfTomcatRunning() {
        int tomcatServerPID=0;
        Properties webSettingsProps;
        String tomcatServerPort, tomcatConnectorPort;
        try {
            // Builds at or above 90117 read Tomcat's own properties. Older builds read the web
            // server settings of the first registered server. If the system property is missing,
            // parseInt throws and the catch below returns 0.
            if(Integer.parseInt(System.getProperty("build_before_ppm"))>=90117) {
                webSettingsProps= WebServerUtil.getTomCatProperties();
            }else {
                 webSettingsProps=WebServerUtil.getWebServerSettings(ServerDetailsUtil.getRegisteredServersFromConf().get(0));
            }
            tomcatServerPort=webSettingsProps.getProperty("fs.tomcat.server.port");
            tomcatConnectorPort=webSettingsProps.getProperty("fs.tomcat.connector.port");
        
            boolean isTomcatServerActive = PortControllerUtil.isLocalServerListening(Integer.parseInt(tomcatServerPort));
            if (isTomcatServerActive) {
                LOGGER.log(Level.INFO, "Tomcat Server port {0} is still running", new Object[]{tomcatServerPort});
                String pid = findPIDOfPort(tomcatServerPort);
                LOGGER.log(Level.INFO, "PID of Tomcat Server port {0} ",new Object[]{pid});
                // A null or "0" result means no owner could be found, so nothing is killed. The
                // 2-second sleep gives the killed tree time to release its files before the
                // deletions start.
                if (pid != null && !pid.trim().equalsIgnoreCase("0")) {
                    tomcatServerPID=Integer.parseInt(pid);
        			SGSFactoryProvider.getWebServerUtil().killProcessTree(Integer.parseInt(pid));
        			Thread.sleep(2000);
        		}
        	}
        
            boolean isTomcatConnectorPortActive = PortControllerUtil.isLocalServerListening(Integer.parseInt(tomcatConnectorPort));
            if (isTomcatConnectorPortActive) {
                LOGGER.log(Level.INFO, "Tomcat Connector port {0} is still running", new Object[]{tomcatConnectorPort});
                String pid = findPIDOfPort(tomcatConnectorPort);
                LOGGER.log(Level.INFO, "PID of Tomcat Connector port {0} ", pid );
                if (pid != null && !pid.trim().equalsIgnoreCase("0")) {
                    tomcatServerPID=Integer.parseInt(pid);
        			SGSFactoryProvider.getWebServerUtil().killProcessTree(Integer.parseInt(pid));
        			Thread.sleep(2000);
        		}
        	}
        } catch(Exception ex) {
        	LOGGER.log(Level.INFO, "Exception while checking if tomcat running Excp:  {0}", new Object[]{ex});
        }
        return tomcatServerPID;
    }
    
    private static String findPIDOfPort(String port) throws Exception {
		// Each listening socket's line ends with its owners, e.g. users:(("java",pid=1234,fd=5)),
		// taken here as the last whitespace-separated token.
		ProcessBuilder pb = new ProcessBuilder("ss", "-Hltnp");
		Process process = pb.start();
		// This waits at most 3 seconds and then reads whatever output the command has produced.
		process.waitFor(3, TimeUnit.SECONDS);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				// The first line whose local address (the fourth column) ends in ":port" wins; null
				// if none matches.
				if (line.split("\\s+")[3].endsWith(":" + port)) {
					String[] lineArray = line.split("\\s");
					if (lineArray.length > 0) {
						// The greedy .* captures the last pid= in the token, so with several
						// owners the last one wins, e.g. users:(("java",pid=1234,fd=5)) gives
						// 1234. A token without pid= comes back unchanged and fails the caller's
						// parseInt.
						return lineArray[lineArray.length - 1].replaceAll(".*pid=(\\d+).*", "$1");
					}
				}
			}
		} finally {
			process.destroy();
		}
		return null;
	}
    
    private static void showDialogBeforeRetryFileDeletion(int pid) {
		long epochMilliseconds = Instant.now().toEpochMilli();
		String epochMillisecondsString = Long.toString(epochMilliseconds);
		// Stores the time the upgrade was paused as an installation property before the dialog
		// blocks.
		InstallUtil.addInstallationProperty("tomcatUpgradeIssueTimeForTracking", epochMillisecondsString);
		JDialog dialog;
		String message;
		JEditorPane editorPane;
		JOptionPane optionPane;
		final String btnString = "Proceed to Upgrade";

		// The null owner with modal set to true means setVisible blocks the calling thread until
		// the dialog is disposed.
		dialog = new JDialog((JFrame) null, "Files in Progress", true);
		dialog.setAlwaysOnTop(true);

		// When the PID is 0, no killed process is known and the PID part of the message is left
		// out.
		message = "<span style='text-align:center;font-family:Arial'><b>The upgrade is currently paused because"
				  + " the files cannot be modified due to an active process" + (pid==0?"" : "(<span style='color:red;'> PID: "+pid+"</span>)")
				  + ".<br> Please kill the specified process in the Task Manager to proceed with the upgrade. </b>"
				  + "<a href=\"" + TOMCAT_TROUBLESHOOT_URL + "\">Learn More</a></span> ";
		
		editorPane = new JEditorPane("text/html", message);
		editorPane.setEditable(false);
		editorPane.setOpaque(false);
		editorPane.addHyperlinkListener(e -> {
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				try {
					Desktop.getDesktop().browse(URI.create(e.getURL().toString()));
				} catch (IOException ex) {
					// Opening the link in the default browser runs on the event thread, so an
					// IOException there is rethrown unchecked and does not close the dialog.
					throw new RuntimeException(ex);
				}
			}
		});

		// YES_NO_OPTION is replaced by the single custom option, so the only button is the proceed
		// button.
		optionPane = new JOptionPane(editorPane, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null,
				new Object[] { btnString }, btnString);

		dialog.setContentPane(optionPane);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		
		// Closing the window does nothing; the proceed button is the only way to dismiss the
		// dialog and resume the deletion retries.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		optionPane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
			// The value matches the button's label only when that button is clicked; other changes
			// to the value property leave the dialog open.
			String value = e.getNewValue().toString();
			if (btnString.equals(value)) {
				LOGGER.log(Level.INFO, "Chosen to Proceed For Upgrade");
				dialog.dispose();
			}
		});
		
		dialog.setVisible(true);		
	}
}

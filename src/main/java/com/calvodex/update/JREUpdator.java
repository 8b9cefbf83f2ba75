/*
 * Installs a JRE bundled with a patch into a "jre_new" folder under the server home, and on revert
 * sets up the server's scripts to switch back to the old JRE. install reads build numbers from
 * FSUpdateUtil, and when the build named by "jre.upgradeneeded.sgs.version" is newer than the
 * pre-patch build, it picks the 32- or 64-bit archive from the patch backup directory and passes
 * it to unZip. unZip picks a route by archive type and OS: .7z goes to a bundled 7za binary, zip
 * on non-Windows goes through a generated ext.sh shell script, and zip on Windows is extracted in
 * Java and then moved into jre_new. revert acts only when a "jre_migrated" marker sits in the
 * backup directory; it then creates a "use_old_jre" marker, copies the jreCorrector scripts into
 * bin and patches three startup files to call them. isPPMInvokedUsingGUI starts as true and is
 * overwritten only by install, and it decides whether messages appear in Swing windows or on the
 * console.
 */
package com.calvodex.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Hooks for the update tool's install and revert steps; install returns 1 both on success and when
 * it skips the JRE step, and 9 when extraction throws.
 */
public class JREUpdator implements PrePostProcessInterface{

	private static final Logger LOGGER = Logger.getLogger(JREUpdator.class.getName());
	/**
	 * Property key for the target JRE version; when it is absent, install falls back to the
	 * running JVM's java.version.
	 */
	private static final String EXPECTED_VERSION = "expected_version";
	/**
	 * System property name; install skips the whole JRE step if this property is set to any value.
	 */
	private static final String JRE_MIGRATION_INVOKED = "JRE_MIGRATION_INVOKED";

	private String expectedVersion;
	private String existingVersion;
	/**
	 * Stays true (Swing dialogs and frames) until install reads "mode"; Boolean.valueOf yields
	 * false for anything other than "true" in any case, including a missing property.
	 */
	private boolean isPPMInvokedUsingGUI = true;
	private static boolean isWindows;

	static {
		// Computed once at class load, by a case-insensitive substring match on os.name, and read
		// by the extraction, permission and wrapper.conf code.
		String osName = System.getProperty("os.name").trim();
		isWindows = osName.toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
	}

	/**
	 * Records the build numbers, decides whether a new JRE is needed, and extracts the bundled
	 * archive when it is.
	 */
	public final int install(Properties prop) {

		LOGGER.log(Level.INFO,"Entering into JREUpdator :: install");

		int build_before_ppm = FSUpdateUtil.getBeforePPPMBuildNumber();
		// Published as system properties so that other code in the same JVM can read both build
		// numbers through System.getProperty.
		System.setProperty("build_before_ppm", Integer.toString(build_before_ppm));

		int buildnumberfromPPM = FSUpdateUtil.getLatestBuildNumberFromPPM(prop);
		System.setProperty("buildnumberfromPPM", Integer.toString(buildnumberfromPPM));

		// The build from which the new JRE is needed; defaults to the PPM's own build number
		String jreUpgradedVersion = prop.getProperty("jre.upgradeneeded.sgs.version", String.valueOf(buildnumberfromPPM));

		// Setting JRE_MIGRATION_INVOKED skips all of the work below, and the method still returns
		// 1.
		if (System.getProperty(JRE_MIGRATION_INVOKED) == null) {
			String osName = System.getProperty("os.name").trim();
			// macOS exits here with 1, so the platform counts as a success with nothing changed.
			if (osName.toLowerCase(Locale.ENGLISH).contains("mac")) {
				LOGGER.log(Level.INFO, "Jre migration not supported for mac OS.");
				return 1;
			}

			existingVersion = System.getProperty("java.version");
			LOGGER.log(Level.INFO, "Existing JRE version : {0}", existingVersion);

			expectedVersion = prop.getProperty(EXPECTED_VERSION, existingVersion);
			LOGGER.log(Level.INFO, "Expected JRE version : {0}", expectedVersion);

			// A console run passes a "mode" that is not "true", so later messages go to ConsoleOut
			// instead of Swing windows.
			isPPMInvokedUsingGUI = Boolean.valueOf(prop.getProperty("mode"));

			// Both sides are build numbers; parseInt sits outside the try, so a non-numeric
			// property value propagates out of install. Example: property 5000 against
			// build_before_ppm 4900 means an upgrade; without the property the PPM build is
			// compared with the pre-patch build.
			if (Integer.parseInt(jreUpgradedVersion) > build_before_ppm) {
				LOGGER.log(Level.INFO, "JRE Will be upgraded. JRE Upgraded SGS Version : {0}, Current SGS Version : {1}",new Object[]{jreUpgradedVersion, build_before_ppm});
				try {
					String backupDir = getBackupDir(prop);
					// Besides returning the path, this deletes the archive for the other
					// architecture from the backup directory.
					String bundledJREPath = getBundledJREPath(backupDir);

					String newJreZipPath = null;
					if(bundledJREPath!=null && new File(bundledJREPath).exists()){
						newJreZipPath = bundledJREPath;
					}
					unZip(prop, newJreZipPath);
					if(new File(newJreZipPath).exists()){
						// deleteOnExit postpones removal until the JVM exits, so the archive stays
						// in place for the rest of the patch run.
						new File(newJreZipPath).deleteOnExit();
						LOGGER.log(Level.INFO, "Deleted jrezippath:- {0}", newJreZipPath);
					}
				} catch (Exception e) {
					// Any failure in locating or extracting the archive is logged and reported as
					// 9, not thrown.
					LOGGER.log(Level.WARNING, "Exception in JREUpdator  install() {0}", new Object[]{e});
					return 9;
				}
			}
		}
		LOGGER.log(Level.INFO,"Returning from JREValidator :: install");
		return 1;
	}

	/**
	 * JRE is said to be updated successfully in any of the below cases 1)
	 * Existing JRE version and Expected JRE version both are same. 2) Feature
	 * version component of existing JRE is greater than that of expected JRE
	 * 3) If feature version component of both the JRE's are same and Interim
	 * version component of existing JRE is greater than that of expected JRE
	 * 4) If feature, interim version components of both the JRE's are same and
	 * Update version component of existing JRE is greater than that of expected
	 * JRE
	 * 
	 * @param existingVersion
	 * @return true if the existing JRE is not older than the expected JRE
	 */
	private boolean isJREUpdatedBasedOnJREVersion(String existingVersion) {
		if (existingVersion.contains("_")) {
			existingVersion = existingVersion.replace("_", ".");
			existingVersion = existingVersion.substring(existingVersion.indexOf(".") + 1);
		}

		if (!existingVersion.equals(expectedVersion)) {
			int existingFeatureVersion = getFeatureVersion(existingVersion);
			int existingInterimVersion = getInterimVersion(existingVersion);
			int existingUpdateVersion = getUpdateVersion(existingVersion);

			int expectedFeatureVersion = getFeatureVersion(expectedVersion);
			int expectedInterimVersion = getInterimVersion(expectedVersion);
			int expectedUpdateVersion = getUpdateVersion(expectedVersion);

			if ((existingFeatureVersion < expectedFeatureVersion)
					|| ((existingFeatureVersion == expectedFeatureVersion)
							&& (existingInterimVersion < expectedInterimVersion))
					|| ((existingFeatureVersion == expectedFeatureVersion)
							&& (existingInterimVersion == expectedInterimVersion)
							&& (existingUpdateVersion < expectedUpdateVersion))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Shows the message in a modal error dialog in GUI mode, otherwise prints it to the console.
	 */
	private void showErrorMessage(String message) {
		if (isPPMInvokedUsingGUI) {
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			ConsoleOut.println(message);
		}
	}

	/**
	 * @param backUpDir
	 * 	the patch backup directory path
	 * @return String
	 * 	returns the JRE path which is supplied with the PPM.
	 * @throws IOException 
	 */
	private String getBundledJREPath(String backUpDir) throws IOException {
		String bundledJREPath = "";
		boolean isProcessorArchitecture64 = false;
		// os.arch values such as "amd64" or "x86_64" contain "64" and select the 64-bit archive;
		// "x86" selects the 32-bit one.
		isProcessorArchitecture64=System.getProperty("os.arch").contains("64");

		String jre_32Bit = backUpDir + File.separator + "PreInstall" + File.separator + "jre_new" + File.separator
				+"jre_win_32.zip";
		String jre_64Bit = backUpDir + File.separator + "PreInstall" + File.separator + "jre_new" + File.separator
				+"jre_win_64.zip";

		if(isProcessorArchitecture64){
			bundledJREPath = jre_64Bit;
			LOGGER.log(Level.INFO, "OS architecture is windows 64bit.Hence PPM applied with jre_64bit");
			// Only one archive is needed, so the one for the other architecture is removed from
			// the backup directory.
			if(new File(jre_32Bit).exists()){
				boolean jre_32bitDeleted = new File(jre_32Bit).delete();
				LOGGER.log(Level.INFO, "Deleted jre_win_32.zip:- {0}", jre_32bitDeleted);
			}
		}else{
			bundledJREPath = jre_32Bit;
			LOGGER.log(Level.INFO, "OS architecture is windows 32bit.Hence PPM applied with jre_32bit");
			if(new File(jre_64Bit).exists()){
				boolean jre_64bitDeleted = new File(jre_64Bit).delete();
				LOGGER.log(Level.INFO, "Deleted jre_win_64.zip:- {0}", jre_64bitDeleted);
			}
		}
		
		File bundledJRE = new File(bundledJREPath);
		// Falls back to the same name with a .7z extension when the zip is missing. The .7z path
		// is returned without checking that it exists; install does that check.
		if (!bundledJRE.exists()) {
			bundledJREPath = bundledJREPath.replace(".zip", ".7z");
			bundledJRE = new File(bundledJREPath);
		}
		return bundledJRE.getCanonicalPath();
	}

	/**
	 * @param backUpDir
	 * 	the patch backup directory path
	 * @return String
	 * 	returns the 7za binary path which is supplied with the PPM.
	 * @throws IOException 
	 */
	private String get7zPath(String backUpDir) throws IOException {
		// The binary is expected under PreInstall/bin of the backup directory; extract_7zip may
		// add a "_64" suffix to this path.
		String binaryFilePath = backUpDir + File.separator + "PreInstall" + File.separator + "bin" + File.separator
				+"7za.exe";

		File binaryFile = new File(binaryFilePath);
		return binaryFile.getCanonicalPath();
	}

	private void unZip(String zipFilePath, String homeDir, String initialFolderName) throws IOException, InterruptedException {

		List<String> commands = new ArrayList<>();

		commands.add("unzip");
		commands.add("-d");
		commands.add(homeDir+"/jre_new");
		commands.add(zipFilePath);
		commands.add("\n");

		// A top folder named "bin" means the archive already holds the JRE root, so no move is
		// needed; otherwise sh expands the * glob to lift the folder's contents up one level.
		if(!initialFolderName.equals("bin")) {
			commands.add("mv");
			commands.add(homeDir+"/jre_new/"+initialFolderName+"/*");
			commands.add(homeDir+"/jre_new");
			commands.add("\n");
		}

		commands.add("chmod");
		commands.add("-R");
		commands.add("755");
		commands.add(homeDir+"/jre_new");

		File extFile = new File(homeDir+File.separator+"ext.sh");

		LOGGER.log(Level.INFO,"Writing comman to ext.sh file ::: {0}",commands);
		// RandomAccessFile in "rw" mode creates the file if needed and starts writing at offset 0.
		RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");

		// When ext.sh already has content, the seek moves to its end and a line separator is
		// added, so these commands are appended and do not overwrite the old ones.
		if(extFile.length() != 0) {
			f.seek(extFile.length());
			f.write(System.getProperty("line.separator").getBytes());
		}

		for(String cmd:commands) {
			f.write(cmd.getBytes());
			f.write(" ".getBytes());
		}
		f.close();

		LOGGER.log(Level.INFO,"Executing all commands in ext.sh ");
		List<String> extCmdList = new ArrayList<String>();
		extCmdList.add("sh");
		extCmdList.add(extFile.getAbsolutePath());

		LOGGER.log(Level.INFO,"Command to be executed ::: {0}",extCmdList);
		ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
		// The script runs with the server home as working directory.
		processBuilder.directory(new File(homeDir));
		// Returns null in console mode, so dispose is guarded below.
		JFrame jf = showMessageOnUI("Extracting new jre zip.");
		Process p = processBuilder.start();
		try{
			// Both output streams are drained on separate threads so that the script cannot stall
			// on a full pipe buffer while waitFor blocks.
			dump(p);
			p.waitFor();
			// A non-zero exit from sh, i.e. from the script's last command unless it exits
			// earlier, removes the script and becomes an IOException for the caller.
			if(p.exitValue() != 0){
				extFile.delete();
				throw new IOException("Problem while executing ext.sh script file.");
			}
		}finally{
			// Runs on both success and failure; the log records whether the process is no longer
			// alive.
			p.destroy();
			LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !p.isAlive());
		}
		if(jf!=null){
			jf.dispose();
		}

		// ext.sh must be removed after each run, failed or not, because later runs append to the
		// same file.
		if (extFile.delete() == false) {
			throw new IOException("Can't able delete the \"" + extFile.getCanonicalPath() + "\" file.");
		}
	}

	/**
	 * @param binaryFile
	 * 	The file or directory whose permission is to be changed
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void changePermissionOfFile(String homeDir, File binaryFile) throws IOException, InterruptedException {
		List<String> commands = new ArrayList<>();

		commands.add("chmod");
		commands.add("-R");
		commands.add("755");
		commands.add(binaryFile.getCanonicalPath());

		File extFile = new File(homeDir+File.separator+"ext.sh");

		LOGGER.log(Level.INFO,"Writing comman to ext.sh file ::: {0}",commands);
		RandomAccessFile f = new RandomAccessFile(extFile.getAbsolutePath(), "rw");

		if(extFile.length() != 0) {
			f.seek(extFile.length());
			f.write(System.getProperty("line.separator").getBytes());
		}

		for(String cmd:commands) {
			f.write(cmd.getBytes());
			f.write(" ".getBytes());
		}
		f.close();

		LOGGER.log(Level.INFO,"Executing all commands in ext.sh ");
		List<String> extCmdList = new ArrayList<String>();
		extCmdList.add("sh");
		extCmdList.add(extFile.getAbsolutePath());

		LOGGER.log(Level.INFO,"Command to be executed ::: {0}",extCmdList);
		ProcessBuilder processBuilder = new ProcessBuilder(extCmdList);
		processBuilder.directory(new File(homeDir));
		JFrame jf = showMessageOnUI("Extracting new jre zip.");
		Process p = processBuilder.start();
		try{
			dump(p);
			p.waitFor();
			if(p.exitValue() != 0){
				extFile.delete();
				throw new IOException("Problem while executing ext.sh script file.");
			}
		}finally{
			p.destroy();
			LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !p.isAlive());
		}
		if(jf!=null){
			jf.dispose();
		}

		// ext.sh must be gone after each run, because the next run appends to it.
		if (extFile.delete() == false) {
			throw new IOException("Can't able delete the \"" + extFile.getCanonicalPath() + "\" file.");
		}
	}

	/**
	 * @param binaryFilePath
	 * 	The 7z binary file path which is ready for extraction
	 * @param zipFilePath
	 * 	The 7z archive file path which is ready for extraction
	 * @param destDirPath
	 * 	The destination directory path where the 7z archive file needs to be extracted
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	private void extract_7zip(String homeDir, String binaryFilePath, String zipFilePath, String destDirPath) throws IOException, InterruptedException, Exception {
		File binaryFile = new File(binaryFilePath);
		// sun.arch.data.model gives the JVM's bitness, so a 32-bit JVM on a 64-bit OS reads as not
		// 64-bit here.
		boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");

		// Only non-Windows with a 64-bit JVM tries the "_64" variant, and only when the plain
		// 7za.exe path is missing; e.g. ".../bin/7za.exe" becomes ".../bin/7za.exe_64".
		if (!(binaryFile.exists()) && (isWindows == false) && (is64Bit)) {
			binaryFilePath = binaryFilePath + "_64";
			binaryFile = new File(binaryFilePath);
		}

		File zipFile = new File(zipFilePath);
		File destDir = new File(destDirPath);

		LOGGER.log(Level.INFO, "7z binary file path :: "+binaryFile.getCanonicalPath());
		LOGGER.log(Level.INFO, "new_jre.7z file path :: "+zipFile.getCanonicalPath());
		LOGGER.log(Level.INFO, "To be extracted at :: "+destDir.getCanonicalPath());

		if (!(binaryFile.exists())) {
			throw new FileNotFoundException("7z binary file not exists.");
		}

		if(isWindows == false) {
			// chmod runs before the binary is used, because an extracted file may lack the execute
			// bit.
			changePermissionOfFile(homeDir, binaryFile);
		}

		if (!(zipFile.exists())) {
			throw new FileNotFoundException("jre.7z file not exists.");
		}

		//7za.exe x "new_jre.7z" -o"jre_new"
		List<String> commands = new ArrayList<>();
		commands.add(binaryFile.getCanonicalPath());
		commands.add("x");
		commands.add(zipFile.getCanonicalPath());
		// 7-Zip takes the output folder attached to -o with no space; "x" extracts with full
		// paths.
		commands.add("-o" + destDir.getCanonicalPath());

		JFrame jf = showMessageOnUI("Extracting new jre zip.");

		ProcessBuilder builder = new ProcessBuilder(commands);

		Process p = builder.start();
		try{
			dump(p);
			p.waitFor();
			if(p.exitValue() != 0){
				throw new IOException("Problem while extracting the 7z archive.");
			}
		}finally{
			p.destroy();
			LOGGER.log(Level.WARNING, "Process destroyed Successfully:- {0}", !p.isAlive());
		}

		// Below logic is made in order to rename the copied jre folder to
		// "jre_new"
		// It starts with finding whether 'LICENSE' file exists in destination
		// folder or not.
		// If 'LICENSE' file does not exists then it means the jre is bundled
		// inside some folder which could be anything. So we fetch that folder,
		// get inside of that and
		// discover for 'LICENSE' file's location. And at last, rename that
		// folder to "jre_new"
		boolean isJreBundledInsideSomeFolder = true;
		// A LICENSE file at the top of the destination means the JRE root was extracted directly
		// and nothing has to move.
		for (File content : destDir.listFiles()) {
			if (content.getName().equals("LICENSE")) {
				isJreBundledInsideSomeFolder = false;
				break;
			}
		}
		if (isJreBundledInsideSomeFolder) {
			for (File content : destDir.listFiles()) {
				if (content.isDirectory()) {
					for (File subContent : content.listFiles()) {
						if (subContent.getName().equals("LICENSE")) {
							LOGGER.log(Level.INFO, "Going to rename \"{0}\" to \"{1}\".", 
									new String[]{content.getCanonicalPath(), destDir.getCanonicalPath()});
							renameDir(content, destDir);
							break;
						}
					}
					// This break sits outside the inner loop, so only the first directory that
					// listFiles returns is examined, whether or not it held LICENSE.
					break;
				}
			}
		}
		if(jf!=null){
			jf.dispose();
		}

		if (!isWindows) {
			// Permissions are set on the whole extracted tree after any flattening.
			changePermissionOfFile(homeDir, destDir);
		}
	}

	/**
     * Unzip it
     * @param prop PPM properties holding the home directory
     * @param zipFile input zip file
	 * @throws Exception 
     */
	protected void unZip(Properties prop, String zipFile) throws Exception {

		String homeDir = prop.getProperty("home");
		String outputFolder = homeDir + File.separator + "jre_new";
		String backupDir=getBackupDir(prop);

		// A .7z archive takes the 7za route and skips the zip handling below.
		if (zipFile.endsWith(".7z")) {
			String _7zaFilePath = get7zPath(backupDir);
			extract_7zip(homeDir, _7zaFilePath, zipFile, outputFolder);
			return;
		}

		File file = new File(zipFile);
		if(!file.exists()) {
			String msg = "The provided zip file \"" + zipFile + "\" doesn't exist.";
			showErrorMessage(msg);
			// A missing zip shows an error and ends the whole JVM with status 1 instead of
			// throwing.
			System.exit(1);
		}
		// One 1 KB buffer is reused for every entry copied below.
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		InputStream is = null;
		String initialFolderName = null;
		try{

			//get the zip file content
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			// Only the first entry inside a folder is read, and only its top-level name is kept. For
			// example, "jdk-11.0.2/bin/" or "jdk-11.0.2/bin/java" gives "jdk-11.0.2", so an archive
			// without directory entries gets it too.
			while ((ze = zis.getNextEntry()) != null) {
				if(ze.getName().contains("/")) {
					initialFolderName = ze.getName();
					initialFolderName = initialFolderName.substring(0, initialFolderName.indexOf("/"));
					LOGGER.log(Level.INFO, "initialFolderName :: {0}", new String[]{initialFolderName});
					break;
				}
			}
		}finally {
			
			if (zis != null) {
				try {
					// closeEntry runs first, and the inner finally makes sure the stream is closed
					// even if closeEntry throws.
					zis.closeEntry();
				} finally {
					zis.close();
				}
			}
			if (is != null) {
				is.close();
			}
		}

		LOGGER.log(Level.INFO, "zipFile Name : {0}", new String[]{file.getName()});
		// Non-Windows hands extraction to the shell script, so this branch never reaches the Java
		// extraction below.
		if(!isWindows) {
			unZip(file.getCanonicalPath(), homeDir, initialFolderName);
			File initialFolder = new File(homeDir+"/jre_new/"+initialFolderName);
			if (initialFolder.isDirectory()) {
				// File deletion at exit removes a directory only if it is empty by then.
				initialFolder.deleteOnExit();
			}
			return;
		}
		
		//It tell the flag if we need to rename 
		boolean isRenameRequired = false;
		// "bin" means the archive holds the JRE root, so it is extracted straight into jre_new.
		// "jre" extracts into jre_new, giving jre_new/jre, which is then moved up. Any other name,
		// e.g. "jdk-11.0.2", extracts into the home, giving home/jdk-11.0.2, which is then moved
		// to home/jre_new.
		if(!initialFolderName.equals("bin")) {
			isRenameRequired = true;

			if(!initialFolderName.equals("jre")) {
				outputFolder = homeDir;
			}
		}
		File folder = new File(outputFolder);
		if(!folder.exists()){
			// mkdir creates only the last level; outputFolder is either the home itself or a
			// folder directly under it.
			folder.mkdir();
		}
		JFrame jf = showMessageOnUI("Extracting new jre zip.");
		
		try{
			is = new FileInputStream(zipFile);
			zis = new ZipInputStream(is);

			ZipEntry ze;
			// The trailing separator stops a sibling such as "jre_new2" from passing the prefix
			// test; an entry like "../x" canonicalises outside the folder and aborts the
			// extraction.
			String canonicalOutputFolder = folder.getCanonicalPath() + File.separator;

			while ((ze = zis.getNextEntry()) != null) {
				String fileName = ze.getName();
				String newFile = outputFolder + File.separator + fileName;
				if (!new File(newFile).getCanonicalPath().startsWith(canonicalOutputFolder)) {
					throw new IOException("Zip entry \"" + fileName + "\" is outside of the target folder \"" + outputFolder + "\".");
				}
				LOGGER.log(Level.INFO, "file unzip : {0}", new String[]{newFile});
				if (ze.isDirectory()) {
					new File(newFile).mkdirs();
					continue;
				}

				FileOutputStream fos = null;
				try {
					// An archive need not list the folders above a file as entries of their own.
					new File(newFile).getParentFile().mkdirs();
					fos = new FileOutputStream(newFile);
					int len;
					// read returns -1 at the end of the current entry, which ends the copy for
					// that file.
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}
		}finally {
			if (zis != null) {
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

		// The extracted top folder is copied into jre_new and then deleted, through renameDir.
		if(isRenameRequired) {
			File existingFolder = new File(outputFolder+File.separator+initialFolderName);
			File newFolder = new File(homeDir+File.separator+"jre_new");
			LOGGER.log(Level.INFO, "Going to rename \"{0}\" to \"{1}\".", 
					new String[]{existingFolder.getCanonicalPath(), newFolder.getCanonicalPath()});
			renameDir(existingFolder, newFolder);
		}
		if(jf!=null){
			jf.dispose();
		}
	}

	/**
	 * Moves a directory by copying and then deleting it through FSUpdateUtil's static helpers. The
	 * shared failure collections are reset first so that failures left from earlier calls are not
	 * retried again.
	 */
	private void renameDir(File srcDir, File destDir) throws Exception {
		FSUpdateUtil.copyFailedFilesMap = new HashMap<>();
		FSUpdateUtil.copyDirectoryForPPM(srcDir, destDir);
		if (!FSUpdateUtil.copyFailedFilesMap.isEmpty()) {
			for(String source : FSUpdateUtil.copyFailedFilesMap.keySet()){
				File sourceFile = new File(source);
				// Retries only sources that still exist; failed copies whose source vanished are
				// skipped.
				if (sourceFile.exists()) {
					LOGGER.info("Retrying copy for " + sourceFile.toString());
					FSUpdateUtil.copyFileWithRetry(sourceFile, FSUpdateUtil.copyFailedFilesMap.get(source));
				}
			}
		}
		// Deletion failures are collected into this list by deleteDir and retried one by one
		// afterwards.
		FSUpdateUtil.deletionFailedFilesList = new ArrayList<File>();
		FSUpdateUtil.deleteDir(srcDir);
		if (!FSUpdateUtil.deletionFailedFilesList.isEmpty()) {
			for (File failedFile : FSUpdateUtil.deletionFailedFilesList) {
				FSUpdateUtil.retryDeletionFailedFiles(failedFile);
			}
		}
	}

	/**
	 * In GUI mode shows an undecorated 600x100 frame centred on screen and returns it for the
	 * caller to dispose; in console mode prints the message and returns null.
	 */
	private JFrame showMessageOnUI(String message) {
		LOGGER.log(Level.INFO, message);

		JFrame f = null;
		if (isPPMInvokedUsingGUI) {
			f = new JFrame("Message");
			f.setSize(600, 100);
			f.setLocationRelativeTo(null);
			JLabel jl = new JLabel(message, SwingConstants.CENTER);
			f.add(jl);
			f.setUndecorated(true);
			f.setVisible(true);
		} else {
			ConsoleOut.println(message);
		}
		return f;
	}

	/**
	 * Takes the first dot-separated field, e.g. "11.0.2" gives 11 and "1.8.0" gives 1; a
	 * non-numeric field throws NumberFormatException.
	 */
	private int getFeatureVersion(String javaVersion) {
		String[] split = javaVersion.split("\\.");
		return Integer.parseInt(split[0]);
	}

	/**
	 * Missing fields count as 0, e.g. "11" gives 0 while "11.0.2" gives 0 from its second field.
	 */
	private int getInterimVersion(String javaVersion) {
		String[] split = javaVersion.split("\\.");
		String interimVersion = "0";
		if (split.length >= 2) {
			interimVersion = split[1];
		}
		return Integer.parseInt(interimVersion);
	}

	/**
	 * Third dot-separated field, or 0 when there are fewer than three, e.g. "17.0.5" gives 5.
	 */
	private int getUpdateVersion(String javaVersion) {
		String[] split = javaVersion.split("\\.");
		String updateVersion = "0";
		if (split.length >= 3) {
			updateVersion = split[2];
		}
		return Integer.parseInt(updateVersion);
	}
	public String getErrorMsg() {
		return "Error Occured...";
	}
	public Object[] getFilesToModify() {
		return null;
	}
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	/**
	 * Copies one process stream to the console line by line until end of stream; each line starts
	 * with a carriage return so progress overwrites the same console line.
	 */
	private class ProcessWriter extends Thread {
		BufferedReader br;
		public ProcessWriter(BufferedReader br) {
			this.br=br;
		}
		@Override
		public void run() {
			try{
				String line;
				while((line=br.readLine())!=null){
					ConsoleOut.print("\r"+line);
				}
			}catch(IOException ioe) {
				// A read error ends only this thread; it is logged and not passed on to the caller
				// waiting on the process.
				LOGGER.severe(ioe.getMessage());
			}	
		}
	}

	/**
	 * Starts one reader each for stdout and stderr; the threads are not joined, so callers wait on
	 * the process only, not on its last output.
	 */
	private void dump(Process p) {
		ProcessWriter pw1=new ProcessWriter(new BufferedReader(new InputStreamReader(p.getInputStream())));
		ProcessWriter pw2=new ProcessWriter(new BufferedReader(new InputStreamReader(p.getErrorStream())));
		pw1.start();pw2.start();
	}

	/**
	 * Builds the backup directory path ending in a separator, e.g. home "/opt/app", patchversion
	 * "5", context "ctx" gives "/opt/app/Patch/5/ctx/".
	 */
	private String getBackupDir(Properties prop) {
		// home.dir/Patch/patchversion/context_folder
		String serverHome = prop.getProperty("home");
		return serverHome + File.separator + "Patch" + File.separator + prop.getProperty("patchversion")
				+ File.separator + prop.getProperty("context") + File.separator;
	}
	
	/**
	 * Undoes a JRE migration on the next start: marks the old JRE for use and wires the
	 * jreCorrector scripts into the startup files. Any exception is wrapped in
	 * IllegalArgumentException and thrown, so no failure code is returned.
	 */
	@Override
	public final int revert(Properties prop) {
		LOGGER.log(Level.INFO,"Entering into JREUpdator :: revert");
		try{
			String osName = System.getProperty("os.name").trim();
			if (osName.toLowerCase(Locale.ENGLISH).contains("mac")) {
				LOGGER.log(Level.INFO, "Jre migration not supported for mac OS.");
				return 1;
			}
			
			String backupDir=getBackupDir(prop);
			// The backup path already ends in a separator, so this one is doubled, which
			// java.io.File resolves as a single one.
			String jre_migrated_file_location =backupDir + File.separator + "jre_migrated";
			File jre_migrated_file = new File(jre_migrated_file_location);
			
			if(jre_migrated_file.exists()){
				String serverHome = prop.getProperty("home");
				String change_to_old_jre_file_location = serverHome + File.separator + "use_old_jre";
				File change_to_old_jre_file = new File(change_to_old_jre_file_location);
				// createNewFile returns false without error if the marker already exists.
				change_to_old_jre_file.createNewFile();
				
				// The scripts are copied before the startup files are edited to source them.
				copyJreCorrectorScripts(serverHome, backupDir);
				updatesetCommonEnvShellFile(serverHome);
				updateUpdatemanagerShellFile(serverHome);
				updateWrapperConfFile(serverHome);
			}
		} catch(Exception e){
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		LOGGER.log(Level.INFO,"Returning from JREValidator :: revert");
		return 1;
	}
	
	/**
	 * Copies jreCorrector.sh and jreCorrector.bat from the backup directory into the server's bin;
	 * each one is copied only if it is present.
	 */
	private void copyJreCorrectorScripts(String serverHome, String backupDir) throws IOException {
		String backupShellFileLocation = backupDir + "jreCorrector.sh";
		File backupShellFile = new File(backupShellFileLocation);
		if(backupShellFile.exists()) {
			String destinationShellFileLocation = serverHome + File.separator + "bin" + File.separator + "jreCorrector.sh";
			File destinationShellFile = new File(destinationShellFileLocation);
			FSUpdateUtil.copyFileForPPM(backupShellFile, destinationShellFile);
		}
		String backupBatchFileLocation = backupDir + "jreCorrector.bat";
		File backupBatchFile = new File(backupBatchFileLocation);
		if(backupBatchFile.exists()) {
			String destinationBatchFileLocation = serverHome + File.separator + "bin" + File.separator + "jreCorrector.bat";
			File destinationBatchFile = new File(destinationBatchFileLocation);
			FSUpdateUtil.copyFileForPPM(backupBatchFile, destinationBatchFile);
		}
	}

	/**
	 * Replaces every occurrence of target with replacement. A file that already mentions
	 * "jreCorrector" anywhere is left untouched, so a repeated revert adds nothing twice; a
	 * missing file is logged rather than thrown.
	 */
	private void replaceFileContent(File file, String target, String replacement) throws IOException {
		if (file.exists() == false) {
			LOGGER.log(Level.SEVERE, "The file \""+ file.getCanonicalPath() + "\" to be edited, doesn't exists.");
			return;
		}

		String fileContent = readFile(file);

		if (fileContent.indexOf("jreCorrector") == -1) {
			fileContent = fileContent.replace(target, replacement);
			writeIntoFile(file, fileContent);
		}
	}

	/**
	 * Inserts a line sourcing jreCorrector.sh right after the "export SERVER_HOME" text in
	 * setCommonEnv.sh.
	 */
	private void updatesetCommonEnvShellFile(String serverHome) throws IOException {
		String filePath = serverHome + File.separator + "bin" + File.separator + "setCommonEnv.sh";
		String target = "export SERVER_HOME";
		StringBuilder replacement = new StringBuilder();
		replacement.append("export SERVER_HOME");
		replacement.append("\n\n");
		replacement.append(". $SERVER_HOME/bin/jreCorrector.sh");

		replaceFileContent(new File(filePath), target, replacement.toString());
	}

	/**
	 * Adds wrapper pre-launch event settings under the "# Java Application" line so that the
	 * wrapper runs jreCorrector before starting the JVM; the backslash or forward-slash path
	 * follows isWindows.
	 */
	private void updateWrapperConfFile(String serverHome) throws IOException {
		String filePath = serverHome + File.separator + "conf" + File.separator + "wrapper.conf";
		String target = "# Java Application";
		StringBuilder replacement = new StringBuilder();
		replacement.append("# Java Application");
		replacement.append("\n");

		if (isWindows) {
			replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=..\\bin\\jreCorrector.bat");
		}
		else {
			replacement.append("wrapper.event.jvm_prelaunch.command.argv.1=../bin/jreCorrector.sh");
		}
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.block=TRUE");
		replacement.append("\n");
		// Blocks on the script for at most 20 time units, and both on_exit lines say CONTINUE, so
		// a slow or failing script still lets the JVM start.
		replacement.append("wrapper.event.jvm_prelaunch.command.block.timeout=20");
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
		replacement.append("\n");
		replacement.append("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");

		replaceFileContent(new File(filePath), target, replacement.toString());
	}

	/**
	 * Sources jreCorrector.sh right after DIRNAME is set; the path "./jreCorrector.sh" resolves
	 * against the current working directory.
	 */
	private void updateUpdatemanagerShellFile(String serverHome) throws IOException {
		String filePath = serverHome + File.separator + "bin" + File.separator + "UpdateManager.sh";
		String target = "DIRNAME=`dirname $0`";
		StringBuilder replacement = new StringBuilder();
		replacement.append("DIRNAME=`dirname $0`");
		replacement.append("\n\n");
		replacement.append(". ./jreCorrector.sh");

		replaceFileContent(new File(filePath), target, replacement.toString());
	}
	
	/**
	 * Reads with the platform default charset and ends every line with "\n", so a file written
	 * back gets LF line endings and a trailing newline even if the original had CRLF or none.
	 */
	private String readFile(File f) throws IOException {
		StringBuilder content = new StringBuilder();
		BufferedReader br = null;
		FileReader fr = null;
		try {
			fr = new FileReader(f);
			br = new BufferedReader(fr);

			String line = br.readLine();
			while (line != null) {
				content.append(line);
				content.append("\n");
				line = br.readLine();
			}
		}
		finally {
			if (br != null) {
				br.close();
			}
			if (fr != null) {
				fr.close();
			}
		}
		return content.toString();
	}
	
	/**
	 * FileWriter truncates the file and writes the whole content again; closing bw also closes fw,
	 * and the second close has no further effect.
	 */
	private void writeIntoFile(File f, String content) throws IOException {
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			bw.write(content);
		}
		finally {
			if (bw != null) {
				bw.close();
			}
			if (fw != null) {
				fw.close();
			}
		}
	}
}

/*
 * Static file-system helpers for server code: a check that a path's canonical form lies under the
 * server home guards many of the other methods. Those methods create, list, delete, copy, move and
 * rename files and directories, read and write whole files as text, bytes, JSON or properties, and
 * fill placeholders in templates. Copy, move and rename retry a bounded number of times with
 * one-second pauses. The encrypted read and write methods sit on top of readFileAsString and
 * writeDataInFile, so they inherit those methods' path checks and error handling. Stream-returning
 * methods hand the open stream to the caller to close, while many others catch and log errors and
 * report failure through their return value.
 */
package com.me.sgs.utils;

import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.ServiceUtil;
import com.me.sgs.constants.FileConstants;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.filehandlers.ConfFileUtil;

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
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static methods and a logger, so calls share no state beyond the file system itself.
 */
public class FileAccessUtil {

	private FileAccessUtil(){
		
	}
	private static final Logger LOGGER = Logger.getLogger(FileAccessUtil.class.getName());
	
	public static boolean isDirectory(String path) {
		return (new File(path)).isDirectory(); 
	}
	
	/**
	 * Returns false both for a rejected path and when mkdirs creates nothing, which includes a
	 * directory that already exists, so false alone does not mean the directory is missing.
	 */
	public static boolean createDirectory(String dirPath){	
		if (isPathTraversalExists(dirPath)) {
			LOGGER.log(Level.WARNING, "Path Traversal exists for directory: {0}", dirPath);
			return false;
		}
		File file = new File(dirPath);
			return file.mkdirs();
	}
	
	/**
	 * Returns true to mean reject: null, empty or unresolvable paths, and any path whose canonical
	 * form, with .. segments and symbolic links resolved, does not start with the server home
	 * path. Example with home /srv/app: /srv/app/conf/../../etc resolves to /srv/etc and returns
	 * true, while /srv/app/conf/a.txt returns false.
	 */
	public static boolean isPathTraversalExists(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return true;
		}
		try {
			return !new File(filePath).getCanonicalPath().startsWith(PathConstants.SERVER_HOME_PATH);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IOException while checking path traversal for file: {0} : {1}", new Object[] { filePath, e });
		}
		return true;
	}

	/**
	 * Same rule as the one-argument form but against a caller-given base, which is compared as
	 * given, so it must already be canonical for the prefix test to match canonical input.
	 */
	public static boolean isPathTraversalExists(String sourceFilePath, String baseDirPath) {
		if (sourceFilePath == null || sourceFilePath.isEmpty()) {
			return true;
		}
		try {
			return !new File(sourceFilePath).getCanonicalPath().startsWith(baseDirPath);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "IOException while checking path traversal for file: {0} : {1}", new Object[] { sourceFilePath, e });
		}
		return true;
	}

	/**
	 * Makes no home-path check and does nothing when the file itself already exists. A bare file
	 * name has no parent, and the resulting exception is caught and only logged.
	 */
	public static void createParentDirectory(String filePath) {
		try {
			if (isFileExists(filePath)) {
				return;
			}
			File parentFile = new File(filePath).getParentFile();
			if (!parentFile.exists()) {
				LOGGER.log(Level.INFO, "Parent File of this file - Not exists - creating -> {0}", filePath);
				parentFile.mkdirs();
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Exception while creating parent file - {0}", ex);
		}
	}

	/**
	 * Deletes depth-first so each directory is emptied before its own delete, since File.delete
	 * refuses non-empty directories. The recursion repeats the home check for every nested folder,
	 * but plain files are deleted without their own check and delete results are ignored, so a
	 * leftover child makes the final delete fail without notice.
	 */
	public static void deleteFolder(File folder) {
		if (isPathTraversalExists(folder.toString())) {
			LOGGER.log(Level.WARNING, "Path Traversal exists for folder: {0}", folder);
			return;
		}
		// listFiles gives null when folder is not a readable directory, and the method then just
		// attempts to delete folder itself, which also removes a plain file.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if(f.isDirectory()){
					deleteFolder(f);     
				}
				else{
					f.delete(); 
				}
			}
		}
		folder.delete();
	}

	/**
	 * Returns bare entry names, not full paths, of immediate subdirectories only. A null path, a
	 * path that is not a readable directory, or any exception gives an empty list.
	 */
	public static List<String> getFoldersListInPath(String folderPath) {
		if (folderPath != null) {
			try {
				File rootDir = new File(folderPath);
				String[] folders = rootDir.list();
				if (folders == null) {
					return new ArrayList<>();
				}
				return getFoldersListInPath(folderPath, folders);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Caught exception while getting data from directory {0} {1}", new Object[]{folderPath, e});
			}
		}
		return new ArrayList<>();
	}

	private static List<String> getFoldersListInPath(String folderPath, String[] folders) {
		List<String> folderList = new ArrayList<>();
		for (String folder : folders) {
			// The entry is joined to folderPath so isDirectory tests it inside that folder rather
			// than relative to the working directory.
			String path = folderPath + File.separator + folder;
			if (isDirectory(path)) {
				folderList.add(folder);
			}
		}
		return folderList;
	}

	/**
	 * File.length gives 0 for a missing file, so 0 does not distinguish an empty file from an
	 * absent one.
	 */
	public static long getFileSize(String fileName) {
		return new File(fileName).length();
	}
	
	/**
	 * Returns only the last path component and does not need the file to exist.
	 */
	public static String getFileName(String filePath) {
		return new File(filePath).getName();
	}
	
	/**
	 * Makes no home-path check and is also true for directories.
	 */
	public static boolean isFileExists(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

	/**
	 * Returns false when the file already exists, as File.createNewFile does, and on rejection or
	 * an IOException such as a missing parent directory, since parents are not created here.
	 */
	public static boolean createNewFile(String filePath) {
		if ((filePath == null) || filePath.isEmpty() || isPathTraversalExists(filePath)) {
			LOGGER.log(Level.WARNING, "File path is null or empty or pathTraversal exists: {0}", filePath);
			return false;
		}
		File file = new File(filePath);
		boolean flag;
		try {
			flag = file.createNewFile();
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Exception while createNewFile method {0}", new Object[]{ex});
			flag = false;
		}
		return flag;
	}

	/**
	 * Both paths must canonicalize under the server home, and a rejected pair returns false
	 * without retrying. The move is requested as atomic, so a move the file system cannot perform
	 * atomically throws and enters the retry path rather than falling back to copy and delete. The
	 * ConfFileUtil calls run only after a successful move and in this order, dropping anything
	 * cached for the old path before loading properties from the new one. An exception from them
	 * also triggers a retry.
	 */
	public static boolean renameFileOrFolder(String srcFilePath, String descFilePath, boolean isReloadRequired, int retryCount) {
		try {
			//Path Traversal check for server source and dest path
			if (!isPathTraversalExists(srcFilePath, PathConstants.SERVER_HOME_PATH) && !isPathTraversalExists(descFilePath, PathConstants.SERVER_HOME_PATH)) {
				File newFile = new File(descFilePath);
				// A destination with no parent component makes this line throw, which is handled
				// like any other failure and retried.
				newFile.getParentFile().mkdirs();

				Files.move(Paths.get(srcFilePath), Paths.get(descFilePath), StandardCopyOption.ATOMIC_MOVE);
				LOGGER.log(Level.INFO, "{0} is successfully renamed to {1}", new String[]{srcFilePath, descFilePath});

				if (isReloadRequired) {
					ConfFileUtil.getInstance().clearCache(srcFilePath);
					ConfFileUtil.getInstance().loadServerProperties(descFilePath);
				}

				return true;
			} else { 
				LOGGER.log(Level.WARNING, "Path Traversal exists for source: {0} or destination: {1}", new Object[] { srcFilePath, descFilePath });
			}
		} catch (Exception e) {
			// Each failure waits one second and calls the method again with retryCount + 1, whose
			// result is returned. Attempts stop once retryCount reaches 5.
			if (retryCount < FileConstants.MAX_RETRY_COUNT) {
				System.gc();
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "Caught exception while sleeping thread {0}", new Object[]{ex});
				}
				return renameFileOrFolder(srcFilePath, descFilePath, isReloadRequired, retryCount + 1);
			}
		}
		return false;
	}
	
	/**
	 * Returns false for a rejected path, a missing file or a non-empty directory, since
	 * File.delete removes only files and empty directories. Nothing is thrown.
	 */
	public static boolean deleteFile(String filePath) {
		boolean result = false;
		try {
			if(isPathTraversalExists(filePath)) {
				return result;
			}
			File dataFile = new File(filePath);
			result = dataFile.delete();
			LOGGER.log(Level.INFO, "Deleted file: {0} Result: {1}", new Object[]{filePath, result});
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Caught exception while deleting file: {0} {1}", new Object[]{filePath, ex});
		}
		return result;
	}
	
	/**
	 * Home-path checks and retries happen in the File-based overload. The result is false when
	 * either path is rejected or every attempt hit FileNotFoundException.
	 */
	public static boolean copyFile(String sourceLocation, String targetLocation) throws IOException {
		return copyFile(new File(sourceLocation), new File(targetLocation));
	}

	/**
	 * Copies in 1024-byte chunks, overwriting the destination and first creating its parent
	 * directories. Only FileNotFoundException, for instance a missing or locked source, leads to
	 * another attempt after a one-second pause, up to MAX_RETRY_COUNT attempts. Any other
	 * IOException closes the streams in finally and propagates to the caller. An interrupt during
	 * the pause restores the thread's interrupt flag and stops with false.
	 */
	private static boolean copyFile(File srcFile, File destFile) throws IOException {
		//Path Traversal check for source and dest path
		if (isPathTraversalExists(srcFile.getPath(), PathConstants.SERVER_HOME_PATH) || isPathTraversalExists(destFile.getPath(), PathConstants.SERVER_HOME_PATH)) {
			LOGGER.log(Level.WARNING, "Path Traversal exists for source: {0} or destination: {1}", new Object[] { srcFile.getPath(), destFile.getPath() });
			return false;
		}
		boolean retType = false;
		int maxRetries = FileConstants.MAX_RETRY_COUNT;
		for (int attempt = 0; attempt < maxRetries; attempt++) {
			InputStream inFile = null;
			OutputStream outFile = null;
			try {
				LOGGER.log(Level.INFO, "Attempt {0}: Going to copy file from {1} to {2}", new Object[]{attempt + 1, srcFile.getCanonicalPath(), destFile.getCanonicalPath()});
				String parentLoc = destFile.getParent();
				if ((parentLoc != null) && !parentLoc.isEmpty() &&  !new File(parentLoc).exists()) {
					new File(parentLoc).mkdirs();
				}
				inFile = new FileInputStream(srcFile);
				outFile = new FileOutputStream(destFile);
				byte[] buf = new byte[1024];
				int len;
				while((len = inFile.read(buf)) > 0) {
					outFile.write(buf, 0, len);
				}
				// Success breaks before the sleep below, so the one-second pause is paid only
				// after a failed attempt.
				retType = true;
				break;
			} catch(FileNotFoundException e) {
				LOGGER.log(Level.SEVERE, "Exception while copying file.......{0}", new Object[]{e});
			} finally {
				if(inFile != null) {
					try{
						inFile.close();
					} catch(IOException e) {
						LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{e});
				}
			}
				if(outFile != null) {
					try{
						outFile.close();
					} catch(IOException e) {
						LOGGER.log(Level.WARNING, "Caught exception while closing FileOutputStream {0}", new Object[]{e});
				}
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return retType;
	}
	
	/**
	 * Returns an open, truncating stream that the caller owns and must close. A rejected path is
	 * reported as FileNotFoundException, which passes through the catch below, is logged a second
	 * time and rethrown, as is a failure to open the file.
	 */
	public static OutputStream writeFile(String fileName) throws IOException {
		OutputStream fos = null;
		try {
			File parentDir = new File(fileName).getParentFile();
			if (isPathTraversalExists(fileName)) {
				LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", fileName);
				throw new FileNotFoundException("Path Traversal exists for file: " + fileName);
			}
			if(!parentDir.exists()) {
				parentDir.mkdirs();
			}
			fos = new FileOutputStream(fileName);
			return fos;
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, "Exception occurred while writing file {0}", new Object[]{e});
			if (fos != null) {
				try{
					fos.close();
				} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Caught exception while closing FileOutputStream {0}", new Object[]{ex});
			}
			}
			throw e;
	}
	}

	/**
	 * The result of createNewFile is ignored, so the returned value reflects only the write. The
	 * write itself creates the file when absent, but neither step creates parent directories.
	 */
	public static boolean createAndWriteDataInFile(String filePath, String fileData) {
		if (isPathTraversalExists(filePath)) {
			LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", filePath);
			return false;
		}
		if (!isFileExists(filePath)) {
			createNewFile(filePath);
		}
		return writeDataInFile(filePath, fileData);
	}

	/**
	 * Replaces the whole file with fileData in the platform default charset, creating the file if
	 * absent. Any exception is logged and gives false, and the writer is closed in finally so the
	 * buffered text is flushed.
	 */
	public static boolean writeDataInFile(String filePath, String fileData) {
		BufferedWriter bw = null;
		try {
			LOGGER.log(Level.INFO, "Start of writeDataInFile: {0}", filePath);
			if (isPathTraversalExists(filePath)) {
				LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", filePath);
				return false;
			}
			bw = new BufferedWriter(new FileWriter(filePath));
			bw.write(fileData);
			LOGGER.log(Level.INFO, "End of writeDataInFile: {0}", filePath);
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Caught exception while writing the data in file {0}", new Object[]{ex});
			return false;
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception ex) {
					LOGGER.log(Level.WARNING, "Exception occurred while closing BufferedWriter.. {0}", new Object[]{ex});
				}
			}
		}
	}

	/**
	 * Returns null rather than throwing when the path is rejected or the file does not exist.
	 * Otherwise it returns an open stream the caller must close. A file removed between the
	 * existence check and the open surfaces as the rethrown FileNotFoundException.
	 */
	public static InputStream readFile(String fileName) throws IOException {
		InputStream fis = null;
		try {
			if (!isPathTraversalExists(fileName) && (new File(fileName).exists())) {
				fis = new FileInputStream(fileName);
			}
			return fis;
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.WARNING, "Exception occurred while reading file {0}", new Object[]{e});
			if (fis != null) {
				try{
					fis.close();
				} catch (IOException ex) {
					LOGGER.log(Level.WARNING, "Exception occurred while closing FileInputStream {0}", new Object[]{ex});
				}
			}
			throw e;
		}
	}

	/**
	 * Unlike the stream-returning overload, every failure is logged and swallowed: a rejected path
	 * returns without writing, and the FileNotFoundException rethrown by the inner catch is caught
	 * again by the outer one. Parent directories are created and existing content is overwritten.
	 */
	public static void writeFile(String fileName, byte[] fileContent) {
		LOGGER.log(Level.INFO, "writeFile as byte array method is called");
		FileOutputStream fos = null;
		try {
			try {
				if (isPathTraversalExists(fileName)) {
					LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", fileName);
					return;
				}
				File parentDir = new File(fileName).getParentFile();
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}
				fos = new FileOutputStream(fileName); 
				fos.write(fileContent);
			} catch (FileNotFoundException e) {
				LOGGER.log(Level.WARNING, "Exception occurred while writing file {0}", new Object[]{e});
				throw e;
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LOGGER.log(Level.WARNING, "Exception occurred while closing fileOutputStream {0}", new Object[]{e});
					}
				}
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while writeFile method as byte array {0}", new Object[]{e});
		}
	}

	/**
	 * Uses File.renameTo, which reports failure by returning false rather than throwing, so each
	 * false result, like each caught exception, is retried after a one-second pause up to
	 * MAX_RETRY_COUNT attempts. Null or rejected paths return false on the first pass, and a
	 * missing source ends the loop with false. Example: a rename that fails twice and succeeds on
	 * the third try returns true after two pauses.
	 */
	public static boolean moveFile(String srcFile, String destFile) {
		boolean ismoved = false;
		int maxRetries = FileConstants.MAX_RETRY_COUNT;
		for (int attempt = 0; attempt < maxRetries; attempt++) {
			try {
				if ((srcFile == null) || (destFile == null)) {
					LOGGER.log(Level.SEVERE, "Null value passed in Move File");
					return false;
				}
				//Path Traversal check for source and dest path
				if (isPathTraversalExists(srcFile) || isPathTraversalExists(destFile)) {
					LOGGER.log(Level.WARNING, "Path Traversal exists for source: {0} or destination: {1}", new Object[] { srcFile, destFile });
					return false;
				}
				File sourceFile = new File(srcFile);
				File destinationFile = new File(destFile);
				if (sourceFile.exists()) {
					ismoved = sourceFile.renameTo(destinationFile);
					LOGGER.log(Level.INFO, "{0} - File move status to {1} = {2} (Attempt {3})", new Object[] { srcFile, destFile, ismoved, attempt + 1 });
					if (ismoved) {
						break;
					}
				} else {
					LOGGER.log(Level.INFO, "{0} - File does not exist.", srcFile);
					break;
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception occurred while moving the File : {0}", ex.getMessage());
			}
			// This pause also follows the last failed attempt, and an interrupt restores the flag
			// and ends the loop with the current result.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return ismoved;
	}
	
	/**
	 * Drops every line exactly equal to content plus every blank or whitespace-only line, then
	 * rewrites the file with the platform line separator after each kept line. Example: lines a,
	 * empty, b, a with content a leave only b. No home-path check is made, and a failure before
	 * the writer opens, such as a missing file, is logged and leaves the file unchanged.
	 */
	public static void removeLineInFile(String filePath, String content) {
		StringBuilder sb = new StringBuilder();
		BufferedWriter writer = null;
		try (Scanner sc = new Scanner(new File(filePath));) {
			while (sc.hasNextLine()) {
				String currentLine = sc.nextLine();
				if (!currentLine.equals(content) && !currentLine.trim().isEmpty()) {
					sb.append(currentLine).append(System.lineSeparator());
				}
			}
			writer = new BufferedWriter(new FileWriter(filePath, false));
			writer.write(sb.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while removing {0} in {1} : {2} ", new Object[]{content, filePath, e});
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while closing connections in removeLineInFile: ", e);
			}
		}
	}

	/**
	 * Walks the whole tree below path and keeps regular files whose full path string ends with
	 * fileType, at any depth, adding each as an absolute path. fileType is a plain suffix, so json
	 * also matches a file named xjson. An IOException when the walk starts, such as a missing
	 * path, gives an empty list.
	 */
	public static List<String> getFilesOfType(String path, String fileType) {
		List<String> files = new ArrayList<>();
		Path startPath = Paths.get(path);
		try (Stream<Path> stream = Files.walk(startPath))
		{
			stream.filter(file -> Files.isRegularFile(file))
					.filter(p -> p.toString().endsWith(fileType))
					.forEach(p -> files.add(p.toAbsolutePath().toString()));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting files of type: {0} from {1} : {2} ", new Object[]{fileType, path, e});
			}
		return files;
	}

		/**
		 * Never throws: a rejected path, a missing file or a load error all return the Properties
		 * gathered so far, which is empty in the first two cases.
		 */
		public static Properties readProperties(String confFileName) {
		Properties props = new Properties();
		InputStream ism = null;
		try {
			File confFile = new File(confFileName);
			if (!isPathTraversalExists(confFileName) && confFile.exists()) {
				ism = Files.newInputStream(Paths.get(confFileName));
				props.load(ism);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Caught exception while reading properties from file: {0} {1}", new Object[]{confFileName, ex});
		} finally {
			try {
				if (ism != null) {
					ism.close();
			}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{ex});
		}
		}
		return props;
	}
	
	/**
	 * With append true and an existing file, current entries are loaded first and props is laid
	 * over them, so keys in props win: an existing a=1, b=2 with props b=3 writes a=1, b=3.
	 * Otherwise the file is rewritten with props alone. Reads and writes go through readFile and
	 * writeFile, so their home-path rules apply, and every error is logged, not thrown.
	 */
	public static void storeProperties(Properties props, String confFileName, boolean append, String comments) {
		Properties writeProps = new Properties();
		InputStream ism = null;
		OutputStream osm = null;
		try {
			if(isFileExists(confFileName) && append) {
				ism = readFile(confFileName);
				writeProps.load(ism);
			}
			writeProps.putAll(props);
			osm = writeFile(confFileName);
			writeProps.store(osm, comments);
		} catch(Exception ex) {
			LOGGER.log(Level.WARNING, "Caught exception while storing properties: {0} with filename: {1} {2}", new Object[]{props, confFileName, ex});
		} finally {
			if(ism != null) {
				try{
					ism.close();
				} catch(Exception ex) {
					LOGGER.log(Level.WARNING, "Exception while closing InputStream {0}", new Object[]{ex});
			}
			}
			if(osm != null) {
				try{
					osm.close();
				} catch(Exception ex) {
					LOGGER.log(Level.WARNING, "Exception while closing OutputStream {0}", new Object[]{ex});
				}
			}
		}
	}
	
	/**
	 * Passes null comments, so Properties.store writes no comment line besides its own timestamp
	 * line.
	 */
	public static void storeProperties(Properties newprops, String confFileName) throws Exception {
		storeProperties(newprops, confFileName, null);
	}

	/**
	 * Always merges, and the file must already exist under the server home or
	 * FileNotFoundException is thrown. Every name from newprops.propertyNames, which also covers
	 * defaults newprops carries, overwrites or adds its value, and the whole set is written back.
	 * Example: a file holding a=1 with newprops a=2, c=3 ends with a=2, c=3. Exceptions are logged
	 * and rethrown.
	 */
	public static void storeProperties(Properties newprops, String confFileName, String comments) throws Exception {
		Properties props = new Properties();
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (isPathTraversalExists(confFileName) || !new File(confFileName).exists()) {
				throw new FileNotFoundException("File not found in storeProperties()...");
			}
			fis = new java.io.FileInputStream(confFileName);
			props.load(fis);
			for (Enumeration keys = newprops.propertyNames(); keys.hasMoreElements(); ) {
				String key = (String)keys.nextElement();
				props.setProperty(key, newprops.getProperty(key));
			}
			fos = new java.io.FileOutputStream(confFileName);
			props.store(fos, comments);
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Caught exception: {0}", new Object[]{ex});
			throw ex;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while Closing FileInputStream: {0}", new Object[]{e});
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while Closing FileOutputStream: {0}", new Object[]{e});
				}
			}
	}
	}
	
	/**
	 * When the file is rejected or missing, a name containing the text null returns an empty set
	 * with only an info log, and any other name throws FileNotFoundException. Load errors are
	 * logged and rethrown after the stream is closed.
	 */
	public static Properties getProperties(String confFileName) throws IOException {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			if (!isPathTraversalExists(confFileName) && new File(confFileName).exists()) {
				fis = new FileInputStream(confFileName);
				props.load(fis);
			} else {
				if (!confFileName.contains("null")){
					throw new FileNotFoundException("File not Found getProperties()!!" + confFileName);
				} 
				LOGGER.log(Level.INFO, "Server name not set. So Couldn''t get properties : {0}", new Object[]{confFileName});
			}
		} catch (IOException ex) {
			LOGGER.log(Level.WARNING, "Caught IOexception: {0}", new Object[]{ex});
			throw ex;
		}finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING, "Caught exception while Closing FileInputStream: {0}", new Object[]{ex});
			}
		}
		return props;
	}
	
	/**
	 * Delegates with literal, non-regex replacement.
	 */
	public static void findAndReplaceStrings(String sourceFileName, String destFileName, Properties findReplPair, String keyPrefixSuffix) throws Exception {
		findAndReplaceStrings(sourceFileName, destFileName, findReplPair, keyPrefixSuffix, true);
	}
	
	/**
	 * Reads the whole source into memory, then wraps each key in keyPrefixSuffix on both sides and
	 * replaces every occurrence with the key's value. Example: with prefix %, key port and value
	 * 8080, each %port% becomes 8080. With isQuoteReplacement false the wrapped key is a regular
	 * expression and the value may use $ group references, so literal . or $ characters must be
	 * escaped by the caller. The destination is overwritten in full, and any exception is logged
	 * and rethrown.
	 */
	public static void findAndReplaceStrings(String sourceFileName, String destFileName, Properties findReplPair, String keyPrefixSuffix,  boolean isQuoteReplacement) throws Exception {
		FileReader freader = null;
		FileWriter fwriter = null;
		try {
			LOGGER.log(Level.INFO, "Invoked  findAndReplaceStringInFile with source fileName: {0} dest fileName: {1} input strings: {2}", new Object[]{sourceFileName, destFileName,  findReplPair});
			File sourceFile = new File(sourceFileName);
			if (!sourceFile.exists()) {
				LOGGER.log(Level.WARNING, "Source File does not exist. {0}", new Object[]{sourceFileName});
				throw new FileNotFoundException("File does not exist: " + sourceFileName);
			}
			int read;
			freader = new FileReader(sourceFileName);
			char[] chBuf = new char[500];
			StringBuilder strBuilder = new StringBuilder();
			while ((read = freader.read(chBuf)) > -1) {
				strBuilder.append(chBuf,0,read);
			}
			freader.close();
			String finalStr = strBuilder.toString();
			for (Enumeration prkeys = findReplPair.propertyNames(); prkeys.hasMoreElements(); ) {
				String findStr = (String)prkeys.nextElement();
				String replaceStr = findReplPair.getProperty(findStr);
				findStr = keyPrefixSuffix + findStr + keyPrefixSuffix;
				if(isQuoteReplacement) {
					finalStr = finalStr.replace(findStr,replaceStr);
				} else {
				finalStr = finalStr.replaceAll(findStr, replaceStr);
			}
			}
			// Runs after the generic pairs, so it fills the shutdown placeholder only when it is
			// still present. The value from AuthEncryptUtil is used when non-empty, otherwise
			// ServiceUtil generates one.
			if(sourceFileName.contains("server.xml.template") && finalStr.contains("%tomcat.shutdown.pwd%")){
				String shutdownPwd = AuthEncryptUtil.getFromAuthConfWithDefaultValue("tomcatShutdownPWD");
				if(shutdownPwd.isEmpty()){
					shutdownPwd = ServiceUtil.generateTomcatShutdownPwd();
				}
				finalStr = finalStr.replace("%tomcat.shutdown.pwd%",shutdownPwd);
			}
			// For the two nginx destination paths, compared ignoring case, and only when no
			// multi-server setup is configured, every %serverNumber% placeholder is removed.
			// Otherwise it is left as written.
			if ((destFileName.equalsIgnoreCase(PathConstants.NGINX_SERVER_CONF_PATH) || destFileName.equalsIgnoreCase(PathConstants.NGINX_STREAM_UPSTREAM_SERVER_CONF_PATH)) && !ServerDetailsUtil.isMultiServerConfigured()) {
				finalStr = finalStr.replaceAll("%serverNumber%","");
			}
			LOGGER.log(Level.INFO, "File write started : {0}", new Object[] { destFileName });
			fwriter = new FileWriter(destFileName, false);
			fwriter.write(finalStr,0,finalStr.length());
			LOGGER.log(Level.INFO, "File write completed : {0}", new Object[] { destFileName });
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Caught exception in findAndReplaceStrings() source fileName: {0} dest fileName: {1} input strings: {2} exception: {3}", new Object[]{sourceFileName, destFileName, findReplPair, ex});
			throw ex;
		} finally {
			if (freader != null) {
				try {
					freader.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while Closing FileReader: {0}", new Object[]{e});
				}
			}
			if (fwriter != null) {
				try {
					fwriter.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while Closing FileWriter: {0}", new Object[]{e});
				}
			}
		}
	}

	/**
	 * Always returns a JSONObject: a rejected path, a missing file, a parse error or an object
	 * with no keys each yield a fresh empty one, so callers cannot tell these cases apart.
	 */
	public static JSONObject readJSONObject(String filePath) {
		InputStream is = null;
		try {
			if (isPathTraversalExists(filePath)) {
				LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", filePath);
				return new JSONObject();
			}
			is = Files.newInputStream(Paths.get(filePath));
			JSONTokener tokener = new JSONTokener(is);
			JSONObject jsonObject = new JSONObject(tokener);
			if (!jsonObject.isEmpty()) {
				return jsonObject;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while reading JSONObject from File {0} :- {1}", new Object[] { filePath, ex});
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{e});
				}
			}
		}
		return new JSONObject();
	}

	/**
	 * Only FileNotFoundException is caught and gives an empty array, so a file that is not a valid
	 * JSON array throws the JSON library's runtime exception to the caller. An empty array in the
	 * file also yields a new empty array.
	 */
	public static JSONArray readJSONArray(String filePath) throws IOException {
		InputStream is = null;
		try {
			if (isPathTraversalExists(filePath)) {
				LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", filePath);
				return new JSONArray();
			}
			is = new FileInputStream(filePath);
			JSONTokener tokener = new JSONTokener(is);
			JSONArray jsonArray = new JSONArray(tokener);
			if (!jsonArray.isEmpty()) {
				return jsonArray;
			}
		} catch (FileNotFoundException ex) {
			LOGGER.log(Level.SEVERE, "Exception while reading JSONArray from File {0}", new Object[]{ex});
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Caught exception while closing FileInputStream {0}", new Object[]{e});
				}
			}
		}
		return new JSONArray();
	}
	
	/**
	 * Reads the file as text, passes it to AESEncryptionUtil.decrypt, and parses the plain result,
	 * mirroring secureWriteJSONObject.
	 */
	public static JSONObject secureReadJSONObject(String filePath) throws Exception {
		return new JSONObject(secureReadFileAsString(filePath));
	}
	
	/**
	 * Serializes with an indent of four spaces before encryption, then writes through
	 * writeDataInFile, so the result and home-path rule are that method's.
	 */
	public static boolean secureWriteJSONObject(String filePath, JSONObject jsonObject) throws Exception {
		return secureWriteDataInFile(filePath, jsonObject.toString(4));
	}
	
	/**
	 * Opens through readFile, so the home-path check applies, and decodes in the platform default
	 * charset one character at a time. A read error part-way is logged and the text read so far is
	 * returned. The reader, the bridge and the underlying stream are each closed in finally.
	 */
	public static String readFileAsString(String filePath) throws IOException {
		InputStream inputStream =  readFile(filePath);
		StringBuilder fileContent = new StringBuilder();
		BufferedReader br = null;
		InputStreamReader ir = null;
		try {
			ir = new InputStreamReader(inputStream);
			br = new BufferedReader(ir);
			int ch;
			 while ((ch = br.read()) != -1) {
				 fileContent.append((char) ch);
			 }
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Error while parsing secureReadFileAsString for the file : {0} {1}", new Object[]{filePath, ex});
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Exception While closing BufferedReader {0}", new Object[]{e});
				}
			}
			try {
				if (ir != null) {
					ir.close();
				}
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
			
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, null, ex);
			}
		}
		return fileContent.toString();
	}

	/**
	 * Decrypts the whole file text in one call, so the file has to hold exactly what
	 * secureWriteDataInFile wrote.
	 */
	public static String secureReadFileAsString(String filePath) throws Exception {
		String fileContent = readFileAsString(filePath);
		return new AESEncryptionUtil().decrypt(fileContent);
	}
	
	/**
	 * Encrypts before any file access, so an encryption failure throws without touching the file.
	 * Otherwise the method returns writeDataInFile's result.
	 */
	public static boolean secureWriteDataInFile(String filePath, String fileData) throws Exception {
		String encryptedData = new AESEncryptionUtil().encrypt(fileData);
		return writeDataInFile(filePath, encryptedData);
	}
}

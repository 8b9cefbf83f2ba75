package com.me.sgs.logupload;

import com.me.sgs.utils.AESEncryptionUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains helper methods used for the support log upload
 */
public class SupportLogUploadUtil {
	private static final Logger LOGGER = Logger.getLogger(SupportLogUploadUtil.class.getName());

	/**
	 * This Method is used to get the zip file at the given path
	 */
	public static File getZipFile(final String zipFilePath) throws Exception {
		// This only wraps the path; nothing is opened or checked for existence.
		return new File(zipFilePath);
	}

	/**
	 * This Method is used to collect the issueIds of the task list whose log upload
	 * time window has not yet expired.
	 */
	public static List<String> getIssueIds(final JSONObject sgsTaskList) {
		List<String> issueIds = new ArrayList<>();
		final Set<String> keySet = sgsTaskList.keySet();
		for (final String issueId : keySet) {
			final JSONObject issue = sgsTaskList.optJSONObject(issueId, null);
			// Entries that are not JSON objects are skipped. The two timestamps may be stored as
			// strings or numbers, since both go through toString. A non-numeric value throws
			// NumberFormatException.
			if (issue != null) {
				// Validating and extracting issueCreatedOn timestamp from JSON map
				long issueCreatedOn = issue.has("issueCreatedOn")
						? Long.parseLong(issue.get("issueCreatedOn").toString()) : 0;
				// Validating and extracting maxTimeAllowedToUploadLogs from JSON Map
				long maxTimeAllowedToUploadLogs = issue
						.has("maxTimeAllowedToUploadLogs")
						? Long.parseLong(issue.get("maxTimeAllowedToUploadLogs")
								.toString())
						: 0;
				// Calculating the Difference to check the validity of log upload
				long difference = System.currentTimeMillis() - issueCreatedOn;
				// An issue passes only while less than maxTimeAllowedToUploadLogs ms have elapsed
				// since issueCreatedOn. For example, an issue created 1000 ms ago with a limit of
				// 3600000 passes. A missing limit defaults to 0, so that issue never passes unless
				// its creation time lies in the future.
				if (difference < maxTimeAllowedToUploadLogs) {
					issueIds.add(issueId);
                            }
                        }
		}
		return issueIds;
	}

	/**
	 * This Method is used to copy file and folders into temporary folder for zipping
	 * @throws IOException 
	 * 
	 */
	public static void copyFilesToFolder(final JSONObject filesToBeCompressed, final String logCompressPath) throws IOException {
		final Set<String> foldersList = filesToBeCompressed.keySet();
		for (final String folder : foldersList) {
			// creating the required folders
			if (!Files.exists(Paths.get(logCompressPath.concat(File.separator).concat(folder)))) {
				Files.createDirectories(Paths.get(logCompressPath.concat(File.separator).concat(folder)));
			}
			// copying the files to temporary folder
			final JSONArray files = filesToBeCompressed.getJSONArray(folder);
			for (Object file : files) {
				String fileName = FileAccessUtil.getFileName(((File) file).toURI().toString());
				// The target is the compress path, a separator, the folder key, then the file name
				// with nothing between key and name.
				Files.copy(Paths.get(((File) file).toURI()),
						Paths.get(logCompressPath.concat(File.separator).concat(folder).concat(fileName)),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	/**
	 * This Method is used to upload logs directly from agent to bonitas
	 * 
	 * @param issueId
	 * @param logZipLocation
	 * @param logUploadSettings
	 * @param sgsTaskList
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean directLogUpload(String issueId, String logZipLocation, JSONObject logUploadSettings, JSONObject sgsTaskList) throws Exception {
		// ProtocolException and MalformedURLException extend IOException, so they must be caught
		// before it. Other exceptions reach the caller instead of returning false. These include
		// decryption or JSON errors and the IllegalArgumentException for an empty decrypted URL.
		try {
			// Get and validate Bonitas URL
			String bonitasUrl = getDecryptedBonitasUrl(logUploadSettings);
			// A missing bonitasAPIUrl setting ends the upload before any connection is opened.
			if (bonitasUrl == null) {
				return false;
			}
			// Create and configure HTTP connection
			HttpURLConnection connection = createBonitasConnection(bonitasUrl);
			// Get task list and retry configuration
			JSONObject taskListJSONObject = getTaskListForIssue(sgsTaskList, issueId);
			int retryConfig = getTotalRetryCount(logUploadSettings);
			// Write request data
			writeRequestData(connection, logUploadSettings, taskListJSONObject, logZipLocation);
			// Execute with retry logic
			return executeWithRetry(connection, retryConfig, bonitasUrl, logUploadSettings, taskListJSONObject, logZipLocation);
		} catch (final ProtocolException pe) {
			LOGGER.log(Level.SEVERE, "Invalid Protocol while accessing bonitas", pe);
		} catch (final MalformedURLException me) {
			LOGGER.log(Level.SEVERE, "Invalid URL while accessing bonitas url", me);
		} catch (final IOException ie) {
			LOGGER.log(Level.SEVERE, "Unable to make connection with bonitas", ie);
		}
		return false;
	}

	/**
	 * Gets and validates the Bonitas URL from configuration
	 * 
	 * @param logUploadSettings
	 * @return decrypted Bonitas URL or null if invalid
	 * @throws Exception
	 */
	private static String getDecryptedBonitasUrl(JSONObject logUploadSettings) throws Exception {
		AESEncryptionUtil aesEncryptionUtil = new AESEncryptionUtil();
		if (logUploadSettings.has("bonitasAPIUrl")) {
			return aesEncryptionUtil.decrypt(logUploadSettings.getString("bonitasAPIUrl"));
		}
		return null;
	}

	/**
	 * Creates and configures HTTP connection for Bonitas
	 * 
	 * @param bonitasUrl
	 * @return configured HttpURLConnection
	 * @throws IOException
	 */
	private static HttpURLConnection createBonitasConnection(String bonitasUrl) throws IOException {
		// An empty decrypted URL throws IllegalArgumentException, which directLogUpload does not
		// catch.
		if (bonitasUrl == null || bonitasUrl.isEmpty()) {
			throw new IllegalArgumentException("Bonitas URL cannot be null or empty");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(bonitasUrl).openConnection();
		// Both timeouts are 30000 ms, 30 seconds.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		// The boundary is the current time in hex. For example, 1700000000000 ms gives
		// "18bcfe56800". writeRequestData reads it back from this header instead of taking it as a
		// parameter.
		String boundary = Long.toHexString(System.currentTimeMillis());
		connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
		return connection;
	}

	/**
	 * Gets task list JSON object for specific issue
	 * 
	 * @param sgsTaskList
	 * @param issueId
	 * @return task list JSON object or empty object if not found
	 */
	private static JSONObject getTaskListForIssue(JSONObject sgsTaskList, String issueId) {
		// An unknown issueId gives an empty object, so fromaddress and ticketId go out as missing
		// values.
		return sgsTaskList.has(issueId) ? sgsTaskList.getJSONObject(issueId) : new JSONObject();
	}

	/**
	 * Writes request data to output stream
	 * 
	 * @param connection
	 * @param logUploadSettings
	 * @param taskListJSONObject
	 * @param logZipLocation
	 * @throws Exception
	 */
	private static void writeRequestData(HttpURLConnection connection, JSONObject logUploadSettings,
			JSONObject taskListJSONObject, String logZipLocation) throws Exception {
		// Reuse the boundary declared in the connection's Content-Type header
		String contentType = connection.getRequestProperty("Content-Type");
		// The boundary is parsed back from the Content-Type header set in createBonitasConnection.
		// That header must be set first, and the connection must not be connected yet, because
		// HttpURLConnection refuses to read request properties after connecting.
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		AESEncryptionUtil aesEncryptionUtil = new AESEncryptionUtil();
		String fromEmailAddress = taskListJSONObject.has("contactEmailId") 
				? aesEncryptionUtil.decrypt(taskListJSONObject.getString("contactEmailId")) 
				: null;
		String toEmailAddress = logUploadSettings.has("supportEmailId") 
				? logUploadSettings.getString("supportEmailId") 
				: null;
		String ticketId = taskListJSONObject.has("ticketId") 
				? taskListJSONObject.get("ticketId").toString() 
				: null;
		try (OutputStream output = connection.getOutputStream()) {
			writeFormData(output, boundary, "fromaddress", fromEmailAddress);
			writeFormData(output, boundary, "toaddress", toEmailAddress);
			writeFormData(output, boundary, "ticketId", ticketId);
			writeFileData(output, boundary, "uploadfile", new File(logZipLocation));
			writeEndingBoundary(output, boundary);
		}
	}

	/**
	 * Executes the request with retry logic
	 * 
	 * @param connection
	 * @param retryConfig
	 * @param bonitasUrl
	 * @param logUploadSettings
	 * @param taskListJSONObject
	 * @param logZipLocation
	 * @return true if successful, false otherwise
	 * @throws Exception
	 */
	private static boolean executeWithRetry(HttpURLConnection connection, int retryConfig, String bonitasUrl, JSONObject logUploadSettings,
			JSONObject taskListJSONObject, String logZipLocation) throws Exception {
		// A retry count of zero or below never reads a response and returns false. That includes
		// the -1 from getTotalRetryCount when totalRetries is absent.
		while (retryConfig > 0) {
			connection.connect();
			// getInputStream throws IOException for an HTTP error status. That ends this loop, and
			// directLogUpload logs it as a connection failure.
			JSONObject responseObject;
			try (InputStream inputStream = connection.getInputStream()) {
				responseObject = parseResponseJSON(inputStream);
			} finally {
				connection.disconnect();
			}
			if (isSuccessResponse(responseObject)) {
				// Every parsed response must carry a string "message", on success or failure. An
				// empty body parses to an empty object, getString then throws JSONException, and
				// directLogUpload does not catch it.
				LOGGER.log(Level.INFO, responseObject.getString("message"));
				LOGGER.log(Level.INFO, "Logs has been uploaded to bonitas");
				return true;
			}
			LOGGER.log(Level.INFO, responseObject.getString("message"));
			retryConfig--;
			// A response is read once, so each retry sends the request again on a new connection.
			if (retryConfig > 0) {
				connection = createBonitasConnection(bonitasUrl);
				writeRequestData(connection, logUploadSettings, taskListJSONObject, logZipLocation);
			}
		}
		LOGGER.log(Level.INFO, "Unable to upload logs to bonitas");
		return false;
	}

	/**
	 * Checks if response indicates success
	 * 
	 * @param responseObject
	 * @return true if status is SUCCESS, false otherwise
	 */
	private static boolean isSuccessResponse(JSONObject responseObject) {
		return responseObject.has("status") 
				&& responseObject.getString("status")
						.equalsIgnoreCase("SUCCESS");
	}

	
	/**
	 * This Method is used to upload form data to connections OutputStream
	 * 
	 * @param output
	 * @param boundary
	 * @param name
	 * @param logContent
	 * @throws IOException
	 */
	public static void writeFormData(final OutputStream output, final String boundary, final String name,
			final String logContent) throws IOException {
		// UTF-8 explicit encoding to handle foreign characters
		final PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(output, java.nio.charset.StandardCharsets.UTF_8), true);
		writer.append("--").append(boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
		writer.append("\r\n");
		// A null value goes through Writer.append, which writes the text "null". A missing contact
		// email, support email or ticketId is sent that way.
		writer.append(logContent).append("\r\n");
		// The writer is flushed but not closed, because closing it would close the connection's
		// output stream before later parts are written.
		writer.flush();
	}

	/**
	 * This Method is used to upload file data to connections OutputStream
	 *
	 * @param output
	 * @param boundary
	 * @param name
	 * @param file
	 * @throws IOException
	 */
	public static void writeFileData(final OutputStream output, final String boundary, final String name, final File file)
			throws IOException {

		// Check for path traversal or invalid file path
		if (FileAccessUtil.isPathTraversalExists(file.getPath())) {
			LOGGER.log(Level.WARNING, "File path is null or empty or pathTraversal exists: {0}", file.getPath());
			throw new InvalidPathException(file.getPath(), "File path is null or empty or pathTraversal exists");
		}

		// Try-with-resources: FileInputStream gets closed automatically
		try (final FileInputStream fileInputStream = new FileInputStream(file)) {

			// --- PrintWriter is left open so the connection stream stays usable ---
			final PrintWriter writer = new PrintWriter(
					new OutputStreamWriter(output, java.nio.charset.StandardCharsets.UTF_8), true);

			writer.append("--").append(boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"")
					.append(file.getName()).append("\"").append("\r\n");

			writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(file.getName()))
					.append("\r\n");
			writer.append("X-Content-Type-Options: nosniff").append("\r\n");
			writer.append("X-Frame-Options: DENY").append("\r\n");
			writer.append("X-XSS-Protection: 1; mode=block").append("\r\n");

			writer.append("\r\n");
			// Headers must be flushed before raw file bytes go to output, or they would land after
			// them.
			writer.flush();

			// --- File data read and write ---
			final byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(buffer)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
			output.flush();

			// This CRLF ends the file part before the next boundary.
			writer.append("\r\n");
			writer.flush();
		}
	}

	/**
	 * This Method is used to upload ending boundary to connections OutputStream
	 * 
	 * @param output
	 * @param boundary
	 * @throws IOException
	 */
	public static void writeEndingBoundary(final OutputStream output, final String boundary) throws IOException {
		// The closing delimiter has "--" on both sides of the boundary, for example
		// "--18bcfe56800--".
		final String endingBoundary = "--" + boundary + "--" + "\r\n";
		output.write(endingBoundary.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * This method is used to parse the Connection InputStream response
	 * 
	 * @param inputStream
	 * @return JSONObject
	 * @throws IOException
	 */
	public static JSONObject parseResponseJSON(final InputStream inputStream) throws IOException {
		// The response limit 5242880 is 5 × 1024 × 1024 bytes, 5 MiB.
		final String result = readResponseWithLimit(inputStream, 5242880);
		// An empty body gives an empty object, which isSuccessResponse treats as failure.
		if (result == null || result.isEmpty()) {
			return new JSONObject();
		}
		return new JSONObject(result);
	}

	/**
	 * This method is used to create zip from the required Files and Folders
	 * 
	 * @param filesToBeCompressed
	 * @param zipFilePath
	 */
	public static void zipFolder(JSONObject filesToBeCompressed, String zipFilePath) {
		File file = new File(zipFilePath);
		FileOutputStream out = null;
		ZipOutputStream zout = null;
		try {
			// On path traversal the method returns before the file is opened, so no zip is
			// written.
			if (FileAccessUtil.isPathTraversalExists(zipFilePath)) {
				LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", zipFilePath);
				return;
			}
			out = new FileOutputStream(file);
			zout = new ZipOutputStream(out);
			zout.setLevel(Deflater.BEST_COMPRESSION);
			addFolderToZip(filesToBeCompressed, zout);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "Unable to zip files", ex);
		} finally {
			// Closing zout first writes the zip's central directory and also closes out, so the
			// later close of out has no further effect. An IOException while zipping is only
			// logged, so a partial zip can remain at zipFilePath.
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured while closing zipinputstream", ex);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "Exception occured while closing fileoutputstream", ex);
				}
			}
		}
	}

	/**
	 * This Method is used to map the list of files and folders to
	 * ZipOutputStream for zipping
	 * 
	 * @param filesToBeCompressed
	 * @param zout
	 * @throws IOException
	 */
	public static void addFolderToZip(JSONObject filesToBeCompressed, ZipOutputStream zout) throws IOException {
		Set<String> folderList = filesToBeCompressed.keySet();
		for (String folder : folderList) {
			JSONArray filesList = filesToBeCompressed.getJSONArray(folder);
			// Each element must be a File object, not a path string; anything else fails the cast
			// with ClassCastException.
			for (Object file : filesList) {
				if (FileAccessUtil.isPathTraversalExists(file.toString())) {
					LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", file.toString());
					continue;
				}
				Path filePath = Paths.get(((File) file).toURI());
				// Files that no longer exist are skipped without an entry.
				if (Files.exists(filePath)) {
					// The entry name is the folder key and the file name, joined by "/" unless the
					// key ends with one: key "logs" or "logs/" with "a.log" gives "logs/a.log". The
					// same file listed twice under one key makes putNextEntry throw ZipException
					// for a duplicate entry.
					ZipEntry entry = new ZipEntry((folder.endsWith("/") ? folder : folder + "/").concat(((File) file).getName()));
					zout.putNextEntry(entry);
					Files.copy(filePath, zout);
					zout.closeEntry();
                }
            }
		}
	}

	/**
	 * This Method is to get total size of the files to be uploaded
	 * 
	 * @param filesToBeCompressed
	 * @return size
	 */
	public static long getTotalSize(JSONObject filesToBeCompressed) {
		long totalSize = 0;
		Set<String> folderList = filesToBeCompressed.keySet();
		for (String folder : folderList) {
			JSONArray filesList = filesToBeCompressed.getJSONArray(folder);
			for (Object file : filesList) {
				Path filePath = Paths.get(((File) file).toURI());
				if (Files.exists(filePath)) {
					// Sizes are uncompressed byte counts on disk, and files that no longer exist
					// add 0.
					totalSize += filePath.toFile().length();
				}
            }
        }
		return totalSize;
    }
    
	
	/**
	 * This Method is used to update the retry configuration of the current issue
	 * 
	 */
	public static void updateLogRetry(SupportLogJsonContainer supportLogJsonFiles) {
		boolean isRetryConfigured = supportLogJsonFiles.getLogUploadSettings().optBoolean("isRetryConfigured", false);
		JSONObject retryLogConfForIssueId = supportLogJsonFiles.getIssueDetails().getRetryLogConfiguration();
		int retryCount = getTotalRetryCount(supportLogJsonFiles.getLogUploadSettings());
		// Retry applies only when isRetryConfigured is true and totalRetries is at least 1. An
		// absent totalRetries gives -1 and takes the else branch.
		if (isRetryConfigured && retryCount >= 1) {
			supportLogJsonFiles.getIssueDetails()
					.setRetryLogConfiguration(updateRetryJson(true, retryCount, retryLogConfForIssueId));
		} else {
			supportLogJsonFiles.getIssueDetails()
					.setRetryLogConfiguration(updateRetryJson(false, retryCount, retryLogConfForIssueId));
		}
	}

	/**
	 * This Method is used to update retry configuration json used for retry the
	 * logupload
	 * 
	 * @param isRetryNeeded
	 * @param retryCount
	 * @param retryLogConfForIssueId
	 * @return
	 */
	private static JSONObject updateRetryJson(boolean isRetryNeeded, int retryCount, JSONObject retryLogConfForIssueId) {
		if (retryLogConfForIssueId != null) {
			int count = retryLogConfForIssueId.optInt("retryCount", 0);
			// Example with retryCount 3: on later calls the stored count goes from 1 to 2 to 3.
			// The call that finds 3 sets isRetryApplicable to false instead. The passed object is
			// changed in place, and its count is never reset here.
			if (isRetryNeeded && count < retryCount) {
				count++;
				retryLogConfForIssueId.put("retryCount", count);
			} else {
				retryLogConfForIssueId.put("isRetryApplicable", false);
			}
		} else {
			// A new record always starts at retryCount 1, whether or not a retry is needed.
			JSONObject issue = new JSONObject();
			issue.put("retryCount", 1);
			if (isRetryNeeded) {
				issue.put("isRetryApplicable", true);
				retryLogConfForIssueId = issue;
			} else {
				issue.put("isRetryApplicable", false);
				retryLogConfForIssueId = issue;
			}
		}
		return retryLogConfForIssueId;
	}

	/**
	 * This Method is used to retrieve the total retry count
	 * @param logUploadSettings
	 * @return int
	 */
	public static int getTotalRetryCount(JSONObject logUploadSettings) {
		int retryCount = -1;
		// A missing retryConfig object makes getJSONObject throw JSONException. totalRetries must
		// be stored as a JSON string, since getString rejects a number. A non-numeric string
		// throws NumberFormatException.
		if (logUploadSettings.getJSONObject("retryConfig").has("totalRetries")) {
			retryCount = Integer.parseInt(
					logUploadSettings.getJSONObject("retryConfig").getString("totalRetries"));
		}
		return retryCount;
	}

	/**
	 * This Methods is used to create the required folder locations
	 * 
	 * @param location
	 * @throws IOException 
	 */
	public static void createIfNotExist(String location) throws IOException {
		if (!Files.exists(Paths.get(location))) {
			Files.createDirectories(Paths.get(location));
		}
	}

	/**
	 * This Method is used to add the list of required files for upload after
	 * validation
	 * 
	 * @return JSONArray
	 */
	public static JSONArray getAllFilesAsArray(String folder) {
		File[] filesInFolder = getFilesInFolder(SupportLogConstants.SERVER_HOME.concat(File.separator).concat(folder));
		JSONArray filesList = new JSONArray();
		if (filesInFolder != null) {
			for (File file : filesInFolder) {
				if (isValidFile(file)) {
					// Only File objects are stored, which addFolderToZip, getTotalSize and
					// copyFilesToFolder cast back.
					filesList.put(file);
				}
			}
		}
		return filesList;
	}

	/**
	 * This Method is to validate the files for certain conditions
	 * 
	 * @param file
	 * @return true or false
	 */
	public static boolean isValidFile(final File file) {
		if (FileAccessUtil.isPathTraversalExists(file.getName())) {
			LOGGER.log(Level.INFO, "FileName contains vulnerable characters {0}", file.getName());
			return false;
		}
		if (file.isDirectory()) {
			LOGGER.log(Level.INFO, "It is a directory so excluded");
			return false;
		}
		// A file is excluded when its name contains auth.json anywhere, ends in .lck, or has
		// length 0. A file that no longer exists also reports length 0.
		if (file.getName().contains("auth.json") || file.getName().endsWith(".lck") || file.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * This Method is used to list all the files from the given folder
	 * 
	 * @param folder
	 * @return
	 */
	public static File[] getFilesInFolder(String folder) {
		// Returns null both on path traversal and when listFiles fails, for example when the path
		// is not a directory. Callers must check for null.
		if (FileAccessUtil.isPathTraversalExists(folder)) {
			LOGGER.log(Level.WARNING, "Path Traversal exists for file: {0}", folder);
			return null;
        }
        File folders = new File(folder);
		return folders.listFiles();
	}

	/**
	 * This Method is used to retrieve only the requried files from the given folder
	 *
	 * @param folder
	 * @param fileArray
	 * @return
	 */
	public static JSONArray getGivenFilesAndFolders(String folder, JSONArray fileArray) {
		JSONArray filesList = new JSONArray();
		for (final Object obj : fileArray) {
			final String file = obj.toString();
			// A file matching several patterns is added once per pattern.
			addMatchingFilesToList(folder, file, filesList);
		}
		return filesList;
	}

	/**
	 * This Method is used to add the matching files to JSONArray 
	 * 
	 * @param folder
	 * @param filePattern
	 * @param filesList
	 */
	private static void addMatchingFilesToList(String folder, String filePattern, JSONArray filesList) {
		File[] filesInFolder = getFilesInFolder(SupportLogConstants.SERVER_HOME.concat(File.separator).concat(folder));
		if (filesInFolder == null) {
			return;
		}
		for (final File fileInFolder : filesInFolder) {
			if (isMatchingValidFile(fileInFolder, filePattern)) {
				filesList.put(fileInFolder);
			}
		}
	}

	/**
	 * This Method is used to check the file pattern and the validation
	 * 
	 * @return
	 */
	private static boolean isMatchingValidFile(final File fileInFolder, final String filePattern) {
		// This is a plain substring match, not a wildcard: pattern "log" matches both "server.log"
		// and "catalog.txt".
		return fileInFolder.getName().contains(filePattern) && isValidFile(fileInFolder);
	}

	/**
	 * This Method is used to add the files to JSONObject which is used for zipping
	 * the required files 
	 * 
	 * @param filesToBeCompressed
	 * @param folder
	 * @param files
	 */
	public static void addFilesToJSONObject(final JSONObject filesToBeCompressed, final String folder,
			final JSONArray files) {
		if (filesToBeCompressed.has(folder)) {
			JSONArray filesPresent = filesToBeCompressed.getJSONArray(folder);
			// Appends to the existing array in place, so duplicates across calls are kept.
			filesPresent.putAll(files);
			filesToBeCompressed.put(folder, filesPresent);
		} else {
			filesToBeCompressed.put(folder, files);
		}
	}

	/**
	 * This Method is used to encrypt the PII data in the configuration
	 * 
	 * @param logUploadJSONString
	 * @throws Exception
	 */
	public static JSONObject encryptLogUploadSettingsPIIData(String logUploadJSONString) throws Exception {
		JSONObject logUploadSettings = new JSONObject(logUploadJSONString);
		String bonitasUrl = logUploadSettings.has("bonitasAPIUrl")
				? logUploadSettings.getString("bonitasAPIUrl") : null;
		if (bonitasUrl != null) {
			bonitasUrl = new AESEncryptionUtil().encrypt(bonitasUrl);
		}
		// JSONObject.put with a null value removes the key, so an absent bonitasAPIUrl stays
		// absent. Only this field is encrypted here. getDecryptedBonitasUrl decrypts it again,
		// while supportEmailId is read as stored.
		logUploadSettings.put("bonitasAPIUrl", bonitasUrl);
		return logUploadSettings;
	}

	/**
	 * This Method is used to encrypt the contact mail ids of the task list
	 * 
	 * @param taskListJSONString
	 * @return
	 * @throws Exception
	 */
	public static JSONObject encryptTaskListData(String taskListJSONString) throws Exception {
		JSONObject taskListJSON = new JSONObject(taskListJSONString);
		Set<String> keySet = taskListJSON.keySet();
		for (String issueId : keySet) {
			// Every top-level value must be a JSON object, or getJSONObject throws JSONException.
			JSONObject issue = taskListJSON.getJSONObject(issueId);
			String contactMailId = issue.has("contactEmailId")
					? issue.getString("contactEmailId") : null;
			if (contactMailId != null) {
				contactMailId = new AESEncryptionUtil().encrypt(contactMailId);
			}
			// The same null rule keeps an absent contactEmailId absent; writeRequestData decrypts
			// it for the fromaddress field.
			issue.put("contactEmailId", contactMailId);
			taskListJSON.put(issueId, issue);
		}
		return taskListJSON;
	}

	/**
	 * This Method is used to find the free Disk space availability
	 * 
	 * @return
	 */
    public static boolean isDiskSpaceAvailable() {
        File file = new File(SupportLogConstants.SERVER_HOME);
        long availableSpace = file.getFreeSpace();
		// Requires strictly more than 1073741824 bytes (1024 × 1024 × 1024, 1 GiB) free.
		// getFreeSpace returns 0 for a missing path, which reports no space.
		return availableSpace > 1073741824L;
    }

	/**
	 * This Method is used to retrieve the JSONObject of all the support logs json
	 * files
	 * 
	 * @return SupportLogJsonContainer object
	 * @throws IOException
	 */
	public static SupportLogJsonContainer getSupportLogJsonObject() throws IOException {
		// The thread name serves as the server name for every path, so this must run on a thread
		// named after its server.
		String serverName = Thread.currentThread().getName();
		return new SupportLogJsonContainer(
				FileAccessUtil.readJSONObject(SupportLogConstants.getSgsMetaJsonPath(serverName)),
				FileAccessUtil.readJSONObject(SupportLogConstants.getSGSTaskListJsonPath(serverName)),
				FileAccessUtil.readJSONObject(SupportLogConstants.getLogUploadSettingsJsonPath(serverName)),
				FileAccessUtil.readJSONObject(SupportLogConstants.getRetryLogUploadJsonPath(serverName)),
				FileAccessUtil.readJSONArray(SupportLogConstants.getSgsManualRetryJsonPath(serverName)));
	}

	/**
	 * Reads response from InputStream with a size limit
	 * 
	 * @param inputStream InputStream to read from
	 * @param maxBytes    Maximum bytes to read
	 * @return Response as String
	 * @throws IOException If response exceeds limit or read fails
	 */
	private static String readResponseWithLimit(InputStream inputStream, int maxBytes) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int totalBytesRead = 0;
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			totalBytesRead += bytesRead;
			// The limit is checked before the chunk is kept, so exactly maxBytes is accepted and
			// one byte more throws.
			if (totalBytesRead > maxBytes) {
				throw new IOException("Response size exceeds maximum allowed: " + maxBytes + " bytes");
			}
			result.write(buffer, 0, bytesRead);
		}
		// Decoding happens once after all bytes are collected, so a multi-byte UTF-8 character
		// split across two reads stays intact.
		return result.toString(StandardCharsets.UTF_8.name());
	}

}

package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.FileConstants;
import com.me.sgs.constants.PathConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowsWebServerComponentsUtil implements WebServerComponentsUtilInterface{
	private static final String WRAPPER_EXECUTABLE = "bin" + File.separator + "wrapper.exe";
	private static final String WRAPPER_CONF = "conf" + File.separator + "wrapper.conf";
	
	private static final Logger LOGGER = Logger.getLogger(WebServerUtil.class.getName());
	/**
	 * Resolved once when the class loads.
	 */
	private static final String PRODUCT_BIN_DIRECTORY = SGSConfigurationUtil.getServerHomeCanonicalPath() + File.separator + "bin";
	
	@Override
	public String wrapperInvoke(String serverHome, String operation) throws IOException, InterruptedException {
    	String wrapperExe = serverHome + File.separator + WRAPPER_EXECUTABLE;
    	String wrapperConf = serverHome + File.separator + WRAPPER_CONF;
    	// The operation is passed with a leading dash, followed by the wrapper.conf path under the
    	// given server home.
    	return WebServerUtil.executeComponentProcess(wrapperExe, "-"+operation, wrapperConf);
	}
	
	@Override
	public String getFolderPermissionsExecutableFileName(boolean fromScheduler) {
		// The flag picks which permission script in the product bin directory is used.
		return PRODUCT_BIN_DIRECTORY + File.separator + ( fromScheduler ? "setAppPermissionScheduler_Internal.bat" : "setAppPermission_Internal.bat");
	}
	
	@Override
	public String getNginxExecutablePath() {
		return PathConstants.NGINX_EXE_PATH;
	}
	
	@Override
	public void killProcessTree(Integer pid) throws IOException, InterruptedException {
		LOGGER.log(Level.INFO, "Killing Process PID: {0}", pid);
		// /F forces termination and /T also ends child processes of the given PID.
		ProcessBuilder killTask = new ProcessBuilder(FileConstants.TASK_KILL_EXE, "/F", "/T", "/PID", pid.toString());
		Process killProcess = killTask.start();
		// Waits at most five seconds, and the reading below then runs until the output stream
		// ends.
		killProcess.waitFor(5, TimeUnit.SECONDS);
        String inputLine;
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(killProcess.getInputStream()));){
        	StringBuilder processKillResult = new StringBuilder();
            inputLine = bufferedReader.readLine();
            while (inputLine != null) {
            	processKillResult.append(inputLine);
            	inputLine = bufferedReader.readLine();
            }
            LOGGER.log(Level.INFO, "Kill Process {0} result: {1}", new Object[] { pid, processKillResult });
        }catch(IOException ioException) {
        	LOGGER.log(Level.INFO, "IOException in buffered reader while killing process");
        }
		// Ends the taskkill process if it is still alive once its output has been read.
		killProcess.destroy();
	}
	
	@Override
	public String getProcessesByProcessName(String processName) throws IOException, InterruptedException {
		StringBuilder result = new StringBuilder();
		// Verbose CSV output; every line is kept newline-terminated, and an empty string is
		// returned if nothing was read.
		ProcessBuilder getProcesses = new ProcessBuilder(FileConstants.TASK_LIST_EXE, "/v", "/fi", "\"IMAGENAME eq "+processName+"\"", "/fo", "csv");
		Process process = getProcesses.start();
		process.waitFor(5, TimeUnit.SECONDS);
		try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));){
			String line = bufferedReader.readLine();
			while(line != null) {
				result.append(line).append("\n");
				line = bufferedReader.readLine();
			}			
		}catch(IOException ioException) {
			LOGGER.log(Level.INFO, "Cannot read response from process builder while listing tasks {0}", processName);
		}
		process.destroy();
		return result.toString();
	}
	
    public String getServiceStatus() {
        String serviceStatus = "UNKNOWN";
        try {
            // Spaces are stripped, so the filter matches the service name "SecureGatewayServer".
            String serviceName = "Secure Gateway Server".replaceAll(" ", "");
            String[] serviceCmd = new String[]{
                FileConstants.TASK_LIST_EXE, 
                "/svc", 
                "/fi", 
                ("\"SERVICES eq " + serviceName) + "\""
            };
            LOGGER.log(Level.INFO, "Invoked query is : {0}", String.join(" ", serviceCmd));
            ProcessBuilder processBuilder = new ProcessBuilder(serviceCmd);
            // Error output is merged so one read drains both streams; error text without the
            // service name yields UNKNOWN.
            processBuilder.redirectErrorStream(true);
            Process p = processBuilder.start();
            if (p.getInputStream() != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                String result = content.toString().trim();
                if (result.contains(serviceName)) {
                    serviceStatus = "RUNNING";
                    LOGGER.log(Level.INFO, "Status of Service is {0}", serviceStatus);
                } else {
                    LOGGER.log(Level.INFO, "Result from Service Status Query {0}", new String[]{result});
                    serviceStatus = "UNKNOWN";
                }
            } else {
                LOGGER.log(Level.INFO, "Status of Service is {0}", serviceStatus);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Exception Getting Service Status...", ex);
        }
        return serviceStatus;
    }
	
	@Override
	public String getServiceAndComponentsRunningStatus() {
		// Both the service and the required ports must be up; the port check is skipped when the
		// service is not found.
		if(getServiceStatus().equalsIgnoreCase("RUNNING") && PortControllerUtil.areRequiredPortsRunning()) {
			return "RUNNING";
		}else {
			return "UNKNOWN";
		}
	}
}

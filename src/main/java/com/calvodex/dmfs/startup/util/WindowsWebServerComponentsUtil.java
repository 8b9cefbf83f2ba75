/*
 * Runs Windows command-line tools for the web-server startup layer: the service wrapper executable
 * with a dash-prefixed operation, taskkill to end a process tree, and tasklist to list processes
 * by image name or to find the service. Each process-launching method starts a ProcessBuilder,
 * reads the child's standard output line by line into a string and then destroys the process.
 * getServiceAndComponentsRunningStatus combines the service lookup with a port check. Paths come
 * either from the server home argument or from a bin directory resolved once when the class loads.
 */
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

public class WindowsWebServerComponentsUtil implements WebServerComponentsUtilInterface
{
    private static final String WRAPPER_EXECUTABLE = "bin" + File.separator + "wrapper.exe";
    private static final String WRAPPER_CONF = "conf" + File.separator + "wrapper.conf";
    private static final Logger LOGGER = Logger.getLogger(WebServerUtil.class.getName());
    /**
     * Resolved once at class load, so the permission-script paths keep the server home that was
     * current then.
     */
    private static final String PRODUCT_BIN_DIRECTORY = SGSConfigurationUtil.getServerHomeCanonicalPath() + File.separator + "bin";

    @Override
    public String wrapperInvoke(String serverHome, String operation) throws IOException, InterruptedException
    {
        String wrapperExe = serverHome + File.separator + WRAPPER_EXECUTABLE;
        String wrapperConf = serverHome + File.separator + WRAPPER_CONF;
        // For home C:\srv and operation "start", this runs C:\srv\bin\wrapper.exe -start
        // C:\srv\conf\wrapper.conf and returns whatever executeComponentProcess returns.
        return WebServerUtil.executeComponentProcess(wrapperExe, "-" + operation, wrapperConf);
    }

    @Override
    public String getFolderPermissionsExecutableFileName(boolean fromScheduler)
    {
        // Both scripts live in the same bin directory, and the flag only chooses between the two
        // file names.
        return PRODUCT_BIN_DIRECTORY + File.separator + (fromScheduler ? "setAppPermissionScheduler_Internal.bat" : "setAppPermission_Internal.bat");
    }

    @Override
    public String getNginxExecutablePath()
    {
        return PathConstants.NGINX_EXE_PATH;
    }
    
    @Override
    public void killProcessTree (Integer pid) throws IOException, InterruptedException
    {
        LOGGER.log(Level.INFO, "Killing Process PID: {0}", pid);
        // /F forces termination, and /T also ends every child process of the given PID.
        ProcessBuilder killTask = new ProcessBuilder(FileConstants.TASK_KILL_EXE, "/F", "/T", "/PID", pid.toString() );
        Process killProcess = killTask.start();
        // Waits at most five seconds and ignores the result, so reading can start while taskkill
        // is still running; readLine then blocks until the output stream ends.
        killProcess.waitFor(5, TimeUnit.SECONDS);
        try
        {
            try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(killProcess.getInputStream())))
            {
                StringBuilder processKillResult = new StringBuilder();
                String line = bufferedReader.readLine();
                while (line != null)
                {
                    // Lines are joined without separators, so the logged result is a single line.
                    processKillResult.append(line);
                    line = bufferedReader.readLine();
                }
                LOGGER.log(Level.INFO,"Kill Process {0} result: {1}", new Object[]{pid, processKillResult});
            }
        }
        catch(IOException ioException)
        {
            // A read failure is only logged, so the process is still destroyed and the caller sees
            // no error.
            LOGGER.log(Level.INFO,"IOException in buffered reader while killing process");
        }
        killProcess.destroy();
    }
    
    @Override
    public String getProcessesByProcessName (String processName) throws IOException, InterruptedException
    {
        StringBuilder result = new StringBuilder();
        // /v asks for verbose columns and /fo csv for CSV output; the quoted filter is passed as
        // one argument.
        ProcessBuilder getProcesses = new ProcessBuilder( FileConstants.TASK_LIST_EXE, "/v", "/fi", "\"IMAGENAME eq " + processName + "\"", "/fo", "csv");
        Process process = getProcesses.start();
        process.waitFor(5, TimeUnit.SECONDS);
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            String line = bufferedReader.readLine();
            while (line != null)
            {
                result.append(line).append("\n");
                line = bufferedReader.readLine();
            }
        }
        catch(IOException ioException)
        {
            // On a read failure, whatever was collected before the error is returned, which may be
            // empty.
            LOGGER.log(Level.INFO, "Cannot read response from process builder while listing tasks {0}", processName);
        }
        process.destroy();
        return result.toString();
    }

    @Override
    public String getServiceStatus()
    {
        try
        {
            // Spaces are removed, so the filter matches the service name SecureGatewayServer.
            String serviceName = "Secure Gateway Server".replaceAll(" ", "");
            String[] serviceCmd = {FileConstants.TASK_LIST_EXE, "/svc", "/fi", "\"SERVICES eq " + serviceName + "\""};
            LOGGER.log(Level.INFO, "Invoked query is : {0}", String.join(" ", serviceCmd));
            ProcessBuilder processBuilder = new ProcessBuilder(serviceCmd);
            // Standard error is merged into the output, so any error text from tasklist ends up in
            // the logged result instead of being lost.
            processBuilder.redirectErrorStream(true);
            Process serviceProcess = processBuilder.start();
            if (serviceProcess.getInputStream() != null)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(serviceProcess.getInputStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    content.append(inputLine);
                }
                in.close();
                serviceProcess.destroy();
                String result = content.toString().trim();
                // RUNNING is reported only when the service name appears somewhere in the joined
                // output; any other output, a null stream or an IOException gives UNKNOWN.
                if (result.contains(serviceName))
                {
                    LOGGER.log(Level.INFO, "Status of Service is RUNNING");
                    return "RUNNING";
                }
                else
                {
                    LOGGER.log(Level.INFO, "Result from Service Status Query {0}", new String[]{result});
                    return "UNKNOWN";
                }

            }
            else
            {
                LOGGER.log(Level.INFO, "Status of Service is UNKNOWN");
                return "UNKNOWN";
            }
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.WARNING, "Exception Getting Service Status...", ex);
            return "UNKNOWN";
        }
    }
    
    @Override
    public String getServiceAndComponentsRunningStatus()
    {
        // Because of short-circuiting, the port check runs only when the service reports RUNNING;
        // this method never reports any state other than RUNNING or UNKNOWN.
        if (getServiceStatus().equalsIgnoreCase("RUNNING") && PortControllerUtil.areRequiredPortsRunning())
        {
            return "RUNNING";
        }
        return "UNKNOWN";
    }
}

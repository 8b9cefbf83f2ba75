/*
 * Runs the Linux service and process operations through external commands and ProcessHandle. It
 * calls the bin/SecureGatewayServer script with a verb, names the permission scripts and the nginx
 * binary, and lists processes with ps. It also kills process trees and reads the service status
 * from the exit code of the status command. The status check is combined with a port check to give
 * the overall status.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LinuxWebServerComponentsUtil implements WebServerComponentsUtilInterface
{
    /**
     * The service script, resolved against the serverHome passed in, like the wrapper on Windows.
     */
    private static final String SERVICE_SCRIPT = "bin" + File.separator + "SecureGatewayServer";
    /**
     * The wrapper switches the code uses, as the script's verbs.
     */
    private static final Map<String, String> SERVICE_OPERATIONS = Map.of("i", "install", "r", "remove", "t", "start", "p", "stop");
    private static final Logger LOGGER = Logger.getLogger(WebServerUtil.class.getName());
    /**
     * Resolved once, when the class loads, from SGSConfigurationUtil's server home, whereas
     * wrapperInvoke uses its serverHome argument.
     */
    private static final String PRODUCT_BIN_DIRECTORY = SGSConfigurationUtil.getServerHomeCanonicalPath() + File.separator + "bin";

    @Override
    public String wrapperInvoke(String serverHome, String operation) throws IOException, InterruptedException
    {
        // Known switches become verbs, for example "t" becomes "start"; any other operation string
        // is passed to the script unchanged.
        return WebServerUtil.executeComponentProcess(serverHome + File.separator + SERVICE_SCRIPT, SERVICE_OPERATIONS.getOrDefault(operation, operation));
    }

    @Override
    public String getFolderPermissionsExecutableFileName(boolean fromScheduler)
    {
        return PRODUCT_BIN_DIRECTORY + File.separator + (fromScheduler ? "setAppPermissionScheduler_Internal.sh" : "setAppPermission_Internal.sh");
    }

    @Override
    public String getNginxExecutablePath()
    {
        return PathConstants.LINUX_NGINX;
    }

    /**
     * Kills the process and every process below it, as taskkill /F /T does.
     */
    @Override
    public void killProcessTree(Integer pid)
    {
        LOGGER.log(Level.INFO, "Killing Process PID: {0}", pid);
        // A pid with no live process is skipped without a log entry. Descendants are killed before
        // the parent, and the logged result is whether the forcible kill was requested.
        ProcessHandle.of(pid).ifPresent(process -> {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            LOGGER.log(Level.INFO, "Kill Process {0} result: {1}", new Object[]{pid, process.destroyForcibly()});
        });
    }

    @Override
    public String getProcessesByProcessName(String processName) throws IOException, InterruptedException
    {
        StringBuilder result = new StringBuilder();
        // ps -C selects processes by command name. The output starts with a header line, then
        // gives pid, ppid, user and full arguments for each match.
        Process process = new ProcessBuilder("ps", "-C", processName, "-o", "pid,ppid,user,args").start();
        // The result of the 5-second wait is ignored. The output is read whether or not ps has
        // exited, and destroy ends it afterwards.
        process.waitFor(5, TimeUnit.SECONDS);
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
            {
                result.append(line).append("\n");
            }
        }
        catch (IOException ioException)
        {
            LOGGER.log(Level.INFO, "Cannot read response from process builder while listing tasks {0}", processName);
        }
        process.destroy();
        return result.toString();
    }

    /**
     * "RUNNING" when the service script reports the service running (exit code 0), else
     * "UNKNOWN", as on Windows.
     */
    @Override
    public String getServiceStatus()
    {
        try
        {
            Process process = new ProcessBuilder(PathConstants.SGS_SERVICE, "status").redirectErrorStream(true).start();
            // The output is read fully before waitFor so the command cannot stall on a full pipe.
            // stderr is merged into it.
            String result = new String(process.getInputStream().readAllBytes()).trim();
            String status = process.waitFor() == 0 ? "RUNNING" : "UNKNOWN";
            LOGGER.log(Level.INFO, "Status of Service is {0}: {1}", new Object[]{status, result});
            return status;
        }
        catch (IOException | InterruptedException ex)
        {
            LOGGER.log(Level.WARNING, "Exception Getting Service Status...", ex);
            return "UNKNOWN";
        }
    }

    @Override
    public String getServiceAndComponentsRunningStatus()
    {
        // The service must report running and every required port must accept connections. The
        // ports are read by the current thread's name.
        if (getServiceStatus().equalsIgnoreCase("RUNNING") && PortControllerUtil.areRequiredPortsRunning())
        {
            return "RUNNING";
        }
        return "UNKNOWN";
    }
}

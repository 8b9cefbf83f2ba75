/*
 * Picks and creates platform-specific and mode-specific implementations by loading the inherited
 * class-name constants through reflection. A static initializer fixes the OS name once, first from
 * a properties file and then from the JVM's os.name property, and every OS-dependent getter
 * branches on that value. The server-mode getters instead decide on each call from the
 * multi-server configuration and from lock files on disk. The OS utilities and the nginx
 * configuration helper are cached in static fields after they are first created, and every other
 * getter builds a new instance on each call. Getters using Class.newInstance log failures and
 * return null, while those using getDeclaredConstructor wrap failures in RuntimeException.
 */
package com.me.sgs.factory;

import com.calvodex.dmfs.platform.NginxConfigurationHelper;
import com.calvodex.dmfs.scheduler.SchedulerTaskService;
import com.calvodex.dmfs.serverconfig.ServerConfigurationMode;
import com.calvodex.dmfs.startup.util.ConfigurationsLoaderImpl;
import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.NginxInterface;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerComponentsUtilInterface;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.FileAccessUtil;
import com.me.sgs.utils.OSUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SGSFactoryProvider extends FactoryProviderConstants
{

    private static final Logger LOGGER = Logger.getLogger(SGSFactoryProvider.class.getName());
    /**
     * Created on the first getOSUtilsAPI call. It stays null while the OS name is unrecognized, so
     * each such call tries again.
     */
    private static OSUtils osUtilsAPI = null;
    /**
     * Cached the same way as osUtilsAPI: set on first success and then returned directly.
     */
    private static NginxConfigurationHelper nginxConfigurationHelper = null;
    /**
     * Holds "windows" or "linux" once resolved. It can also keep an unrecognized value read from
     * the file, or be null when neither source resolves, and then no OS-specific branch matches.
     */
    private static final String OSNAME;
    static
    {
        String resolvedOsName = null;
        try
        {
            // The file value wins only when it equals windows or linux after trimming and
            // lower-casing. Any other value falls through to the system property check.
            if (FileAccessUtil.isFileExists(PathConstants.OS_NAME_CONF_PATH))
            {
                Properties osProperties = FileAccessUtil.readProperties(PathConstants.OS_NAME_CONF_PATH);
                String osNameFromFile = osProperties.getProperty("os.name");
                if (osNameFromFile != null && !osNameFromFile.trim().isEmpty())
                {
                    resolvedOsName = osNameFromFile.trim().toLowerCase();
                    LOGGER.log(Level.INFO, "OS name read from file: {0}", resolvedOsName);
                }
            }
        }
        catch (Exception e)
        {
            // A read failure is only logged and leaves resolvedOsName null, so the system property
            // fallback below still runs.
            LOGGER.log(Level.WARNING, "Exception while reading OS name from file, falling back to system property", e);
        }
        // An unrecognized file value such as "solaris" also triggers the fallback. If the fallback
        // fails too, that file value is kept as OSNAME.
        if (resolvedOsName == null || resolvedOsName.isEmpty()
                || (!"windows".equalsIgnoreCase(resolvedOsName) && !"linux".equalsIgnoreCase(resolvedOsName)))
        {
            String osNameFromSystemProperty = System.getProperty("os.name");
            if (osNameFromSystemProperty != null && !osNameFromSystemProperty.trim().isEmpty())
            {
                String normalizedOsName = osNameFromSystemProperty.trim().toLowerCase();
                // This is a substring match. For example, "Windows Server" lowercases to "windows
                // server", which contains "win", so the result becomes "windows".
                if (normalizedOsName.contains("win"))
                {
                    resolvedOsName = "windows";
                    LOGGER.log(Level.INFO, "OS name resolved from system property: {0}", resolvedOsName);
                }
                else if (normalizedOsName.contains("linux"))
                {
                    resolvedOsName = "linux";
                    LOGGER.log(Level.INFO, "OS name resolved from system property: {0}", resolvedOsName);
                }
                else
                {
                    LOGGER.log(Level.SEVERE, "OS name from system property is also unrecognized: {0}", normalizedOsName);
                }
            }
            else
            {
				LOGGER.log(Level.SEVERE, "OS name could not be resolved from file or system property");
            }
        }
        // OSNAME is assigned only here during class initialization, so later edits to the file are
        // not seen by this class.
        OSNAME = resolvedOsName;
    }

    public static ForwardingServerConfiguratorImpl getForwardingServerConfiguratorImpl()
    {
        try
        {
            // Both candidates are cast to the single-server type, so the multi-server class must
            // be a subtype of it. A ClassCastException is not in the catch list and reaches the
            // caller.
            if (SGSConfigurationUtil.getInstance().isSGSConfigured())
            {
                return (ForwardingServerConfiguratorImpl) Class.forName(MULTI_SERVER_FORWARDING_SERVER_CONFIGURATOR_IMPL).newInstance();
            }
            else
            {
                return (ForwardingServerConfiguratorImpl) Class.forName(FORWARDING_SERVER_CONFIGURATOR_IMPL).newInstance();
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
        {
            // After a reflection failure is logged, control falls through to return null, so
            // callers must handle null.
            LOGGER.log(Level.SEVERE, "Exception in getForwardingServerConfiguratorImpl", e);
        }
        return null;
    }

    public static ConfigurationsLoaderImpl getConfigurationsLoaderImpl()
    {
        try
        {
            // The multi-server loader needs more than one registered server, plus either
            // multi-server configured with no file lock, or both the file lock and the
            // failure-reconfiguration lock present. Example: configured, no file lock and three
            // servers gives the multi-server loader, while the same with one server gives the
            // single-server loader. The server list is read only when the first group holds.
            if (((ServerDetailsUtil.isMultiServerConfigured() && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH))
                    || (FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FILE_LOCK_PATH) && FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_FAILURE_RECONF_LOCK_PATH)))
                    && ServerDetailsUtil.getRegisteredServersFromConf().size() > 1)
            {
                return (ConfigurationsLoaderImpl) Class.forName(MULTI_SERVER_CONFIGURATIONS_LOADER_IMPL).newInstance();
            }
            else
            {
                return (ConfigurationsLoaderImpl) Class.forName(CONFIGURATIONS_LOADER_IMPL).newInstance();
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in getConfigurationsLoaderImpl", e);
        }
        return null;
    }

    public static OSUtils getOSUtilsAPI()
    {
        try
        {
            // An unknown OSNAME leaves the field null and returns null instead of throwing, unlike
            // the getters below.
            if(osUtilsAPI == null){
                if ("windows".equalsIgnoreCase(OSNAME))
                {
                    osUtilsAPI =  (OSUtils)Class.forName(WINDOWS_OS_UTILS_IMPL).getDeclaredConstructor().newInstance();
                }
                else if ("linux".equalsIgnoreCase(OSNAME))
                {
                    osUtilsAPI = (OSUtils)Class.forName(LINUX_OS_UTILS_IMPL).getDeclaredConstructor().newInstance();
                }
            }
            return osUtilsAPI;
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
        {
            // The failure is logged at INFO and then rethrown unchecked, so the caller sees it
            // instead of receiving a null.
            LOGGER.log(Level.INFO, "Exception while getting classImpl", e);
            throw new RuntimeException(e);
        }
    }

    public static WebServerComponentsUtilInterface getWebServerUtil()
    {
        try
        {
            String className;

            // The comparison ignores case, although a resolved OSNAME is already lowercased.
            if ("windows".equalsIgnoreCase(OSNAME))
            {
                className = WINDOWS_WEB_SERVER_UTIL_IMPL;
            }
            else if ("linux".equalsIgnoreCase(OSNAME))
            {
                className = LINUX_WEB_SERVER_UTIL_IMPL;
            }
            else
            {
                // A null or unrecognized OSNAME throws here. This exception is not in the catch
                // list, so it reaches the caller unwrapped.
                throw new UnsupportedOperationException("Unsupported OS for WebServerUtilInterface");
            }

            // Needs a no-argument constructor. Without one, NoSuchMethodException is raised and
            // wrapped below.
            return (WebServerComponentsUtilInterface) Class.forName(className)
                    .getDeclaredConstructor()
                    .newInstance();

        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
               | InvocationTargetException | NoSuchMethodException e)
        {
           LOGGER.log(Level.SEVERE, "Exception in getWebServerUtil", e);
           throw new RuntimeException(e);
        }
    }

    public static NginxInterface getNginxStarterImpl()
    {
        try
        {
            String className;

            // Uses the same OS dispatch and failure handling as getWebServerUtil, including the
            // unwrapped UnsupportedOperationException.
            if ("windows".equalsIgnoreCase(OSNAME))
            {
                className = WINDOWS_NGINX_STARTER_IMPL;
            }
            else if ("linux".equalsIgnoreCase(OSNAME))
            {
                className = LINUX_NGINX_STARTER_IMPL;
            }
            else
            {
                throw new UnsupportedOperationException("Unsupported OS for NginxStarterImpl");
            }

            return (NginxInterface) Class.forName(className)
                    .getDeclaredConstructor()
                    .newInstance();

        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
               | InvocationTargetException | NoSuchMethodException e)
        {
          LOGGER.log(Level.SEVERE, "Exception in getNginxStarterImpl", e);
          throw new RuntimeException(e);
        }
    }

    public static SchedulerTaskService getStatusSyncTaskImpl(){
        try
        {
            String className;

            // Uses the same dispatch as the other OS getters, but returns a fresh scheduler task
            // instance on every call.
            if ("windows".equalsIgnoreCase(OSNAME))
            {
                className = WINDOWS_SCHEDULER_TASK_IMPL;
            }
            else if ("linux".equalsIgnoreCase(OSNAME))
            {
                className = LINUX_SCHEDULER_TASK_IMPL;
            }
            else
            {
                throw new UnsupportedOperationException("Unsupported OS for StatusSyncTaskImpl");
            }

            return (SchedulerTaskService) Class.forName(className)
                    .getDeclaredConstructor()
                    .newInstance();

        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException
               | InvocationTargetException | NoSuchMethodException e)
        {
            LOGGER.log(Level.SEVERE, "Exception in StatusSyncTaskImpl", e);
            throw new RuntimeException(e);
        }
    }

    public static NginxConfigurationHelper getNginxConfigurationHelper()
    {
        // Once set, the cached helper is returned without checking OSNAME again.
        if (nginxConfigurationHelper != null)
        {
            return nginxConfigurationHelper;
        }
        try
        {
            // With an unrecognized OSNAME neither branch runs, so null is returned and not cached,
            // and every later call checks again.
            if ("windows".equalsIgnoreCase(OSNAME))
            {
                nginxConfigurationHelper = (NginxConfigurationHelper) Class.forName(WINDOWS_NGINX_CONFIGURATION_HELPER).newInstance();

            }
            else if ("linux".equalsIgnoreCase(OSNAME))
            {
                nginxConfigurationHelper = (NginxConfigurationHelper) Class.forName(LINUX_NGINX_CONFIGURATION_HELPER).newInstance();
            }
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
        {
            // The exception is passed as a message parameter, so it fills the {0} placeholder
            // instead of being attached as the logged cause.
            LOGGER.log(Level.SEVERE, "Exception in getNginxConfigurationHelper: {0}", e);
        }
        return nginxConfigurationHelper;
    }

    public static ServerConfigurationMode getServerConfigurationMode()
    {
        try
        {
            ServerConfigurationMode serverConfigurationMode;
            // Single-server mode applies only when multi-server is not configured and neither the
            // PPM lock nor the partial-reconfiguration lock exists. Example: not configured but
            // with the partial-reconfiguration lock present selects multi-server mode.
            if (!ServerDetailsUtil.isMultiServerConfigured() && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PPM_LOCK_PATH) && !FileAccessUtil.isFileExists(PathConstants.MULTI_SERVER_PARTIAL_RECONF_LOCK_PATH))
            {
                serverConfigurationMode = (ServerConfigurationMode) Class.forName(SINGLE_SERVER_CONFIGURATION_MODE).newInstance();
            }
            else
            {
                serverConfigurationMode = (ServerConfigurationMode) Class.forName(MULTI_SERVER_CONFIGURATION_MODE).newInstance();
            }
            return serverConfigurationMode;
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException e)
        {
            // A reflection failure is logged and then falls through to return null.
            LOGGER.log(Level.SEVERE, "Exception in getServerConfigurationMode", e);
        }
        return null;
    }
}

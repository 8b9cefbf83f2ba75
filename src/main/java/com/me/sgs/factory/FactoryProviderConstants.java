/*
 * Holds the fully qualified class names that the factory in this package loads by reflection, so
 * each implementation is chosen at run time by OS or server mode rather than linked at compile
 * time. The protected names are reachable only from this package and from subclasses such as the
 * factory. The public names can be used from anywhere.
 */
package com.me.sgs.factory;

public class FactoryProviderConstants {

    /**
     * Single-server loader. The multi-server loader below has the same simple class name in
     * another package, so only the full name tells the two apart.
     */
    protected static final String CONFIGURATIONS_LOADER_IMPL = "com.calvodex.dmfs.startup.util.ConfigurationsLoaderImpl";
    protected static final String FORWARDING_SERVER_CONFIGURATOR_IMPL = "com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl";
    protected static final String LINUX_NGINX_CONFIGURATION_HELPER = "com.calvodex.dmfs.startup.util.LinuxNginxConfigurationHelper";
    protected static final String MULTI_SERVER_CONFIGURATIONS_LOADER_IMPL = "com.calvodex.dmfs.startup.util.multiServerUtil.ConfigurationsLoaderImpl";
    protected static final String MULTI_SERVER_CONFIGURATION_MODE = "com.calvodex.dmfs.serverconfig.MultiServerConfigurationMode";
    protected static final String MULTI_SERVER_FORWARDING_SERVER_CONFIGURATOR_IMPL = "com.calvodex.dmfs.startup.util.multiServerUtil.ForwardingServerConfiguratorImpl";
    protected static final String SINGLE_SERVER_CONFIGURATION_MODE = "com.calvodex.dmfs.serverconfig.SingleServerConfigurationMode";
    protected static final String WINDOWS_NGINX_CONFIGURATION_HELPER = "com.calvodex.dmfs.startup.util.WindowsNginxConfigurationHelper";
    public static final String LINUX_NGINX_STARTER_IMPL = "com.calvodex.dmfs.startup.util.LinuxNginxStarter";
    /**
     * Both OS utility classes sit in a different package from every other implementation listed
     * here.
     */
    public static final String LINUX_OS_UTILS_IMPL = "com.me.sgs.utils.LinuxOSUtilsImpl";
    public static final String LINUX_SCHEDULER_TASK_IMPL = "com.calvodex.dmfs.scheduler.LinuxSchedulerTask";
    public static final String LINUX_WEB_SERVER_UTIL_IMPL = "com.calvodex.dmfs.startup.util.LinuxWebServerComponentsUtil";
    public static final String WINDOWS_NGINX_STARTER_IMPL = "com.calvodex.dmfs.startup.util.WindowsNginxStarter";
    public static final String WINDOWS_OS_UTILS_IMPL = "com.me.sgs.utils.WinOSUtilsImpl";
    public static final String WINDOWS_SCHEDULER_TASK_IMPL = "com.calvodex.dmfs.scheduler.WindowsSchedulerTask";
    public static final String WINDOWS_WEB_SERVER_UTIL_IMPL = "com.calvodex.dmfs.startup.util.WindowsWebServerComponentsUtil";


}

/*
 * After configuration, refreshes the registered server details. Then, for each server listed in
 * the configuration, it reloads that server's web settings and optionally refreshes its
 * strict-HTTPS flag. It also reloads the certificate domain name, caches the updated SAN domain
 * and regenerates the server's web-server conf files. Any failure stops the loop and is rethrown
 * as a RuntimeException.
 */
package com.calvodex.dmfs.startup.util.multiServerUtil;

import com.calvodex.dmfs.startup.util.CertificateUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ForwardingServerConfiguratorImpl extends com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl
{
  private static final Logger LOGGER = Logger.getLogger(ForwardingServerConfiguratorImpl.class.getName());

  @Override
  public void doConfiguration(boolean invokedFromUI)
  {
    try
    {
      LOGGER.log(Level.INFO, "Starting FS Nginx configuration post Configuration");
      ServerDetailsUtil.reInitIntegratedServerDetails();
      Map<String, ServerDetailsMeta> registeredServerDetails = ServerDetailsUtil.updateServerDetails();
      List<String>  servers = ServerDetailsUtil.getRegisteredServersFromConf();
      for(String serverName:servers){
        Properties webSettingsProp = WebServerUtil.getWebServerSettings(serverName);
        // Every server name read from the configuration must be a key in the map returned by
        // updateServerDetails.
        if (registeredServerDetails.get(serverName).reloadDisableStrictHttps)
        {
            // hostname.check.disable defaults to false when the setting is absent.
            registeredServerDetails.get(serverName).disableStrictHttps = Boolean.parseBoolean(webSettingsProp.getProperty("hostname.check.disable", "false"));
        }

        // The thread keeps the name of the last server after the loop ends.
        Thread.currentThread().setName(serverName);
        CertificateUtil.getInstance().reloadDomainName(serverName, registeredServerDetails.get(serverName).domainNameInSAN, webSettingsProp);
        // Re-fetched after reloadDomainName so that the cached map matches the reloaded domain.
        registeredServerDetails.get(serverName).domainNameInSAN = ServerDetailsUtil.fetchServerSpecificDetails(serverName).domainNameInSAN;
        WebServerUtil.generateWebServerConfFiles(serverName);
      }
    }
    catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception in doConfiguration post installation - {0} ", e);
      throw new RuntimeException(e);
    }
  }
}

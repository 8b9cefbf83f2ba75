/*
 * Regenerates the Nginx configuration for a multi-server setup, writing one server block, upstream
 * entry and map line for each registered server. generateSynchronisedNginxConfFiles first applies
 * the common template properties, marks the gateway as configured, and then calls
 * reloadConfigurations. That method merges the Tomcat and Nginx properties and rewrites the server
 * conf, plus the stream and websocket confs when those forwardings are enabled. Templates use
 * %key% placeholders, which replaceProperties fills. In multi-server mode,
 * replacePlaceholdersInConf then rewrites the remaining .conf files in the Nginx directory.
 */
package com.calvodex.dmfs.startup.util.multiServerUtil;

import com.calvodex.dmfs.startup.util.NginxConfigurator;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigurationsLoaderImpl extends com.calvodex.dmfs.startup.util.ConfigurationsLoaderImpl
{
  private static final Logger LOGGER = Logger.getLogger(ConfigurationsLoaderImpl.class.getName());

  @Override
  public void generateTomcatConfFiles(Properties properties)
  {
    // Goes through the synchronized variant, so generation never runs at the same time as another
    // synchronized generation on this instance.
    generateSynchronisedTomcatConfFiles(properties);
  }

  @Override
  public void generateNginxConfFiles(Properties properties)
  {
    generateSynchronisedNginxConfFiles(properties);
  }

  @Override
  public synchronized void generateSynchronisedTomcatConfFiles(Properties wsProps)
  {
    LOGGER.log(Level.INFO, "Generating Tomcat Configuration Files for MultiServer Setup...");

    // The Tomcat side is left entirely to the parent, and this override only adds the log line.
    super.generateSynchronisedTomcatConfFiles(wsProps);
  }

  @Override
  public synchronized void generateSynchronisedNginxConfFiles(Properties wsProps)
  {

    try
    {
      LOGGER.log(Level.INFO, "Generating Nginx Configuration Files for MultiServer Setup...");
      // serverHome is inherited. When it is null, the bare exception is caught below, which clears
      // the configured flag and logs a null message.
      if (serverHome == null)
      {
        throw new Exception();
      }
      setCommonNginxProperties(wsProps, PathConstants.NGINX_STREAM_CONF_TEMPLATE_PATH,
              SGSConfigurationUtil.getInstance().isTcpForwardingEnabled(),
              PathConstants.NGINX_WS_CONF_TEMPLATE_PATH,
              SGSConfigurationUtil.getInstance().isWebsocketForwardingEnabled(),
              PathConstants.MULTI_SERVER_NGINX_CONF_TEMPLATE_PATH,
              PathConstants.NGINX_WS_UI_CONF_TEMPLATE_PATH);
      // Set before reloading; any exception escaping this try, failures inside
      // reloadConfigurations included, resets it to false.
      SGSConfigurationUtil.getInstance().setSGSConfigured(true);
      LOGGER.log(Level.INFO, "Reloading Nginx Configurations for MultiServer Setup...");
      reloadConfigurations();

      // Runs after the reload, so the placeholder pass works on the files that were just written.
      if (ServerDetailsUtil.isMultiServerConfigured())
      {
        // Every .conf file in the directory is listed here, and replacePlaceholdersInConf skips
        // the two main files itself.
        List<String> files = FileAccessUtil.getFilesOfType(PathConstants.NGINX_CONF_DIRECTORY, "conf");
        replacePlaceholdersInConf(files);
      }
      LOGGER.log(Level.INFO, "Configuration Completed Successfully !!");
    } catch (Exception e)
    {
      SGSConfigurationUtil.getInstance().setSGSConfigured(false);
      LOGGER.log(Level.SEVERE, "Exception while generateNginxConfFiles() : {0} ", e.getMessage());
    }
  }

  private void reloadConfigurations() throws Exception
  {
    try
    {
      Properties wsProps = new Properties();
      Properties sgsProps = WebServerUtil.getTomCatProperties();
      // Tomcat properties go in first and Nginx properties second, so on a key clash the Nginx
      // value wins.
      wsProps.putAll(sgsProps);
      wsProps.putAll(NginxConfigurator.getNginxConfigurationProps());
      SGSFactoryProvider.getServerConfigurationMode().setNginxHashMapBucketSize(wsProps, LOGGER);
      reloadNginxConf(wsProps);
      if (SGSConfigurationUtil.setComponentProperties().isTcpForwardingEnabled())
      {
        reloadStreamConf(wsProps);
      }
      if (SGSConfigurationUtil.setComponentProperties().isWebsocketForwardingEnabled())
      {
       reloadWSConf();
      }

      // Drops the two bucket-size keys after all confs have been written.
      wsProps.remove("map_hash_bucket_size");
      wsProps.remove("server_names_hash_bucket_size");
    } catch (Exception ex)
    {
      LOGGER.log(Level.SEVERE, "Exception while loading multi server configurations", ex);
      throw ex;
    }
  }

  private void reloadWSConf() throws Exception
  {
    String serverBlockContent = new String(Files.readAllBytes(Paths.get(PathConstants.NGINX_WS_CONF_TEMPLATE_PATH)));
    Properties configProperties = new Properties();
    configProperties.putAll(WebServerUtil.getTomCatProperties());
    configProperties.putAll(NginxConfigurator.getNginxConfigurationProps());
    // Prepares the template before filling it: server_name keeps only %fqdn%, wscentralserver
    // becomes the Nginx variable $wscentralserver, and the redirect target becomes each server's
    // own %fqdn%.
    serverBlockContent = serverBlockContent
            .replace("server_name  %fqdn% %SERVER_HOST_NAME%", "server_name  %fqdn%")
            .replace("wscentralserver", "$wscentralserver")
            .replace("https://%server.redirect.hostname%", "https://%fqdn%");
    StringBuilder updatedConf = new StringBuilder();
    String[] serverNames = ServerDetailsUtil.getRegisteredServerNames();
    for (String serverName : serverNames)
    {
      Properties cachedProperties = WebServerUtil.getWebServerSettings(serverName);
      Properties properties = new Properties();
      properties.putAll(cachedProperties);
      // Each server's settings must contain an fqdn key. An empty value falls back to
      // internal.servername.
      if (properties.getProperty("fqdn").isEmpty())
      {
        properties.setProperty("fqdn", properties.getProperty("internal.servername"));
      }
      // The shared properties are applied after the per-server ones, so in this file shared values
      // win when a key clashes.
      properties.putAll(configProperties);
      String serverBlock = replaceProperties(serverBlockContent, properties);
      updatedConf.append(serverBlock).append("\n\n");
    }
    String confFinalContent = updatedConf.toString();
    // The output file is overwritten as a whole, with the server blocks separated by blank lines.
    Files.write(Paths.get(PathConstants.NGINX_WS_CONF_PATH), confFinalContent.getBytes());
  }

  private void reloadStreamConf(Properties wsProps) throws Exception
  {

    FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_STREAM_CONF_TEMPLATE_PATH,
            PathConstants.NGINX_STREAM_CONF_PATH, wsProps, "%");
    String streamBlockContent = new String(Files.readAllBytes(Paths.get(PathConstants.NGINX_STREAM_CONF_TEMPLATE_PATH)));
    String upstreamServerBlockContent = new String(Files.readAllBytes(Paths.get(PathConstants.NGINX_STREAM_UPSTREAM_SERVER_CONF_TEMPLATE_PATH)));
    String serverBlock = new String(Files.readAllBytes(Paths.get(PathConstants.NGINX_STREAM_SERVER_CONF_TEMPLATE_PATH)));

    StringBuilder updatedConf = new StringBuilder();
    StringBuilder updatedServerBlock = new StringBuilder();
    StringBuilder upstreams = new StringBuilder();
    String[] serverNames = ServerDetailsUtil.getRegisteredServerNames();
    int serverCount = 0;
    for (String serverName : serverNames)
    {
      Properties cachedProperties = WebServerUtil.getWebServerSettings(serverName);
      Properties properties = new Properties();
      properties.putAll(cachedProperties);
      serverCount += 1;
      // Numbers start at 1 in registration order, so three servers get upstream numbers 1, 2 and
      // 3.
      properties.setProperty("serverNumber", String.valueOf(serverCount));
      if (properties.getProperty("fqdn").isEmpty())
      {
        properties.setProperty("fqdn", properties.getProperty("internal.servername"));
      }
      String upstreamBlock = replaceProperties(upstreamServerBlockContent, properties);
      upstreams.append(upstreamBlock).append("\n");
      // Only the port and number placeholders are filled in this block. For example, server 2 with
      // fs.tcp.port 9000 yields a block that contains 9000 and 2.
      updatedServerBlock = updatedServerBlock.append(serverBlock.replace("%fs.tcp.port%", properties.getProperty("fs.tcp.port"))
              .replace("%serverNumber%", String.valueOf(serverCount))).append("\n");
    }

    updatedConf.append(upstreams);
    // backendServer is turned into the Nginx variable $backendServer after substitution.
    String streamContent = replaceProperties(streamBlockContent, wsProps).replace("backendServer", "$backendServer");
    // A second pass with the shared properties fills the placeholders that the per-server
    // properties did not cover.
    String upstreamFinalContent = replaceProperties(updatedConf.toString(), wsProps);
    Files.write(Paths.get(PathConstants.NGINX_STREAM_CONF_PATH), streamContent.getBytes());
    Files.write(Paths.get(PathConstants.NGINX_STREAM_UPSTREAM_SERVER_CONF_PATH), upstreamFinalContent.getBytes());
    Files.write(Paths.get(PathConstants.NGINX_STREAM_SERVER_CONF_PATH), updatedServerBlock.toString().getBytes());
    wsProps.remove("serverNumber");
  }

  /**
   * For every key, defaults included, replaces each %key% with its value. Placeholders with no
   * matching key stay as literal text. Key order is not defined, so if a value contains another
   * %key%, whether that placeholder is also replaced depends on the order.
   */
  private String replaceProperties(String content, Properties props)
  {
    Enumeration prKeys = props.propertyNames();
    while (prKeys.hasMoreElements())
    {
      String findStr = (String) prKeys.nextElement();
      String replaceStr = props.getProperty(findStr);
      findStr = "%" + findStr + "%";
      content = content.replace(findStr, replaceStr);
    }
    LOGGER.log(Level.INFO, "Invoked  replaceProperties...");
    return content;
  }

  public void reloadNginxConf(Properties wsProps) throws Exception
  {
    try
    {
      String nginxServerConfTemplate = new String(Files.readAllBytes(Paths.get(PathConstants.NGINX_SERVER_CONF_TEMPLATE_PATH)));
      String mapFunctions = new String(Files.readAllBytes(Paths.get(PathConstants.MULTI_SERVER_NGINX_CONF_TEMPLATE_PATH)));
      // The text before #ServerChangesEnds is repeated once per server, and the text from
      // #MapFunctions onward is emitted once with the multi-server map template in place of the
      // marker. Both markers must be present; otherwise substring throws, and the exception is
      // logged and rethrown.
      String serverSpecificContent = nginxServerConfTemplate.substring(0, nginxServerConfTemplate.indexOf("#ServerChangesEnds")).trim();
      String mapBlock = nginxServerConfTemplate.substring(nginxServerConfTemplate.indexOf("#MapFunctions"))
              .replace("#MapFunctions", mapFunctions);
      StringBuilder updatedConf = new StringBuilder();
      StringBuilder centralServerMap = new StringBuilder();
      StringBuilder wsCentralServerMap = new StringBuilder();
      String[] serverNames = ServerDetailsUtil.getRegisteredServerNames();
      int serverCount = 0;
      for (String serverName : serverNames)
      {
        Properties cachedProperties = WebServerUtil.getWebServerSettings(serverName);
        Properties properties = new Properties();
        properties.putAll(cachedProperties);
        serverCount += 1;
        properties.setProperty("serverNumber", String.valueOf(serverCount));
        // Blanking SERVER_HOST_NAME leaves only the fqdn in each per-server server_name.
        properties.setProperty("SERVER_HOST_NAME", "");
        if (properties.getProperty("fqdn").isEmpty())
        {
          properties.setProperty("fqdn", properties.getProperty("internal.servername"));
        }
        String confContent = replaceProperties(serverSpecificContent, properties);
        // Switches the per-server blocks to the combined_no_query_with_Upstream log format.
        confContent = confContent.replace("combined_no_query", "combined_no_query_with_Upstream");
        updatedConf.append(confContent).append("\n\n");
        // For example, the second server with fqdn host2 adds "host2 centralserver2;" here and
        // "host2 wscentralserver2;" to the websocket map.
        centralServerMap.append(properties.getProperty("fqdn")).append(" ").append("centralserver").append(serverCount).append(";\n");
        wsCentralServerMap.append(properties.getProperty("fqdn")).append(" ").append("wscentralserver").append(serverCount).append(";\n");
      }
      // The single placeholder line in the map template is replaced by all the generated lines.
      // Trimming removes the last newline, because every generated line already ends with a
      // semicolon.
      String mapServerBlockContent = mapBlock.replace("%fqdn% %centralServerBlock%;", centralServerMap.toString().trim())
              .replace("%fqdn% %wsCentralServerBlock%;", wsCentralServerMap.toString().trim());
      updatedConf.append(mapServerBlockContent).append("\n\n");
      String confFinalContent = updatedConf.toString();
      // The per-server values were substituted first, so they take precedence over the shared
      // values in this file.
      confFinalContent = replaceProperties(confFinalContent, wsProps);
      Files.write(Paths.get(PathConstants.NGINX_SERVER_CONF_PATH), confFinalContent.getBytes());
      FileAccessUtil.findAndReplaceStrings(PathConstants.NGINX_CONF_TEMPLATE_PATH,
              PathConstants.NGINX_CONF_PATH, wsProps, "%");
    } catch (Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception while loading NGINX Files from Template... ", e);
      throw e;
    }

  }

  /**
   * Skips every path containing nginx.conf or nginx-server.conf. The replacement pairs from the
   * configuration mode are applied in order, and after each substitution the search resumes past
   * the inserted text, so replacing "a" with "aa" turns "a" into "aa" once without looping.
   */
  public static void replacePlaceholdersInConf(List<String> files)
  {
    String[][] replacements = SGSFactoryProvider.getServerConfigurationMode().getPlaceHolderReplacements();

    for (String filePath : files)
    {
      if (!filePath.contains(File.separator + "nginx.conf") && !filePath.contains(File.separator + "nginx-server.conf"))
      {
        FileReader fr = null;
        FileWriter fw = null;
        try
        {
          fr = new FileReader(filePath);
          StringBuilder sb = new StringBuilder();
          int c;
          while ((c = fr.read()) != -1)
          {
            sb.append((char) c);
          }

          for (String[] replacement : replacements)
          {
            int index = 0;
            while ((index = sb.indexOf(replacement[0], index)) != -1)
            {
              sb.replace(index, index + replacement[0].length(), replacement[1]);
              index += replacement[1].length();
            }
          }

          String updatedContent = sb.toString();
          if (!filePath.contains("nginx-ui-disabled.conf"))
          {
            // Forward the request's query string on proxied central server paths
            updatedContent = updatedContent.replaceAll(
                    "(?m)^\\s*proxy_pass\\s+https://\\$(centralserver|wscentralserver)/([^\\s;]+);",
                    "proxy_pass https://\\$$1/$2\\$is_args\\$args;"
            );
          }

          fw = new FileWriter(filePath);
          fw.write(updatedContent);

        } catch (IOException e)
        {
          // An IOException stops the loop over the remaining files. The finally block still closes
          // both streams, and the caller's catch clears the configured flag.
          throw new RuntimeException(e);
        } finally
        {
          try
          {
            if (fr != null)
            {
              fr.close();
            }
            if (fw != null)
            {
              fw.close();
            }
          } catch (IOException e)
          {
            LOGGER.log(Level.SEVERE, "Exception while closing connections in replacePlaceHolders ", e);
          }
        }
      }
    }
  }
}

/*
 * Decides whether TCP ports are taken by connecting to them: a completed connection means
 * something listens, and any failure counts as free. getAvailablePorts uses this to pick Tomcat's
 * server and connector ports. It first drops configured ports already in use, then fills gaps from
 * fs.port.range, and saves every property through WebServerUtil.addSGSProperty.
 * areRequiredPortsRunning uses the same probe the other way round, to confirm the current server's
 * required ports are up. Properties passed in are changed in place.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.FileConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortControllerUtil {

    private static final Logger LOGGER = Logger.getLogger(PortControllerUtil.class.getName());

    /**
     * Get available ports for tomcat server
     *
     * @param configProperties properties with key - fs.port.range
     * @throws Exception if no ports are available
     */
    public static void getAvailablePorts(Properties configProperties) throws Exception {

        if (isPortPropertiesAlreadyValid(configProperties)) {
            updateTomcatPorts(configProperties);
            return;
        }

        // Expects "low-high" where each bound is a bare integer, since only the whole value is
        // trimmed; a reversed range such as "9010-9000" is swapped below into 9000..9010.
        String[] portsPropRange = (configProperties.getProperty("fs.port.range")).trim().split("-");

        if (Integer.parseInt(portsPropRange[0]) > Integer.parseInt(portsPropRange[1])) {
            String tempPort = portsPropRange[0];
            portsPropRange[0] = portsPropRange[1];
            portsPropRange[1] = tempPort;
        }

        // Zero stands for not configured or unparsable; unless the range includes 0, no port is
        // skipped because of it.
        int portForServer = 0;
        int portForConnector = 0;

        if (configProperties.containsKey("fs.tomcat.connector.port")) {
            try {
                portForConnector = Integer.parseInt(configProperties.getProperty("fs.tomcat.connector.port"));
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Invalid port number for fs.tomcat.connector.port: {0}", configProperties.getProperty("fs.tomcat.connector.port"));
            }
        }
        if (configProperties.containsKey("fs.tomcat.server.port")) {
            try {
                portForServer = Integer.parseInt(configProperties.getProperty("fs.tomcat.server.port"));
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "Invalid port number for fs.tomcat.server.port: {0}", configProperties.getProperty("fs.tomcat.server.port"));
            }
        }
        Integer[] portsRange = {Integer.parseInt(portsPropRange[0]), Integer.parseInt(portsPropRange[1])};

        // Example with nothing configured and range 8000-8002 where 8000 is busy: 8001 becomes the
        // server port, then 8002 the connector, and all is saved. If the range ends first, the
        // exception is thrown with a chosen server port left in the properties unsaved.
        for (int portToCheck = portsRange[0]; portToCheck <= portsRange[1]; portToCheck++) {
            // A port already held as server or connector is never offered for the other role.
            if (portToCheck != portForServer && portToCheck != portForConnector) {
                if (!isPortReachableOnLocalhost(portToCheck)) {
                    // A server port kept by the validity check means only the connector is
                    // missing, so this free port goes to the connector.
                    if (configProperties.containsKey("fs.tomcat.server.port")) {

                        if (!configProperties.containsKey("fs.tomcat.connector.port")) {
                            configProperties.setProperty("fs.tomcat.connector.port", String.valueOf(portToCheck));
                            updateTomcatPorts(configProperties);
                            return;
                        }
                        updateTomcatPorts(configProperties);
                        return;
                    }
                    // Otherwise the free port becomes the server port; if a connector port was
                    // kept, both are now set and saved at once.
                    configProperties.setProperty("fs.tomcat.server.port", String.valueOf(portToCheck));
                    if (configProperties.containsKey("fs.tomcat.connector.port")) {
                        updateTomcatPorts(configProperties);
                        return;
                    }
                }
            } else {
                LOGGER.log(Level.INFO, "Port {0} is already assigned to tomcat's server or connector port, skipping...", portToCheck);
            }
        }
        throw new Exception("No Ports available in the given Range " + Arrays.toString(portsRange));
    }

    /**
     * Update tomcat ports
     */
    private static void updateTomcatPorts(Properties configProperties) throws Exception {
        // Saves every entry, including the range and any other keys, not only the two ports.
        for (Object key : configProperties.keySet()) {
            WebServerUtil.addSGSProperty(String.valueOf(key), configProperties.getProperty(String.valueOf(key)));
        }
    }

    /**
     * Removes configured tomcat ports that are already in use from
     * configProperties and tells whether both ports remain.
     */
    private static boolean isPortPropertiesAlreadyValid(Properties configProperties) {
        // Ports kept after these checks were free when probed; a value that is not an integer
        // throws NumberFormatException out to getAvailablePorts' caller.
        if (configProperties.containsKey("fs.tomcat.server.port") && isPortReachableOnLocalhost(Integer.parseInt(configProperties.getProperty("fs.tomcat.server.port")))) {
            configProperties.remove("fs.tomcat.server.port");
        }
        if (configProperties.containsKey("fs.tomcat.connector.port") && isPortReachableOnLocalhost(Integer.parseInt(configProperties.getProperty("fs.tomcat.connector.port")))) {
            configProperties.remove("fs.tomcat.connector.port");
        }
        if (configProperties.containsKey("fs.tomcat.server.port") && configProperties.containsKey("fs.tomcat.connector.port")) {
            return true;
        }
        return false;
    }

    /**
     * Is my server listening on given port?
     */
    public static boolean isLocalServerListening(int port) {
        return isPortReachableOnLocalhost(port);
    }

    /**
     * Is some server listening on this port (Host details given) ?
     */
    public static boolean isServerListening(String host, int port) {
        return isPortReachable(host, port);
    }

    /**
     * Is some server listening on this port with specified timeout value?
     */
    public static boolean isServerListening(String host, int port, int timeout) {
        return isPortReachable(host, port, timeout);
    }

    /**
     * Is some server listening on localhost with given port?
     */
    public static boolean isPortReachableOnLocalhost(int port) {
        // Localhost probes always use a 2000 ms connect timeout.
        return isPortReachable("localhost", port, 2000);
    }

    /**
     * Is some server listening on given host with given port?
     */
    public static boolean isPortReachable(String host, int port) {
        return isPortReachable(host, port, 2000);
    }

    /**
     * Is some server listening on given host with given port within given
     * timeout?
     */
    public static boolean isPortReachable(String host, int port, int timeout) {
        try {
            // An unknown host raises UnknownHostException, an IOException, so it is reported as
            // not listening; a timeout of 0 waits without limit, as Socket.connect defines, and
            // try-with-resources closes the probe socket right after a successful connect.
            InetAddress inetAddress = InetAddress.getByName(host);
            try (Socket socket = new Socket()) {
                LOGGER.log(Level.INFO, "Attempting to connect to port {0} with timeout {1} ms", new Object[]{port, timeout});
                socket.connect(new InetSocketAddress(inetAddress, port), timeout);
                return true;
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to connect to port {0}. Reason: {1}", new Object[]{port, e});
            return false;
        }

    }

    /**
     * Are required ports listening?
     */
    public static boolean areRequiredPortsRunning() {
        try {
            // Settings are looked up by the current thread's name, which NginxStarter sets to the
            // server name in single-server setups.
            Properties webProps = WebServerUtil.getWebServerSettings(Thread.currentThread().getName());
            int port;
            SGSConfigurationUtil sgsConfigurationDetails = SGSConfigurationUtil.getInstance();
            // TCP and WebSocket ports are checked only when their forwarding is enabled, and a
            // missing or 0 value is skipped; the first unreachable port returns false, as does any
            // exception such as a non-numeric value.
            for (String key : FileConstants.REQUIRED_PORT_KEYS) {
                if (key.equals("fs.tcp.port") && !sgsConfigurationDetails.isTcpForwardingEnabled()) {
                    continue;
                }
                if (key.equals("fs.ws.port") && !sgsConfigurationDetails.isWebsocketForwardingEnabled()) {
                    continue;
                }
                port = Integer.parseInt(webProps.getProperty(key, "0"));
                if (port == 0) {
                    continue;
                }
                if (!isPortReachableOnLocalhost(port)) {
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking required ports running status", e);

        }
        return false;
    }
}

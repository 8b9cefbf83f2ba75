/*
 * Answers a status request with JSON saying whether the TCP and websocket ports set for the
 * current server name are listening, and GET behaves exactly like POST. A request resolves the
 * server name and looks up its port details. It then makes sure the server.home system property
 * exists and calls the forwarding configurator's setServerDetails with false and the name. After
 * that it probes only the ports whose forwarding flag is on. When no server name is resolved
 * nothing is written, and an exception anywhere ends in status 500.
 */
package com.calvodex.dmfs.servlets;

import com.calvodex.dmfs.startup.util.ForwardingServerConfiguratorImpl;
import com.calvodex.dmfs.startup.util.PortControllerUtil;
import com.calvodex.dmfs.startup.util.SGSConfigurationUtil;
import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;
import com.me.sgs.factory.SGSFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CheckStatusServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(CheckStatusServlet.class.getName());
    /**
     * Holds the shared configuration instance; its two forwarding flags decide which ports get
     * probed, and each flag is read twice per request, once for the log line and once for the
     * check.
     */
    private SGSConfigurationUtil sgsConfigurationUtil = SGSConfigurationUtil.getInstance();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            PrintWriter out = response.getWriter();
            // A null name skips the whole body, so the client gets an empty response with the
            // container's default status.
            String servername = SGSFactoryProvider.getServerConfigurationMode().getServerNameForServlets();
            if (servername != null)
            {
                LOGGER.log(Level.INFO, "CheckStatusServlet : Setting the server name to {0}  ", new Object[]
                {
                    servername
                });
                // Looked up before any probe; a null result would fail at the later field access,
                // and the catch below would turn that into status 500.
                ServerDetailsMeta serverConfig = ServerDetailsUtil.fetchServerSpecificDetails(servername);
                LOGGER.info("Check Forwarding server status invoked!");
                if (System.getProperty("server.home") == null)
                {
                    // Set at most once per JVM, to the parent of the canonical working directory:
                    // running from /opt/app/bin gives /opt/app, and later requests find it set and
                    // leave it alone.
                    System.setProperty("server.home", new File(".").getCanonicalFile().getParent());
                }
                new ForwardingServerConfiguratorImpl().setServerDetails(false, servername);
                JSONObject responseJSON = new JSONObject();

                // Ports whose forwarding is disabled are reported as reachable
                Boolean wssPort = true;
                Boolean tcpPort = true;
                LOGGER.info("Server Details : Name :" + servername + " tcp port : " + serverConfig.tcpPort + " wss Port : " + serverConfig.websocketPort + " Forwarding Enabled : TCP: " + sgsConfigurationUtil.isTcpForwardingEnabled() + " WSS :" + sgsConfigurationUtil.isWebsocketForwardingEnabled());
                if (sgsConfigurationUtil.isTcpForwardingEnabled())
                {
                    // The TCP and websocket probes run one after the other, so a request can take
                    // as long as both probes together.
                    tcpPort = PortControllerUtil.isServerListening(servername, serverConfig.tcpPort, 2000);
                }
                if (sgsConfigurationUtil.isWebsocketForwardingEnabled())
                {
                    wssPort = PortControllerUtil.isServerListening(servername, serverConfig.websocketPort, 2000);
                }
                // Both keys are present whenever this point is reached, for example tcpPort true
                // and wssPort false when TCP listens but websocket forwarding is on and its port
                // does not answer.
                responseJSON.put("wssPort", wssPort);
                responseJSON.put("tcpPort", tcpPort);
                response.setContentType("application/json");
                out.print(responseJSON);
                out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            // Any exception is logged; the client then receives status 500 and no JSON body.
            LOGGER.log(Level.WARNING, "Exception in Check Forwarding server status ", e);
            // If the JSON had already been flushed, the response is committed and this status no
            // longer reaches the client.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}

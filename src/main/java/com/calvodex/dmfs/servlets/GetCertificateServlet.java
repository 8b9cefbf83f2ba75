/*
 * Returns the text of the server.crt file in the nginx configuration folder for the current server
 * name as the response body, and GET behaves exactly like POST. With no resolved server name the
 * body stays empty. On any error the exception is only logged and no error status is set, so the
 * client cannot tell a failure from an empty certificate.
 */
package com.calvodex.dmfs.servlets;

import com.calvodex.dmfs.startup.util.NginxConfigurationUtil;
import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.FileAccessUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetCertificateServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(GetCertificateServlet.class.getName());
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        LOGGER.info(" GetCertificateServlet called from Internal Server!");
        try
        {
            String servername = SGSFactoryProvider.getServerConfigurationMode().getServerNameForServlets();
            if (servername != null)
            {
                LOGGER.log(Level.INFO, "CheckStatusServlet : Setting the server name to {0}  ", new Object[]
                {
                    servername
                });
                PrintWriter out = response.getWriter();
                // The folder string is joined directly to the file name, so it must end with a
                // path separator; no content type is set on this response.
                out.print(FileAccessUtil.readFileAsString(NginxConfigurationUtil.getNginxConfFolder(servername) + "server.crt"));
                out.flush();
                out.close();
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING, "Exception occurred in GetCertificateServlet",ex);
        }

    }
}

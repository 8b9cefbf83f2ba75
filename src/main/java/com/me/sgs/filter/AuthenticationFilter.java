/*
 * Lets a request through the filter chain only when its Authorization header exactly equals the
 * static token stored for the server name given by the server configuration mode. A missing header
 * or a mismatch gets a 401, and a failure while reading the token gets a 500; in each of these
 * cases the chain is not called. init sets the server.home system property beforehand when none
 * was given.
 */
package com.me.sgs.filter;

import com.me.sgs.factory.SGSFactoryProvider;
import com.me.sgs.utils.AuthEncryptUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter implements Filter
{
    private static final Logger LOGGER = Logger.getLogger(AuthenticationFilter.class.getName());
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // Only filled in when absent, so a value passed at JVM start is kept; a working directory
        // of /opt/app/bin gives /opt/app.
        if ( System.getProperty("server.home") == null)
        {
            try
            {
                System.setProperty("server.home", new File(".").getCanonicalFile().getParent());
            }
            catch (IOException ex)
            {
                // The failure is only logged; init still completes and server.home stays unset.
                LOGGER.log(Level.SEVERE, "Exception while setting Server Home ", ex);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // The header is used raw with no scheme prefix removed, so the whole header value must
        // equal the token.
        String authorization = request.getHeader("Authorization");
        String authToken = null;
        try
        {
            String serverName = SGSFactoryProvider.getServerConfigurationMode().getServerNameForServlets();
            // A null server name skips the lookup and leaves authToken null, so the check below
            // rejects the request with 401.
            if (serverName != null)
            {
                LOGGER.log(Level.INFO, "AuthenticationFilter : Setting the server name to {0}  ", new Object[] {serverName});
                authToken = AuthEncryptUtil.getSGSStaticToken(serverName);
                if (authToken == null || authToken.isEmpty())
                {
                    // Thrown on purpose so that a missing or empty stored token ends in the catch
                    // below as a 500 rather than a 401.
                    throw new Exception("No Authtoken available");
                }
                 
                if (authorization == null || authorization.isEmpty())
                {
                    LOGGER.log(Level.WARNING, "Rejecting the request since there is no Authorization header available URI : {0}", request.getRequestURI());
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            // Covers the configuration lookup, the auth.json read and the deliberate exception
            // above; the chain is not called.
            LOGGER.log(Level.WARNING, "Internal Server Error while Authentication ", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error while Authentication");
            return;
        }
        // equals is called on the token, so a null header gives false instead of throwing; the
        // match is exact and case-sensitive.
        if (authToken != null && authToken.equals(authorization))
        {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        else
        {
            LOGGER.log(Level.WARNING, "Rejecting request due to Invalid Authorization URI : {0}", request.getRequestURI());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
        }
    }

    /**
     * The filter holds nothing to release.
     */
    @Override
    public void destroy()
    {
        
    }
    
}

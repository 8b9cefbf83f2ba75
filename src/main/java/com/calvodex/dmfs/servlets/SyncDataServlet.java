/*
 * Runs a data sync for the current server name and returns the task's result as the response body,
 * and GET behaves exactly like POST. Each request wraps SyncDataCallableTask in a FutureTask and
 * starts it on its own single-thread executor. It then waits until the task is done, writes the
 * result and shuts the executor down. The request thread is held for the whole sync, so response
 * time matches the task's run time.
 */
package com.calvodex.dmfs.servlets;

import com.calvodex.dmfs.scheduler.SyncDataCallableTask;
import com.me.sgs.factory.SGSFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncDataServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(SyncDataServlet.class.getName());

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        doPost(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        LOGGER.info(" Request to sync data from internal server has received");

        // Outside the try, so an IOException from resolving the working directory reaches the
        // container instead of being logged here.
        if (System.getProperty("server.home") == null)
        {
            System.setProperty("server.home", new File(".").getCanonicalFile().getParent());
        }
        try
        {
            String servername = SGSFactoryProvider.getServerConfigurationMode().getServerNameForServlets();
            if (servername != null)
            {
                LOGGER.log(Level.INFO, "CheckStatusServlet : Setting the server name to {0}  ", new Object[]
                {
                    servername
                });
                FutureTask<Object> syncDataTask = new FutureTask<>(new SyncDataCallableTask(servername));
                // A new executor per request; the shutdown after the response lets its one thread
                // end once the task has finished.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(syncDataTask);
                LOGGER.info("SyncDataCallableTask is started - waiting for completion");
                writeResponse(syncDataTask, response);
                executor.shutdown();
            }
        }
        catch (final Exception exception)
        {
            // Errors before the task starts leave the status unset, so the client sees an empty
            // body with the default status.
            LOGGER.log(Level.SEVERE, "Exception occurred while sending request to server.  {0}", new Object[]
            {
                exception
            });
        }
    }

    private void writeResponse(FutureTask<Object> syncDataTask, HttpServletResponse response)
    {
        // Both the success path and the failure path break after one pass, so the outer loop never
        // repeats.
        while (true)
        {
            try
            {
                // Busy-wait until the sync task has finished
                while (!syncDataTask.isDone())
                {
                }
                response.setContentType("application/json");
                // If the callable threw, get() throws ExecutionException, which is logged below
                // and answered with status 500 and an empty body.
                response.getWriter().print(syncDataTask.get());
                LOGGER.info("Request to sync data from internal server has been completed");
                break;
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Exception occurred while sending request to server. {0}  ", new Object[]
                {
                    e
                });
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                break;
            }
        }
    }
}

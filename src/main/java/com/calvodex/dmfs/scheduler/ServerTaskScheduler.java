/*
 * Loads the scheduler configuration once at class initialisation and runs the configured tasks at
 * a fixed rate on one shared scheduled pool. executeTasks reads entries scheduler_N, interval_N
 * and intervalTimeUnit_N for N from 1 to scheduler_count, loads each task class reflectively and
 * schedules it with no initial delay. terminateTasks shuts the pool down and waits until it has
 * terminated.
 */
package com.calvodex.dmfs.scheduler;

import com.me.sgs.constants.PathConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTaskScheduler {
    
    private static final Logger LOGGER = Logger.getLogger(ServerTaskScheduler.class.getName());
    private static final ScheduledExecutorService SCHEDULER;
    private static final int TASK_COUNT;
    private static final Properties PROPS = new Properties();
    private static final String SECONDS = "seconds";
    private static final String HOURS = "hours";
    private static final String MINUTES = "minutes";
    
    static {
        FileInputStream input = null;
        try{
            // A missing file is only logged, but scheduler_count is then absent and parseInt below
            // throws, so class initialisation fails.
            input = new FileInputStream(PathConstants.SCHEDULER_CONF_PATH);
            try {
                PROPS.load(input);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }catch (FileNotFoundException e){
            LOGGER.log(Level.WARNING,"Exception while loading file {0}",new Object[] { e });
        } finally {
            if (input != null){
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "Exception While closing Stream {0}", new Object[] { e });
                }
            }
        }

        TASK_COUNT=Integer.parseInt(PROPS.getProperty("scheduler_count"));

        // One pool thread per configured task.
        SCHEDULER = Executors.newScheduledThreadPool(TASK_COUNT);
    }
    
    @SuppressWarnings("unchecked")
    public static void executeTasks() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        LOGGER.info("Scheduler list "+PROPS.toString());
        for (int count = 0; count < TASK_COUNT; count++) {
            String taskKey = "scheduler_"+(count+1),
            		intervalKey = "interval_"+(count+1),
            		timeUnitKey = "intervalTimeUnit_"+(count+1);
            // The same interval_N keys are read by getSyncFrequency; for example interval_2=15
            // with intervalTimeUnit_2=minutes runs task 2 every 15 minutes.
            long time = Long.parseLong(PROPS.getProperty(intervalKey));
            String timeUnitValue = PROPS.getProperty(timeUnitKey, HOURS);
            TimeUnit timeUnit;
            // An absent or unrecognised unit falls back to hours.
            switch (timeUnitValue) {
            	case SECONDS : 
            		timeUnit = TimeUnit.SECONDS;
            		break;
            	case MINUTES :
            		timeUnit = TimeUnit.MINUTES;
            		break;
            	default : 
            		timeUnit = TimeUnit.HOURS;
            		break;
            }
            LOGGER.info("trying to load class "+ taskKey+ " "+ PROPS.getProperty(taskKey));
            Runnable task;
            try {
                // Each class needs a no-argument constructor and must implement Runnable.
                task = ((Class<Runnable>) Class.forName(PROPS.getProperty(taskKey))).newInstance();
                SCHEDULER.scheduleAtFixedRate(task, 0, time, timeUnit);
            } catch (ClassNotFoundException e) {
                LOGGER.log(Level.INFO, "Class not found exception for {0}",new Object[]{ PROPS.getProperty(taskKey),e });
                // Rethrowing stops the loop, so later tasks are never scheduled while earlier ones
                // keep running.
                throw e;
            }
            LOGGER.log(Level.INFO, "Scheduler has been started {0} Time interval_ {1} {2}", new Object[] { PROPS.getProperty(taskKey), time, timeUnit.toString() });
        }
    }
    
    public static void terminateTasks() throws InterruptedException {
        // Stops further runs. The loop below then polls every 100 ms until running tasks finish;
        // the status-sync log executor is shut down in between.
        ServerTaskScheduler.SCHEDULER.shutdown();
        StatusSyncTask.shutdownLogSyncExecutor();
        while ( !ServerTaskScheduler.SCHEDULER.isTerminated()) {
            Thread.sleep(100);
            LOGGER.log(Level.INFO,"Trying to Terminate Scheduled tasks...");
        }
    }
}

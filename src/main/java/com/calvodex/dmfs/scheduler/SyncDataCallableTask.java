/*
 * A Callable for one server that refreshes server details and then saves the central server
 * configuration with an empty JSON object and null parameters, returning the save result.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ServerDetailsUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SyncDataCallableTask implements Callable {


    String serverName;

    private SyncDataCallableTask() {}

    public SyncDataCallableTask(String serverName){
        this.serverName = serverName;
    }

    @Override
    public Object call() {
        //Server details update
        ServerDetailsUtil.updateServerDetails();
        return SchedulerUtil.saveCentralServerConfiguration(serverName,new JSONObject(), null);
    }
}

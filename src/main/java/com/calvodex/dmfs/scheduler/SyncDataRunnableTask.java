/*
 * For every registered server, saves central server configuration with null data and a params
 * object holding only syncFrequency; the frequency is computed once, so all servers get the same
 * value.
 */
package com.calvodex.dmfs.scheduler;

import com.calvodex.dmfs.startup.util.ServerDetailsUtil;

import java.util.List;

import org.json.JSONObject;

public class SyncDataRunnableTask implements Runnable{
    @Override
    public void run() {
        List<String> registeredServers = ServerDetailsUtil.getRegisteredServersFromConf();
        JSONObject params = new JSONObject();
        params.put("syncFrequency", SchedulerUtil.getSyncFrequency(2, true));
        for(String serverName : registeredServers) {
            SchedulerUtil.saveCentralServerConfiguration(serverName, null, params);
        }
    }
}

/*
 * Per-server holder of three port numbers and a configured flag. getInstance keys the instance by
 * the calling thread's name through ServerDetailsUtil and creates it on first request.
 */
package com.calvodex.dmfs.startup.dao;

import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;

/**
 * <code>ExternalPortsDao</code> Class to hold the ports of the server
 *
 */
public class ExternalPortsDao {

	/**
	 * All three ports read 0 and isConfigured reads false until their setters run. No setter
	 * checks the port range.
	 */
	private int httpsPort;
	private int nsPort;
	private int wsPort;
	private boolean isConfigured;

	private ExternalPortsDao() {
		// Prevents external instantiation
	}

	public static ExternalPortsDao getInstance() {
		String serverName = Thread.currentThread().getName();
		ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);

		ExternalPortsDao instance = serverDetailsMeta.externalPortsDao;
		if (instance == null) {
			instance = new ExternalPortsDao();
			serverDetailsMeta.externalPortsDao = instance;
		}

		return instance;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public int getNsPort() {
		return nsPort;
	}

	public void setNsPort(int nsPort) {
		this.nsPort = nsPort;
	}

	public int getWsPort() {
		return wsPort;
	}

	public void setWsPort(int wsPort) {
		this.wsPort = wsPort;
	}

	/**
	 * Kept apart from the port values: setting a port does not change this flag.
	 */
	public boolean isConfigured() {
		return isConfigured;
	}

	public void setConfigured(boolean isConfigured) {
		this.isConfigured = isConfigured;
	}
}

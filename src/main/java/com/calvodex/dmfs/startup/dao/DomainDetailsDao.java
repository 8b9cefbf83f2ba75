/*
 * Per-server holder of a domain name list and a flag for whether that list is disabled. The
 * instance is looked up through the calling thread's name and is created lazily in
 * ServerDetailsMeta.
 */
package com.calvodex.dmfs.startup.dao;

import com.calvodex.dmfs.startup.util.ServerDetailsMeta;
import com.calvodex.dmfs.startup.util.ServerDetailsUtil;

import java.util.List;

/**
 * <code>DomainDetailsDao</code> Class to hold the domain name details of the server
 *
 */
public class DomainDetailsDao {

	private boolean isDomainListDisabled;
	private List<String> domainNameList;

	private DomainDetailsDao() {
		// To prevent external instantiation of the class
	}

	public static DomainDetailsDao getInstance() {
		String serverName = Thread.currentThread().getName();
		ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);

		DomainDetailsDao instance = serverDetailsMeta.domainDetailsDao;
		if (instance == null) {
			instance = new DomainDetailsDao();
			serverDetailsMeta.domainDetailsDao = instance;
		}

		return instance;
	}

	public boolean isDomainListDisabled() {
		return isDomainListDisabled;
	}

	public void setDomainListDisabled(boolean isDomainListDisabled) {
		this.isDomainListDisabled = isDomainListDisabled;
	}

	/**
	 * Returns null until setDomainNameList runs. The setter stores the caller's list reference, so
	 * later changes the caller makes to that list show here too.
	 */
	public List<String> getDomainNameList() {
		return domainNameList;
	}

	public void setDomainNameList(List<String> domainNameList) {
		this.domainNameList = domainNameList;
	}
}

/*
 * A plain record of one server's settings, with public mutable fields and no behaviour.
 * ServerDetailsUtil fills it from the server's properties file and web settings conf, so any field
 * whose key is absent keeps its Java default (null, 0 or false). setBackupServer rebuilds
 * backupServer with the peer first, when failover is on, and the server's own name last.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.startup.dao.APIKeyStatus;
import com.calvodex.dmfs.startup.dao.DomainDetailsDao;
import com.calvodex.dmfs.startup.dao.ExternalPortsDao;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

public class ServerDetailsMeta {

	public DomainDetailsDao domainDetailsDao;
	public ExternalPortsDao externalPortsDao;
	public String[] serverSAN;
	public String serverName;
	public String serverBuildNumber;
	public String mailId;
	public String productName;
	public String productCode;
	public String checkUpdateURL;
	public String helpLink;
	public String peerFQDN;
	public String peerIP;
	public List<String> backupServer = new LinkedList<>();
	public int tcpPort;
	public int httpsPort;
	public int websocketPort;
	public int monPort;
	public int httpPort;
	public boolean isFosEnabled;
	public boolean disableStrictHttps;
	public APIKeyStatus apiKeyStatus;
	public X509Certificate serverTrustedRootCA;
	public String domainNameInSAN;
	public boolean certAddedToKeystore;
	public boolean isADAuth;
	public boolean isInsecureComm;
	public boolean reloadDisableStrictHttps = true ;
	public X509Certificate serverCertificateChain[];
	public String lastContactServerIP = "";
	public Boolean useNewAPI;
}

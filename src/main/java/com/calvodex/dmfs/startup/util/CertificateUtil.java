/*
 * Fetches a remote HTTPS server's certificate chain, describes and classifies it, and prepares a
 * per-server trust store for it. checkPortIsAvailable connects and stores the chain in the
 * server's ServerDetailsUtil record. It then collects leaf details, checks the chain's root
 * against the CA certs store and picks the domain name to use for the server. Some methods key
 * those records by server name and others by the current thread's name, so the sequence only lines
 * up when the calling thread is named after the server. saveCertificateToKeyStore later builds the
 * server's keystore from that state, and checkCertificateAndHostSame matches a host against the
 * recorded SAN list.
 */
package com.calvodex.dmfs.startup.util;

import com.me.sgs.constants.PathConstants;
import com.me.sgs.utils.AuthEncryptUtil;
import com.me.sgs.utils.FileAccessUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class CertificateUtil {

	private static final Logger LOGGER = Logger.getLogger(CertificateUtil.class.getName()); 
	private static final String READ_KB_LINK = "https://help.example/kb/sgs-configuration-errors.html";
	private static final String VALIDATION_FAILED_MSG_SUFFIX = "Click <a href=\"" + READ_KB_LINK + "#err2" + "\">here</a> for resolution.";
	/**
	 * The suffix holds no format specifiers, so the inner String.format returns it unchanged and
	 * the root message is the fixed sentence followed by that suffix.
	 */
	private static final String ROOTCA_VALIDATION_FAILED_MSG = String.format("The root certificate's issuer and subject values are different. %s", String.format(VALIDATION_FAILED_MSG_SUFFIX));
	/**
	 * Both failure messages embed HTML anchor markup rather than plain text.
	 */
	private static final String VALIDATION_FAILED_MSG = "Error in validating certificate. <a href=\"" + READ_KB_LINK + "\">Read this KB</a> for more details.\nIf the issue persists, reach out to our support.";

	/**
	 * Created lazily by getInstance on the first call and reused afterwards; the class has no
	 * instance fields, so all per-server state lives in ServerDetailsUtil records.
	 */
	private static CertificateUtil certificateUtils = null;

	// Singleton Pattern
	public static CertificateUtil getInstance() {
		if (certificateUtils == null) {
			certificateUtils = new CertificateUtil();
		}
		return certificateUtils;
	}

	//wildCard[ * ] Checking Validation...
	public boolean isWildCardMatches(String hostName, String wildCard) {
		// An empty pattern never matches, and only a pattern whose first character is '*' is
		// treated as a wildcard; a literal name returns false, so callers compare literals
		// separately, as checkCertificateAndHostSame does.
		if (wildCard.isEmpty()) {
			LOGGER.log(Level.INFO, "Wildcard size is zero...");
			return false;
		}
		if (wildCard.charAt(0) == '*') {
			LOGGER.log(Level.INFO, "Wildcard case checking for {0}", new Object[]{wildCard});
			// Each '*' becomes a group of up to 62 letters, digits or hyphens, and dots are
			// escaped afterwards, which leaves the inserted group intact since it holds no dot.
			// '*.example.com' becomes '^([a-zA-Z0-9-]{0,62})\.example\.com', so matches() accepts
			// 'api.example.com' but rejects 'a.b.example.com', because the group cannot span a
			// dot.
			String re = wildCard.replace("*", "^([a-zA-Z0-9-]{0,62})");
			re = re.replace(".", "\\.");
			Pattern pattern = Pattern.compile(re);
			Matcher matcher = pattern.matcher(hostName);
			return matcher.matches();
		} else {
			LOGGER.log(Level.INFO, "{0} not a Wildcard string...", new Object[]{wildCard});
			return false;
		}
	}


	//Getting Certificate Type Like ME Generated, CA Signed, Third-party Signed
	public String getCertificateType(X509Certificate[] certificates, String sOrganizationName, String sOrganizationalUnit) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
		// Returns one of NONE, MANAGE_ENGINE_CA, THIRD_PARTY_CA or ENTERPRISE_CA. The fixed
		// organization and unit pair is compared case-insensitively before any keystore work, so a
		// matching subject skips root detection entirely.
		if (certificates == null || certificates.length == 0) {
			LOGGER.log(Level.INFO, "While checking certificate type, certificate size zero....");
			return "NONE";
		}
		if ("Zoho Corporation".equalsIgnoreCase(sOrganizationName) && "CalvoDex".equalsIgnoreCase(sOrganizationalUnit)) {
			LOGGER.log(Level.INFO, "While checking certificate type is CalvoDexCA");
			return "MANAGE_ENGINE_CA";
		}
		LOGGER.log(Level.INFO, "Successfully load keystore....");

		X509Certificate rootCA = null;
		boolean isDistinguishNameSame = false;
		boolean isPublicKeySame = false;
		// The root is the first certificate whose issuer DN equals its subject DN and whose
		// signature verifies with its own key; the loop stops at the first such certificate.
		for (X509Certificate cert : certificates) {
			isDistinguishNameSame = cert.getIssuerDN().equals(cert.getSubjectDN());
			isPublicKeySame = isSelfSigned(cert);
			if (isDistinguishNameSame && isPublicKeySame) {
				rootCA = cert;
				LOGGER.log(Level.INFO,"Server root CA found!");
				break;
			}
			LOGGER.log(Level.INFO, "Server root CA not found! isDistinguishNameSame : {0} isPublicKeySame : {1}", new Object[]{isDistinguishNameSame, isPublicKeySame});
		}
		// With no self-issued, self-signed entry, the last chain element is taken as root. In a
		// chain sent leaf first, that is the topmost certificate the server sent.
		if (rootCA == null) {
			LOGGER.log(Level.INFO, "Server certificate does not have same issuer and subject name!!");
			rootCA = certificates[certificates.length - 1];
		}

		if (isThirdPartyCertificate(rootCA)) {
			// isThirdPartyCertificate has already stored the verifying trust anchor in this field;
			// this line replaces it with the chain's own root, so after this method the field
			// holds rootCA.
			ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverTrustedRootCA = rootCA;
			return "THIRD_PARTY_CA";
		}
		LOGGER.log(Level.INFO, "While checking certificate type is EnterpriseCA");
		return "ENTERPRISE_CA";
	}

	public static boolean isThirdPartyCertificate(X509Certificate rootCA) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Loads the CA certs store at PathConstants.CA_CERTS_PATH with its fixed store password
		// and takes every trusted certificate entry as a trust anchor; PKIXParameters throws
		// InvalidAlgorithmParameterException if the store holds none.
		File keystoreFile = new File(PathConstants.CA_CERTS_PATH);
		InputStream in = Files.newInputStream(keystoreFile.toPath());
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(in, "changeit".toCharArray());
		in.close();
		PKIXParameters params = new PKIXParameters(ks);
		Set<X509Certificate> rootCertificates = params.getTrustAnchors().parallelStream().map(TrustAnchor::getTrustedCert).collect(Collectors.toSet());
		// rootCA counts as third-party if its signature verifies with any anchor's public key;
		// each verification failure is swallowed and the next anchor tried. The set comes from a
		// parallel stream, so when several anchors verify, which one gets recorded is not fixed.
		for (X509Certificate cert : rootCertificates) {
			try {
				PublicKey publicKey = cert.getPublicKey();
				rootCA.verify(publicKey);
				LOGGER.log(Level.INFO, "While checking certificate type is Third-party CA");
				// Records the verifying anchor under the current thread's name before returning
				// true.
				ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverTrustedRootCA = cert;
				return true;
			} catch (Exception e) {}
		}
		LOGGER.log(Level.INFO, "While checking certificate type is EnterpriseCA");
		return false;
	}

	/**
	 * Falls back to a one-element chain holding the given certificate when no chain is stored
	 * under the current thread's name. Organization and unit come from the map built by
	 * getCertificateDetails(X509Certificate); missing keys become empty strings, which never match
	 * the fixed pair.
	 */
	private String getCertificateType(Map<String, Object> certDetails, X509Certificate certificate) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException {
		LOGGER.log(Level.INFO, "Checking certificate type...");
		X509Certificate[] certificates = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverCertificateChain;
		if (certificates == null || certificates.length == 0) {
			certificates = new X509Certificate[]{certificate};
		}
		String sOrganizationName = (String) certDetails.getOrDefault("SUBJECT_ORGANIZATION","");
		String sOrganizationalUnit = (String) certDetails.getOrDefault("SUBJECT_ORGANIZATIONAL_UNIT","");
		return getCertificateType(certificates, sOrganizationName, sOrganizationalUnit);
	}


	/**
	 * SHA-256 over the DER encoding gives 32 bytes, which Base64 turns into a 44-character string
	 * ending in one '=' pad.
	 */
	public String getThumbPrint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();
		return Base64.getEncoder().encodeToString(digest);
	}

	/**
	 * A space goes before every even index and the leading one is trimmed, so the text splits into
	 * two-character groups: 'AbCdE' becomes 'Ab Cd E', and a 44-character thumbprint becomes 22
	 * groups.
	 */
	private String getThumbPrintFormat(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		String thumbprint = getThumbPrint(cert);
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < thumbprint.length(); i++) {
			if (i % 2 == 0) {
				str.append(" ");
			}
			str.append(thumbprint.charAt(i));
		}
		return str.toString().trim();
	}

	/**
	 * Takes an RFC 2253 name as returned by X500Principal.getName(), which has no spaces after
	 * commas. Keeps only the CN, OU and O parts in their original order and swaps each prefix for
	 * an HTML label; other attributes such as C or L are dropped.
	 */
	private String[] getCertPrincipalValue(String principalString) {
		ArrayList<String> issuerDetails = new ArrayList<>();
		for (String issuer : principalString.split(",")) {
			if (issuer.startsWith("CN=")) {
				issuerDetails.add(issuer.replace("CN=", "<strong>Common Name(CN) = </strong>"));
			} else if (issuer.startsWith("OU=")) {
				issuerDetails.add(issuer.replace("OU=", "<strong>Organization Unit(OU) = </strong>"));
			} else if (issuer.startsWith("O=")) {
				issuerDetails.add(issuer.replace("O=", "<strong>Organization(O) = </strong>"));
			}
		}
		return issuerDetails.toArray(new String[0]);
	}

	//Get Certificate Parameter details
	private Map<String, Object> getCertificateDetails(String serverName) throws Exception {
		// Reads the chain stored under the current thread's name, not under serverName, so it only
		// sees what checkPortIsAvailable stored when that thread is named after the server; with
		// no chain an empty map is returned.
		Map<String, Object> details = new HashMap<>();
		X509Certificate[] certChain = ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverCertificateChain;
		if (certChain == null || certChain.length == 0) {
			LOGGER.log(Level.INFO, "When details generate from certificate, the size is zero!");
			return details;
		}
		LOGGER.log(Level.INFO, "Load leaf certificate!");
		// Only the leaf at index 0 is described; getRandomDNSFromCertificate also classifies the
		// chain and sets the server's domain name as a side effect.
		details.putAll(getRandomDNSFromCertificate(serverName,certChain[0]));
		details.put("CERT_THUMBPRINT", getThumbPrintFormat(certChain[0]));
		return details;
	}

	//Get Certificate details
	private Map<String, Object> getCertificateDetails(X509Certificate cert) throws  CertificateParsingException {
		LOGGER.log(Level.INFO, "Generate leaf certificate Details...");
		Map<String, Object> certDetails = new HashMap<>();
		Date notAfter = cert.getNotAfter();
		Date notBefore = cert.getNotBefore();
		Principal subjectPrincipal = cert.getSubjectDN();
		String subjectName = subjectPrincipal.getName();
		Principal issuerPrincipal = cert.getIssuerDN();
		String issuerName = issuerPrincipal.getName();
		String subjectCN = null;
		if (subjectName != null) {
			// Subject DN tokens are split on commas and trimmed, and the value is the piece after
			// the first '='. CN, O and OU go to separate keys, and a non-empty CN is also kept in
			// subjectCN for the DNS fallback below.
			StringTokenizer tokenizer = new StringTokenizer(subjectName, ",");
			while (tokenizer.hasMoreElements()) {
				String token = (String) tokenizer.nextElement();
				token = token.trim();
				String[] strArray = token.split("=");
				if (token.startsWith("CN=")){
					if (null != strArray[1] && !strArray[1].isEmpty()) {
						subjectCN = strArray[1];
						certDetails.put("SUBJECT_CERTIFICATE_NAME", strArray[1]);
					}
				}
				else if (token.startsWith("O=")){
					certDetails.put("SUBJECT_ORGANIZATION", strArray[1]);
				}
				else if (token.startsWith("OU=")) {
					certDetails.put("SUBJECT_ORGANIZATIONAL_UNIT", strArray[1]);
				}
			}
		}
		if (issuerName != null) {
			// The issuer DN is parsed the same way into the ISSUER_ keys, without the empty-value
			// check applied to the subject CN.
			StringTokenizer tokenizer = new StringTokenizer(issuerName, ",");
			while (tokenizer.hasMoreElements()) {
				String token = (String) tokenizer.nextElement();
				token = token.trim();
				String[] strArray = token.split("=");
				if (token.startsWith("CN=")){
					certDetails.put("ISSUER_COMMON_NAME", strArray[1]);
				}
				else if (token.startsWith("O=")){
					certDetails.put("ISSUER_ORGANIZATION", strArray[1]);
				}
				else if (token.startsWith("OU=")){
					certDetails.put("ISSUER_ORGANIZATIONAL_UNIT", strArray[1]);
				}
			}
		}
		certDetails.put("NOT_BEFORE_MS", notBefore.getTime());
		certDetails.put("NOT_AFTER_MS", notAfter.getTime());
		certDetails.put("ISSUER_DETAILS", getCertPrincipalValue(cert.getIssuerX500Principal().getName()));
		certDetails.put("SUBJECT_DETAILS", getCertPrincipalValue(cert.getSubjectX500Principal().getName()));
		// COMMON_NAME is first set to the subject DN split on commas, but the later put with
		// subjectCN replaces it, so callers see only the CN string or null.
		certDetails.put("COMMON_NAME", cert.getSubjectDN().getName().split(","));
		certDetails.put("SUBJECT_ALT_NAMES", cert.getSubjectAlternativeNames());
		certDetails.put("NOT_BEFORE", notBefore.toString());
		certDetails.put("NOT_AFTER", notAfter.toString());
		LOGGER.log(Level.INFO, "Successfully get SAN details!");
		Set<String> altNames = new HashSet<>(), dnsNames = new HashSet<>();
		// Each SAN entry is a two-element list of type code and value; type 2 is a DNS name and
		// type 7 an IP address. DNS names go to dnsNames, and both DNS names and IP addresses go
		// to altNames.
		if (cert.getSubjectAlternativeNames() != null) {
			for (List<?> subjectAlternativeName : cert.getSubjectAlternativeNames()) {
				if (subjectAlternativeName.size() == 2 && (Integer) subjectAlternativeName.get(0) == 2) {
					dnsNames.add((String) subjectAlternativeName.get(1));
				}
				if (subjectAlternativeName.size() == 2 && ((Integer) subjectAlternativeName.get(0) == 2 || (Integer) subjectAlternativeName.get(0) == 7)) {
					altNames.add((String) subjectAlternativeName.get(1));
				}
			}
		}
		// CERT_SAN is captured before the CN fallback below, so it lists only real SAN entries,
		// while CERT_DNS and serverSAN may also hold the CN.
		certDetails.put("CERT_SAN", altNames.toArray());
		// When there are no DNS SANs and the CN is not an IPv4 address, the CN stands in. A
		// certificate with subject CN=host.example and no SANs yields an empty CERT_SAN, a
		// CERT_DNS of [host.example] and a serverSAN of [host.example].
		if (dnsNames.isEmpty() && subjectCN !=null && !isIpAddress(subjectCN)) {
			dnsNames.add(subjectCN);
			altNames.add(subjectCN);
		}
		certDetails.put("COMMON_NAME", subjectCN);
		certDetails.put("CERT_DNS", dnsNames.toArray());
		// The SAN list is stored under the current thread's name; it is what
		// checkCertificateAndHostSame later matches the host against.
		ServerDetailsUtil.fetchServerSpecificDetails(Thread.currentThread().getName()).serverSAN = altNames.toArray(new String[0]);
		return certDetails;
	}

	/**
	 * Builds, but does not yet connect, an HTTPS connection. Its TLS context uses the trust
	 * managers from WebServerUtil and its hostname verifier accepts every host name; only a
	 * 10-second connect timeout is set.
	 */
	private HttpsURLConnection makeInsecureCommunication(String serverName, int httpsPort) throws Exception {
		URL url = new URL("https://" + serverName + ":" + httpsPort);
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, WebServerUtil.getTrustManager(), new SecureRandom());
		connection.setSSLSocketFactory(ctx.getSocketFactory());
		connection.setHostnameVerifier((hostname, session) -> true);
		connection.setConnectTimeout(10000);
		return connection;
	}

	public Map<String, Object> checkPortIsAvailable(String serverName, int port) throws Exception {
		LOGGER.log(Level.INFO, "Check Port availability then fetch certificate details");
		try {
			HttpsURLConnection connection = makeInsecureCommunication(serverName, port);
			// getContent() performs the connect and handshake, so it must run before
			// getServerCertificates(), which throws IllegalStateException on an unconnected
			// connection; a null body is treated as failure.
			if(connection.getContent()==null){
				LOGGER.log(Level.INFO, "Connection to server failed ");
				throw new Exception("Cannot get content from Server");
			}
			LOGGER.log(Level.INFO, "Received Content-Type from server : {0} , {1} ", new Object[] {connection.getContentType() , serverName});
			LOGGER.log(Level.INFO, "Server is running fine in remote machine : {0}", new Object[]{serverName});
			int statusCode = connection.getResponseCode();
			LOGGER.log(Level.INFO, "Successfully communicate the server of status code: {0}", new Object[]{statusCode});
			// The chain, name and port are stored under serverName, while getCertificateDetails
			// reads under the thread name, so this path expects the calling thread to be named
			// after the server.
			ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
			serverDetailsMeta.serverCertificateChain = (X509Certificate[]) connection.getServerCertificates();
			serverDetailsMeta.serverName = serverName;
			serverDetailsMeta.httpPort = port;
			LOGGER.log(Level.INFO, "Save server details into runtime!");
			Map<String,Object> certificateDetails = new HashMap<>(getCertificateDetails(serverName));
			LOGGER.log(Level.INFO, "Generate Certificate details successfully...");
			connection.disconnect();
			return certificateDetails;
		} catch (Exception e){
			// Any failure, such as a connect timeout or a failed handshake, is logged and rethrown
			// unchanged.
			LOGGER.log(Level.SEVERE, "Exception in port checking()", e);

			throw e;
		}
	}

	/**
	 * Picks a uniformly random element; an empty array would make nextInt throw, which the caller
	 * prevents by checking the length first.
	 */
	private Object getRandomDomainName(Object[] objects) {
		SecureRandom random = new SecureRandom();
		return objects[random.nextInt(objects.length)];
	}

	public Map<String, Object> getRandomDNSFromCertificate(String serverName, X509Certificate cert) throws Exception {
		// Collects leaf details, classifies the chain and stores the type under CERTIFICATE_TYPE.
		// An IP server name then needs a DNS name taken from the certificate, while a host name is
		// stored as is; that stored name is what reloadDomainName writes to nginx.proxy.ssl.name.
		Map<String,Object> certificateDetails = getCertificateDetails(cert);
		String type = getCertificateType(certificateDetails, cert);
		LOGGER.log(Level.INFO, "Get Certificate type successfully..., {0}", new Object[] {type});
		certificateDetails.put("CERTIFICATE_TYPE", type);
		if (isIpAddress(serverName)) {
			LOGGER.log(Level.INFO, "Server name is ipaddress, so get dns from SAN entries");

			// The switch only logs: MANAGE_ENGINE_CA falls through to the ENTERPRISE_CA log, and
			// every type, including THIRD_PARTY_CA, continues to the same DNS selection.
			switch (type) {
				case "MANAGE_ENGINE_CA":
					LOGGER.log(Level.INFO, "Get CalvoDexCA DNS...");
				case "ENTERPRISE_CA":
					LOGGER.log(Level.INFO, "Get EnterpriseCA DNS...");
					break;
			}
			LOGGER.log(Level.INFO, "For IP case({0}), finding for Domain Name System(DNS)..., DNS Value: {1}", new Object[]{serverName, certificateDetails.get("CERT_DNS")});
			Object[] dnsName = (Object[]) certificateDetails.get("CERT_DNS");
			// A certificate whose SANs are all IP addresses and whose CN is missing or an IP gives
			// an empty CERT_DNS, which ends here with an exception. With several DNS names the
			// choice is random, so repeated runs may store different names.
			if (dnsName.length == 0) {
				throw new Exception("DNS name not found, only ip entries!");
			}
			String dns = (String) getRandomDomainName(dnsName);
			LOGGER.log(Level.INFO, "DNS used {0}", new Object[]{dns});
			ServerDetailsUtil.fetchServerSpecificDetails(serverName).domainNameInSAN = dns;
		} else {
			ServerDetailsUtil.fetchServerSpecificDetails(serverName).domainNameInSAN = serverName;
		}
		return certificateDetails;
	}

	//Here IP address Validation will occur
	public boolean isIpAddress(String address) {
		String ipAddressRegex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		Pattern ipAddressPattern = Pattern.compile(ipAddressRegex);
		Matcher ipAddressMatcher = ipAddressPattern.matcher(address);
		return ipAddressMatcher.matches();
	}

	/**
	 * Uses the current thread's name both as the record key and as the host to check.
	 */
	public boolean checkCertificateAndHostSame() {
		return checkCertificateAndHostSame(null,Thread.currentThread().getName());
	}

	//check Host name present in SAN
	public boolean checkCertificateAndHostSame(String fosServerName, String serverName) {
		// A null host to check falls back to the server name, which also keys the SAN list being
		// searched.
		if(fosServerName == null){
			fosServerName = serverName;
		}
		// Each SAN entry is compared first case-insensitively and then as a wildcard pattern; the
		// first hit returns true, and an empty list gives false.
		for (String altName : ServerDetailsUtil.fetchServerSpecificDetails(serverName).serverSAN) {
			if (altName.equalsIgnoreCase(fosServerName)) {
				LOGGER.log(Level.INFO,"Server name is valid FQDN");
				return true;
			}
			if(isWildCardMatches(fosServerName,altName)) {
				LOGGER.log(Level.INFO,"Server name is valid FQDN and present in wildcard");
				return true;
			}
		}
		LOGGER.log(Level.INFO,"Server name is invalid FQDN");
		return false;
	}

	// Move Certificate to keystore
	public boolean saveCertificateToKeyStore() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// The record, the conf folder and the keystore alias all derive from the current thread's
		// name. This must therefore run on the thread named after the server, after its chain was
		// stored.
		String serverName = Thread.currentThread().getName();
		ServerDetailsMeta serverDetailsMeta = ServerDetailsUtil.fetchServerSpecificDetails(serverName);
		X509Certificate[] chain = serverDetailsMeta.serverCertificateChain;
		// The password is generated before the chain check, but an empty chain still returns false
		// before any file is touched.
		String randomKeystorePassword = generateRandomKeystorePassword();
		if (chain == null || chain.length == 0) {
			LOGGER.log(Level.INFO, "When certificate save into keystore, certificate size is zero!");
			return false;
		}
		String serverSpecificFolder = SGSConfigurationUtil.getConfFolder(serverName);
		// The folder must lie under the servers conf directory; otherwise nothing is written and
		// false is returned.
		if (FileAccessUtil.isPathTraversalExists(serverSpecificFolder, PathConstants.SERVERS_CONF_DIRECTORY)) {
			return false;
		}
		if (!FileAccessUtil.isFileExists(serverSpecificFolder)) {
			FileAccessUtil.createDirectory(serverSpecificFolder);
		}
		// After a rename, the existing auth.json and keystore are moved to their backup paths
		// before the new keystore is written.
		if (SGSConfigurationUtil.isServerRenamed()) {
			FileAccessUtil.moveFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "auth.json"), SGSConfigurationUtil.getConfBackupFileForServer(serverName, "auth.json"));
			FileAccessUtil.moveFile(SGSConfigurationUtil.getConfFilePathForServer(serverName, "server.keystore"), SGSConfigurationUtil.getConfBackupFileForServer(serverName, "server.keystore"));
		}
		String keystoreLocation = serverSpecificFolder + File.separator + "server.keystore";
		// The server keystore starts as a copy of the CA certs store, opened with that store's
		// fixed password. It is written back under the random password, which is then saved to the
		// auth configuration, so it holds the same anchors as the CA store until the root is added
		// below.
		Files.copy(Paths.get(PathConstants.CA_CERTS_PATH), Paths.get(keystoreLocation), StandardCopyOption.REPLACE_EXISTING);
		File keystoreFile = new File(keystoreLocation);
		KeyStore ks;
		try (InputStream in = Files.newInputStream(keystoreFile.toPath())) {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(in, "changeit".toCharArray());
		}
		try (OutputStream output = Files.newOutputStream(keystoreFile.toPath())) {
			ks.store(output, randomKeystorePassword.toCharArray());
		}
		AuthEncryptUtil.writeInAuthConf("serverKeystorePassword",randomKeystorePassword);
		boolean isDistinguishNameSame;
		boolean isPublicKeySame;
		// A self-issued, self-signed certificate that the CA store already trusts returns true
		// with nothing added; otherwise it is added under alias '<server>-ca' and the file is
		// rewritten. One that verifies with its own key but has differing issuer and subject DNs
		// aborts with a CertificateException. Certificates that do not verify with their own key
		// are skipped.
		for (X509Certificate cert : chain) {
			isDistinguishNameSame = cert.getIssuerDN().equals(cert.getSubjectDN());
			isPublicKeySame = isSelfSigned(cert);
			if (isDistinguishNameSame && isPublicKeySame) {
				if (isThirdPartyCertificate(cert)) {
					LOGGER.log(Level.INFO, "Third-party Certificate already present in keystore!");
					return true;
				}else {
					String alias = serverName + "-ca";
					ks.setCertificateEntry(alias, cert);
					try (OutputStream out = Files.newOutputStream(keystoreFile.toPath())) {
						ks.store(out, randomKeystorePassword.toCharArray());
					}
					// Set only on this branch, so the flag stays unchanged when the root was
					// already trusted or the chain has no self-signed root.
					serverDetailsMeta.certAddedToKeystore = true;
					LOGGER.log(Level.INFO,"Server root CA found!");
				}
			} else if (isPublicKeySame) {
				LOGGER.log(Level.INFO, "Server root CA not found! isDistinguishNameSame : {0} isPublicKeySame : {1}", new Object[]{isDistinguishNameSame, isPublicKeySame});
				throw new CertificateException("IssuerDN and Subject DN mismatch error");
			}
		}
		LOGGER.log(Level.INFO, "Certificate successfully added into keystore!");
		return true;
	}

	public String generateRandomKeystorePassword(){
		// Draws 15 characters uniformly, via SecureRandom, from a 66-symbol alphabet of letters,
		// digits and four symbols.
		String alphaNumeric = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$!";
		SecureRandom random = new SecureRandom();
		StringBuilder randomPassword = new StringBuilder();
		for (int itr = 0; itr < 15; itr++)
		{
			int index = random.nextInt(alphaNumeric.length());
			randomPassword.append(alphaNumeric.charAt(index));
		}
		return randomPassword.toString();
	}

	public static X509Certificate getCertificateFromFile(File file) throws CertificateException, IOException {
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		// The path is checked before any read, and try-with-resources closes the stream;
		// generateCertificate parses the first certificate in the file, PEM or DER.
		if (FileAccessUtil.isPathTraversalExists(file.toString())) {
			LOGGER.log(Level.INFO, "Path traversal detected in {0}", new Object[]{file.getAbsolutePath()});
			throw new IOException("Path traversal detected in certificate file");
		}
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return (X509Certificate) fact.generateCertificate(in);
		}
	}

	private void loadCertificateFromFile(String serverName) throws Exception {
		// A host name serves directly as the SAN name and needs no file; only an IP server reads
		// its certificate from the nginx conf folder.
		if(!isIpAddress(serverName)){
			ServerDetailsUtil.fetchServerSpecificDetails(serverName).domainNameInSAN = serverName;
			return;
		}
		String filePath = NginxConfigurationUtil.getNginxConfFolder(serverName);
		// Returning early on a traversal or a missing server.crt leaves domainNameInSAN unset,
		// which reloadDomainName covers by falling back to the server name.
		if (FileAccessUtil.isPathTraversalExists(filePath, PathConstants.NGINX_CONF_SERVERS_DIRECTORY)) {
			LOGGER.log(Level.INFO, "Path traversal detected in {0}", new Object[]{filePath});
			return;
		}
		File crtFile = new File(filePath + File.separator + "server.crt");
		if (!crtFile.exists()) {
			LOGGER.log(Level.INFO, "Error message \"server.crt\" not found");
			return;
		}
		try {
			X509Certificate leafCertificate = getCertificateFromFile(crtFile);
			// Called for its side effect of setting domainNameInSAN on the server record; the
			// returned details are discarded.
			getRandomDNSFromCertificate(serverName, leafCertificate);
		} catch (CertificateException e) {
			LOGGER.log(Level.INFO, "Certificate Exception While loading certificate!, {0}", new Object[]{e});
			throw e;
		} catch (FileNotFoundException e) {
			LOGGER.log(Level.INFO, "File not found Exception While loading certificate!, {0}", new Object[]{e});
			throw e;
		} catch (IOException e) {
			LOGGER.log(Level.INFO, "IO Exception While loading certificate!, {0}", new Object[]{e});
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception While loading certificate!, {0}", new Object[]{e});
			throw e;
		}
	}

	public void reloadDomainName(String serverName, String domainNameInSAN, Properties configProperties) throws Exception {
		// The certificate is loaded only when no name was passed in. The property is then taken
		// from the server record, not from the argument, so a non-null argument only serves to
		// skip the load.
		if (domainNameInSAN == null) {
			loadCertificateFromFile(serverName);
		}
		// An IP server without its server.crt has no name from a certificate: its address stands in.
		configProperties.setProperty("nginx.proxy.ssl.name", Objects.requireNonNullElse(ServerDetailsUtil.fetchServerSpecificDetails(serverName).domainNameInSAN, serverName));
	}

	public void formatCertificateChain(X509Certificate cert, X509Certificate[] chains, List<X509Certificate> childToRoot) {
		// Appends cert, then recurses to the certificate whose subject equals its issuer, stopping
		// at a self-issued certificate present in chains. For [leaf, intermediate, root] starting
		// at leaf, the list becomes [leaf, intermediate, root]. If no issuer is found, the list
		// keeps what was added so far and only a failure is logged.
		childToRoot.add(cert);
		for (X509Certificate chain : chains) {
			if (cert.equals(chain) && chain.getIssuerDN().equals(chain.getSubjectDN())) {
				LOGGER.log(Level.INFO,"RootCA find in format certificate chain!");
				return;
			} else if (cert.getIssuerDN().equals(chain.getSubjectDN())) {
				LOGGER.log(Level.INFO,"Intermediate find in format certificate chain!");
				formatCertificateChain(chain, chains, childToRoot);
				return;
			}
		}
		LOGGER.log(Level.INFO,"Failed while format certificate chain!");
	}

	public static String stringSANFormat(Object[] objects, String text) {
		// Joins the entries with ', ' and inserts them at the first %s of text; an empty array
		// gives '[ ]' and a null one gives nothing. For example, ['a', 'b'] with 'SAN: %s' yields
		// 'SAN: a, b'.
		StringBuilder san = new StringBuilder();
		String sep = "";
		if (objects != null) {
			for (Object dns : objects) {
				san.append(sep).append(dns.toString());
				sep = ", ";
			}
			if (objects.length == 0) {
				san.append("[ ]");
			}
		}
		return String.format(text, san);
	}

	public static String getLink(String certType) {
		// Appends a fragment for each of the three known types; NONE or any other type gets the
		// base article link.
		String link = READ_KB_LINK;
		switch (certType) {
			case "MANAGE_ENGINE_CA":
				link += "#sgs1";
				break;
			case "ENTERPRISE_CA":
				link += "#sgs2";
				break;
			case "THIRD_PARTY_CA":
				link += "#sgs3";
				break;
		}
		return link;
	}

	public static String getValidationFailedMsg() {
		return VALIDATION_FAILED_MSG;
	}

	public static String getRootValidationFailedMsg() {
		return ROOTCA_VALIDATION_FAILED_MSG;
	}

	public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		// Verifies the signature with the certificate's own public key. A bad signature or
		// unusable key gives false, while algorithm, provider and encoding errors from verify
		// reach the caller.
		try {
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			LOGGER.log(Level.INFO, "SignatureException while checking SelfSigned certificate {0}", new Object[]{sigEx});
		} catch (InvalidKeyException keyEx) {
			LOGGER.log(Level.INFO, "InvalidKeyException while checking SelfSigned certificate {0}", new Object[]{keyEx});
		}
		return false;
	}
}

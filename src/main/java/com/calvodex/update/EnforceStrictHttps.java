/*
 * Decides whether an update may go ahead by checking that the configured server name matches the
 * HTTPS certificate it presents. isStrictHttps reads the server name and port from the given
 * properties. It first probes the port, then fetches the certificate chain. It collects the leaf
 * certificate's SAN entries and matches the name against them, exactly or by wildcard. It also
 * sorts the chain's last certificate into one of three certificate types. In UI mode a mismatch
 * leads to an error dialog, a proceed-or-cancel dialog, or silent acceptance, chosen by the type
 * and by the web server settings.
 */
package com.calvodex.update;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.dmfs.startup.util.WebServerUtil;
import com.me.sgs.constants.PathConstants;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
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
import javax.net.ssl.SSLSession;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class EnforceStrictHttps {
    /**
     * Two placeholders are filled in order: %CertificateSANList% gets the SAN list text and %s
     * gets the link, both in messageWithReadKB.
     */
    private static final String CERT_VALIDATE_EXCEPTION = "The configured FQDN is not found in the server certificate's SAN list. "
            + "Before proceeding with the upgrade, please reconfigure the Secure Gateway Server with an FQDN based on the SAN list address %CertificateSANList%.&nbsp;&nbsp;<a href=\"%s\">Read KB</a>";
    /**
     * Uses the same two placeholders as CERT_VALIDATE_EXCEPTION and adds a question, because this
     * text is shown in a dialog with proceed and cancel buttons.
     */
    private static final String CERT_VALIDATE_EXCEPTION_TCA = "The previously configured FQDN is not present in the server certificate's SAN %CertificateSANList%. However, you can still proceed with the installation using an untrusted connection.&nbsp;&nbsp;<a href=\"%s\">Read KB</a><br/><br/>Do you wish to continue?";
    private static final String INVALID_FQDN_TITLE = "Error Occurred";
    private static final String PORT_EXCEPTION = "Central Server is down. Restore connectivity and try again.";
    private static final String READ_KB_LINK = "https://kb.vendor.example/error-while-configuring-sgs.html";
    private static final Logger LOGGER = Logger.getLogger(EnforceStrictHttps.class.getName());

    /**
     * Reports whether a TCP connection can be made within 1000 ms. Any IOException, such as a
     * refusal, a timeout or an unknown host, is logged and yields false instead of being thrown.
     */
    public static boolean isPortOpen(String serverName, int serverHttpsPort) {
        int timeout = 1000;

        boolean portAvailable = false;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(serverName, serverHttpsPort), timeout);
            portAvailable = socket.isConnected();
            socket.close();
        } catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "Exception while checking port availability.. {0}", new Object[]{ioe});
        }
        LOGGER.log(Level.INFO, "Port {0} Reachable: {1}", new Object[]{serverHttpsPort, portAvailable});
        return portAvailable;
    }

    /**
     * Matches a host name only when the SAN entry starts with '*'. A wildcard elsewhere in the
     * entry, or an entry with no wildcard, never matches here.
     */
    private static boolean isWildCardMatches(String hostName, String wildCard) {

        if (wildCard.isEmpty()) {
            LOGGER.log(Level.INFO, "In PPM, Wildcard size is zero...");
            return false;
        }
        if (wildCard.charAt(0) == '*') {
            LOGGER.log(Level.INFO, "In PPM, Wildcard case checking for {0}", new Object[]{wildCard});
            // For example "*.example.com" becomes ^([a-zA-Z0-9-]{0,62})\.example\.com. Because
            // matches() must cover the whole name and the group allows no dots, "sgs.example.com"
            // matches but "a.b.example.com" does not.
            String re = wildCard.replace("*", "^([a-zA-Z0-9-]{0,62})").replace(".", "\\.");
            Pattern pattern = Pattern.compile(re);
            Matcher matcher = pattern.matcher(hostName);
            return  matcher.matches();
        }
        LOGGER.log(Level.INFO, "{0} not a Wildcard string...", new Object[]{wildCard});
        return false;
    }

    /**
     * Returns true on the first SAN entry that equals the name ignoring case or matches it as a
     * wildcard. An empty array returns false.
     */
    private static boolean checkCertificateAndHostSame(String serverName, Object[] altNames) {
        for (Object altName : altNames) {
            if (((String) altName).equalsIgnoreCase(serverName)) {
                LOGGER.log(Level.INFO, "In PPM, Server name is valid FQDN");
                return true;
            } else if (isWildCardMatches(serverName, (String) altName)) {
                LOGGER.log(Level.INFO, "In PPM, Server name is valid FQDN and present in wildcard");
                return true;
            }
        }
        LOGGER.log(Level.INFO, "In PPM, Server name is invalid FQDN");
        return false;
    }

    /**
     * Opens a real HTTPS request so the handshake takes place. The socket's trust decisions come
     * from WebServerUtil's trust managers.
     */
    private static X509Certificate[] fetchServerCertificates(String serverName, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        URL url = new URL("https://" + serverName + ":" + port);
        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(null, WebServerUtil.getTrustManager(), new SecureRandom());

        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        // Only the presented certificate chain is read here; the host name is checked against its SAN list afterwards.
        con.setHostnameVerifier((String string, SSLSession ssls) -> true);
        con.setSSLSocketFactory(sslCtx.getSocketFactory());
        // The certificates are only available after the connection is established, and reading the
        // response code forces that to happen.
        con.getResponseCode();

        X509Certificate[] certificates = (X509Certificate[]) con.getServerCertificates();
        con.disconnect();

        return certificates;
    }

    /**
     * Sorts a certificate into one of three type names. A subject whose O and OU fields equal the
     * two literals gives the first type. A certificate whose signature verifies against any trust
     * anchor in the keystore at CA_CERTS_PATH gives THIRD_PARTY_CA. Anything else falls through to
     * ENTERPRISE_CA.
     */
    private static String getCertificateType(X509Certificate rootCert) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        File keystoreFile = new File(PathConstants.CA_CERTS_PATH);
        InputStream in = Files.newInputStream(keystoreFile.toPath());
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(in, "changeit".toCharArray());
        in.close();
        String subjectName = rootCert.getSubjectDN().getName();
        String sOrganizationName = "";
        String sOrganizationalUnit = "";
        if (subjectName != null) {
            // Splits the subject DN on commas and keeps the text after the first '=' of each O= or
            // OU= part. A later occurrence of the same attribute overwrites an earlier one.
            StringTokenizer tokenizer = new StringTokenizer(subjectName, ",");
            while (tokenizer.hasMoreElements()) {
                String token = ((String) tokenizer.nextElement()).trim();
                String[] strArray = token.split("=");
                if (token.startsWith("O=")) {
                    sOrganizationName = strArray[1];
                } else if (token.startsWith("OU=")) {
                    sOrganizationalUnit = strArray[1];
                }
            }
        }
        if ("Zoho Corporation".equalsIgnoreCase(sOrganizationName) && "CalvoDex".equalsIgnoreCase(sOrganizationalUnit)) {
            return "MANAGE_ENGINE_CA";
        } else {
            PKIXParameters params = new PKIXParameters(ks);
            Set<X509Certificate> rootCertificates = params.getTrustAnchors().parallelStream()
                    .map(TrustAnchor::getTrustedCert)
                    .collect(Collectors.toSet());

            // verify throws when the signature does not check out, so each failure is swallowed
            // and the loop moves on to the next anchor.
            for (X509Certificate caCert : rootCertificates) {
                try {
                    rootCert.verify(caCert.getPublicKey());
                    return "THIRD_PARTY_CA";
                } catch (Exception e) {
                }
            }
        }
        return "ENTERPRISE_CA";
    }

    /**
     * Returns a Properties object with three keys: FQDN_PRESENT_IN_CERT ("true"/"false"),
     * CERTIFICATE_TYPE and LIST_OF_FQDN_IN_CERT. An empty chain returns early with "false" and
     * "NONE", and in that case the list key is never set.
     */
    public static Properties isFqdnInCertificate(String serverName, int serverHttpsPort) throws IOException, NoSuchAlgorithmException, KeyManagementException, CertificateException, KeyStoreException, InvalidAlgorithmParameterException {
        X509Certificate[] certificates = fetchServerCertificates(serverName, serverHttpsPort);
        Properties props = new Properties();
        props.setProperty("FQDN_PRESENT_IN_CERT", "false");
        props.setProperty("CERTIFICATE_TYPE", "NONE");
        String SANList = "";
        if (certificates.length == 0) {
            return props;
        }
        // The first certificate in the chain is taken as the server's own certificate, whose SAN
        // entries are checked. The last one is taken as the root used for classification.
        X509Certificate cert = certificates[0];
        X509Certificate rootCert = certificates[certificates.length - 1];
        Set<String> altNames = new HashSet<>();
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> subjectAlternativeName : cert.getSubjectAlternativeNames()) {
                if (subjectAlternativeName.size() == 2) {
                    // Only SAN entries of type 2 (DNS name) and type 7 (IP address) are kept,
                    // following the X.509 GeneralName tags. Other types, such as email or URI, are
                    // ignored.
                    if ((((Integer) subjectAlternativeName.get(0)) == 2) || (((Integer) subjectAlternativeName.get(0)) == 7)) {
                        altNames.add((String) subjectAlternativeName.get(1));
                    }
                }
            }
        }
        String certType = getCertificateType(rootCert);
        props.setProperty("CERTIFICATE_TYPE", certType);
        props.setProperty("FQDN_PRESENT_IN_CERT", String.valueOf(checkCertificateAndHostSame(serverName, altNames.toArray())));
        // With no DNS or IP entries, the list stays an empty string rather than "[]", which is
        // what gets substituted into the dialog text.
        if (!altNames.isEmpty()) {
            SANList = altNames.toString();
        }
        props.setProperty("LIST_OF_FQDN_IN_CERT", SANList);
        return props;
    }

    /**
     * The SAN list must be substituted before String.format runs. Otherwise the '%C' in the
     * placeholder would be read as a format conversion and fail against the link argument.
     */
    private static JEditorPane messageWithReadKB(String serverSANLists, String msg) {
        msg = msg.replaceFirst("%CertificateSANList%", serverSANLists);
        String text = String.format("<html><body width='%d' style=\"font-family:arial;font-size:12;\">%s</body></html>", 520, String.format(msg, READ_KB_LINK));
        JEditorPane ep = new JEditorPane("text/html", text);
        ep.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                try {
                    Desktop.getDesktop().browse(URI.create(e.getURL().toString()));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        // An alpha of 0 makes the pane's background transparent, so the HTML text blends into the
        // dialog.
        ep.setBackground(new Color(0, 0, 0, 0));
        ep.setEditable(false);
        return ep;
    }


    /**
     * Returns true only when the first option ("Yes, Proceed", index 0) is chosen. Cancel or
     * closing the dialog (-1) both return false.
     */
    private static boolean showProceedMessageForTCA(String serverSANLists) {
        JEditorPane ep = messageWithReadKB(serverSANLists, CERT_VALIDATE_EXCEPTION_TCA);
        Object[] options = {"Yes, Proceed", "Cancel"};
        int result = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(), ep, "Alert", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
        LOGGER.log(Level.INFO, "Third-Party without strict HTTPS, Result value : {0} ", new Object[]{result});
        if (result == 0) {
            LOGGER.log(Level.INFO, "Without Strict HTTPS - User has chosen Proceed Option.");
            return true;
        } else {
            LOGGER.log(Level.INFO, "Without Strict HTTPS - User has chosen Cancel Option.");
            return false;
        }
    }

    private static void showErrorMessageWithReadKB(String serverSANLists) {
        JEditorPane ep = messageWithReadKB(serverSANLists, CERT_VALIDATE_EXCEPTION);
        showErrorMessage(ep, INVALID_FQDN_TITLE);
    }

    private static void showErrorMessage(Object msg, String title) {
        JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), msg, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns false when the port cannot be reached, or when a mismatch in UI mode is not
     * accepted. Returns true when the name is found, when not in UI mode, or when the settings or
     * the user allow going ahead. A missing port property parses as 0.
     */
    public static boolean isStrictHttps(Properties props) throws Exception {

        String serverName = props.getProperty("serverName", "");
        int serverHttpsPort = Integer.parseInt(props.getProperty("httpsPort", "0"));
        if (!isPortOpen(serverName, serverHttpsPort)) {
            showErrorMessage(PORT_EXCEPTION, INVALID_FQDN_TITLE);
            return false;
        }

        Properties prop = isFqdnInCertificate(serverName, serverHttpsPort);
        boolean fqdnPresent = Boolean.parseBoolean(prop.getProperty("FQDN_PRESENT_IN_CERT", "false"));
        String certType = prop.getProperty("CERTIFICATE_TYPE");

        // Outside UI mode, a name missing from the certificate does not block the update. The
        // check below only applies when a user can see dialogs.
        if (!fqdnPresent && FSUpdateUtil.isUIMode(props)) {
            Properties properties = WebServerUtil.getWebServerSettings(serverName);
            // When the web server settings turn strict HTTPS off, any certificate type is accepted
            // without a dialog.
            if (Boolean.parseBoolean(properties.getProperty("disable.strict.https.comm", "false"))) {
                return true;
            }
            switch (certType) {
                case "MANAGE_ENGINE_CA":
                case "ENTERPRISE_CA":
                    showErrorMessageWithReadKB(prop.getProperty("LIST_OF_FQDN_IN_CERT"));
                    break;
                case "THIRD_PARTY_CA":
                    // For a certificate that chains to a keystore anchor, the user may still
                    // proceed, unless hostname checking is already disabled in the settings, in
                    // which case the update continues without asking.
                    if (!Boolean.parseBoolean(properties.getProperty("hostname.check.disable", "false"))) {
                        return showProceedMessageForTCA(prop.getProperty("LIST_OF_FQDN_IN_CERT"));
                    } else {
                        return true;
                    }
                // Reached for the "NONE" type, which isFqdnInCertificate sets when the server
                // presented no certificates.
                default:
                    showErrorMessage("Error in fetching certificate details.", "Certificate Error");
                    break;
            }
            // Both the error-dialog cases and the default case end here, so the update is stopped
            // after the user is informed.
            return false;
        }
        return true;
    }
}

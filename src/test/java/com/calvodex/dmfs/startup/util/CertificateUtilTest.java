/*
 * Checks that reloadDomainName, given an IP-address server name with no certificate file, a null
 * second argument and empty web settings, writes that address itself into nginx.proxy.ssl.name.
 */
package com.calvodex.dmfs.startup.util;

import com.calvodex.dmfs.testsupport.TestHome;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CertificateUtilTest {

    private static final Path HOME = TestHome.create();

    @Test
    void ipServerWithoutItsCertificateFileTakesItsAddressAsProxySslName() throws Exception {
        Properties webSettings = new Properties();
        CertificateUtil.getInstance().reloadDomainName("127.0.0.1", null, webSettings);

        assertEquals("127.0.0.1", webSettings.getProperty("nginx.proxy.ssl.name"));
    }
}

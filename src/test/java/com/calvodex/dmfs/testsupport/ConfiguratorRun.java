package com.calvodex.dmfs.testsupport;

import com.me.sgs.factory.SGSFactoryProvider;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import standin.centralserver.CentralServerStandIn;

import java.nio.file.Path;
import java.util.Properties;

/**
 * A test class's run of the configurators on a test home (register it as a static field): the
 * central server stand-in with the given settings (key=value) and System.exit stopped for the
 * class; afterwards the service the run installed is removed.
 */
public final class ConfiguratorRun implements BeforeAllCallback, AfterAllCallback {

    private final Path home;
    private final Properties settings = new Properties();
    private CentralServerStandIn centralServer;

    public ConfiguratorRun(Path home, String... settings) {
        this.home = home;
        for (String setting : settings) {
            this.settings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
    }

    public CentralServerStandIn centralServer() {
        return centralServer;
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        centralServer = CentralServerStandIn.start(settings);
        Screens.trapExit();
    }

    @Override
    public void afterAll(ExtensionContext context) throws Exception {
        SGSFactoryProvider.getWebServerUtil().wrapperInvoke(home.toString(), "r");
        Screens.releaseExit();
        centralServer.stop();
    }
}

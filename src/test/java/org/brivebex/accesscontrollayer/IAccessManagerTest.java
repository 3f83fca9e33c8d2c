/*
 * Checks how IAccessManager reads a root folder. It covers the values in config.xml and their
 * validation, which logging configuration applies, and that building a server fails without the
 * logic layer's config file. Each test works on a fresh temporary folder or copy.
 */
package org.brivebex.accesscontrollayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.brivebex.TestRoots;
import org.brivebex.utils.IAccessLogFormatter;
import org.brivebex.wslayer.IAccessServerWS;
import org.junit.Test;

/** The configuration of a root folder: config.xml, logging.properties and config_dlv.xml. */
public class IAccessManagerTest {

    @Test
    public void configFileValuesFollowTheirRules() throws Exception {
        Path root = Files.createTempDirectory("iaccess");
        // With no config.xml, the DLV wrapper config defaults to data/config_dlv.xml under the
        // root. The trailing slash shows that the path is joined without a doubled separator.
        IAccessManager manager = new IAccessManager(root + "/");
        assertEquals(root + "/data/config_dlv.xml", manager.getDlvWrapperConfigFile());
        Path config = root.resolve("config.xml");
        // Shows the accepted forms. Numbers are trimmed, and off is matched regardless of case.
        // The DLV path is written as segments split by semicolons, where IACCESS_ROOT stands for
        // the root folder.
        Files.writeString(config, "<IAccessConfig><SessionTimeLimit> 30 </SessionTimeLimit>"
                + "<MinimalityCriterion>off</MinimalityCriterion><CacheAccessDecision>Off</CacheAccessDecision>"
                + "<CredentialNegotiationMode>brave</CredentialNegotiationMode>"
                + "<EnforceDomainOfServerCertificate>on</EnforceDomainOfServerCertificate>"
                + "<DLVConfigFilePath>IACCESS_ROOT;x;dlv.xml</DLVConfigFilePath></IAccessConfig>");
        manager.loadDefaultConfigFile();
        // SessionTimeLimit is given in seconds: 30 becomes 30000 ms.
        assertEquals(30000, manager.getSessionTimeValidity());
        assertFalse(manager.isMinimalityCriterion());
        assertFalse(manager.isCacheAccessDecisionEnabled());
        assertEquals(IAccessManager.CREDENTIAL_NEGOTIATION_MODE_BRAVE, manager.getCredentialNegotiationMode());
        assertTrue(manager.isDomainEnforcementEnabled());
        assertEquals(root + "/x/dlv.xml", manager.getDlvWrapperConfigFile());

        // Each bad value, written alone, must make loadDefaultConfigFile throw. The cases are a
        // word other than on or off, an unknown mode, a non-number and a negative time.
        String[] wrong = {"<MinimalityCriterion>yes</MinimalityCriterion>", "<CacheAccessDecision>1</CacheAccessDecision>",
            "<CredentialNegotiationMode>bold</CredentialNegotiationMode>",
            "<EnforceDomainOfServerCertificate>x</EnforceDomainOfServerCertificate>",
            "<SessionTimeLimit>soon</SessionTimeLimit>", "<SessionTimeLimit>-1</SessionTimeLimit>"};
        for (String element : wrong) {
            Files.writeString(config, "<IAccessConfig>" + element + "</IAccessConfig>");
            try {
                manager.loadDefaultConfigFile();
                fail("Accepted " + element);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void loggingUsesTheRootsPropertiesOrTheDefaultFormat() throws Exception {
        Path root = Files.createTempDirectory("iaccess");
        // A root's own logging.properties is applied, here setting the root logger to FINE. A root
        // without one falls back to INFO, with IAccessLogFormatter on its console handlers.
        Files.writeString(root.resolve("logging.properties"), "handlers=java.util.logging.ConsoleHandler\n.level=FINE\n");
        new IAccessManager(root.toString());
        assertEquals(Level.FINE, Logger.getLogger("").getLevel());
        new IAccessManager(Files.createTempDirectory("iaccess").toString());
        assertEquals(Level.INFO, Logger.getLogger("").getLevel());
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                assertTrue(handler.getFormatter() instanceof IAccessLogFormatter);
            }
        }
    }

    @Test(expected = Exception.class)
    public void noDecisionsWithoutTheLogicLayersConfiguration() throws Exception {
        // The test expects the server constructor to throw once config_dlv.xml is deleted from a
        // copied root.
        Path root = TestRoots.copyRoot("server");
        Files.delete(root.resolve("data/config_dlv.xml"));
        new IAccessServerWS(new IAccessManager(root.toString()));
    }
}

/*
 * Drives ServerInterfaceCore first against a DashboardServer backed by a temporary work folder,
 * then against a port with nothing listening. It checks both what each request returns and the
 * response string that request leaves on the core. One core is reused for several requests, so
 * each assertion on response reads what the request just before it set.
 */
package com.t2c.zuppacsfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.file.Paths;

import standin.DashboardServer;
import standin.Host;

/** The answer parsing the cloud jobs rest on: success, a failure code and no connection. */
@RunWith(RobolectricTestRunner.class)
public class ServerInterfaceCoreTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /**
     * Prepares the device before building the FileParser, then attaches the given URL and keys to
     * a new core.
     */
    private ServerInterfaceCore core(String url) {
        Host.prepareDevice();
        FileParser fileParser = new FileParser(RuntimeEnvironment.getApplication());
        ServerInterfaceCore core = new ServerInterfaceCore(fileParser);
        core.attachKeys(url, "T2C", "k1", "k2", "k3");
        return core;
    }

    @Test
    public void answersGiveSuccessFailureCodeOrConnectionFailure() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back for the URL.
        DashboardServer dashboard = new DashboardServer(0, Paths.get("stubs/dashboard"), work.getRoot().toPath()).start();
        try {
            ServerInterfaceCore core = core("https://localhost:" + dashboard.port() + "/t2c");
            core.keys.company = "Acme";
            core.keys.user = "ravi";
            core.keys.pswd = "s+cret&1=";
            int[] ok = core.sendLoginRequest();
            assertEquals("SUCESS", core.response);
            assertEquals(1, ok[0]);
            assertEquals(7, ok[1]);
            assertEquals(21, ok[2]);

            core.keys.pswd = "wrong";
            assertEquals(0, core.sendLoginRequest()[0]);
            assertEquals("205", core.response);

            core.keys.company = "Nobody";
            assertFalse(core.sendVerifyCompRequest());
            assertEquals("203", core.response);
        } finally {
            dashboard.stop();
        }

        int closedPort;
        // The socket is closed when this block ends, so nothing listens on the port it was given
        // and every request below fails to connect.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        ServerInterfaceCore offline = core("https://localhost:" + closedPort + "/t2c");
        assertFalse(offline.sendVerifyCompRequest());
        assertEquals("CONNECTION FAILED", offline.response);
        assertEquals(0, offline.sendLoginRequest()[0]);
        assertEquals("CONNECTION FAILED", offline.response);
        assertFalse(offline.sendDataToServer());
        assertEquals("CONNECTION FAILED", offline.response);
    }
}

package com.vivo.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import hosts.HttpDnsServer;

/** Init fetches the config from the server named in the manifest; names then resolve through the server's table. */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsServiceTest {

    @Test
    public void resolvesThroughServerTableAfterConfigFetch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (HttpDnsServer server = new HttpDnsServer(
                Collections.singletonMap("wallet.test", Collections.singletonList("127.0.0.1")))) {
            ApplicationInfo info = shadowOf(app.getPackageManager())
                    .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
            // This replaces any earlier metadata, so the SDK sees only this server's address.
            info.metaData = new Bundle();
            info.metaData.putString("com.vivo.httpdns.ServerIps", server.address());

            // A new process for the SDK: earlier tests in this JVM may have started it.
            ReflectionHelpers.setStaticField(HttpDnsService.class, "requestManager", null);
            HttpDnsService.init(app);
            // The config arrives asynchronously; until then the SDK gives no answer.
            String[] ips = null;
            // Polls every 20 ms for up to five seconds. A null answer means the config has not
            // arrived yet. The loop stops at the first non-null array, even an empty one.
            for (long end = System.currentTimeMillis() + 5000; ips == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                ips = HttpDnsService.getIpsByHostSync("wallet.test");
            }
            assertArrayEquals(new String[]{"127.0.0.1"}, ips);
            // An unknown name gives no address, which sends HttpDnsLookup to system DNS.
            assertEquals(0, HttpDnsService.getIpsByHostSync("unknown.test").length);
        }
    }
}

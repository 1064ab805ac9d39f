/*
 * Points RequestHelper at the SdkServer stub through ORIGIN_PROPERTY, builds MainActivity, and
 * calls Extend's function 120, polling the main looper until a callback answers. When the server
 * knows a region for the package, the answer is JSON and the region is saved in RegionConfig. A
 * later call answers the bare saved region even after the server stops. With no region on the
 * server, onFailed gets a 404 and nothing is saved.
 */
package com.ixlavik.single.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.s1.lib.config.RegionConfig;
import com.s1.lib.internal.RequestHelper;
import com.s1.stub.SdkServer;
import com.talvetro.linefollow.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The region lookup, Extend's function 120. */
@RunWith(RobolectricTestRunner.class)
public class ExtendTest {
    private SdkServer server;
    private Activity activity;
    private String answer;

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        // Must be set before any request, since RequestHelper reads the property at each open.
        System.setProperty(RequestHelper.ORIGIN_PROPERTY, server.origin());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so later tests send requests to the URLs they name.
        System.clearProperty(RequestHelper.ORIGIN_PROPERTY);
    }

    private String region() throws Exception {
        // Reset so the loop waits for this call's own answer.
        answer = null;
        assertTrue(Extend.isFunctionSupported(120));
        Extend.callFunction(activity, 120, new Whale.WhaleCallBack() {
            @Override
            public void onSucceeded(String data) {
                answer = data;
            }

            @Override
            public void onFailed(int code, String error) {
                answer = code + " " + error;
            }
        });
        // Up to 500 × 10 ms = 5 s. Idling runs the callback that RequestHelper posted to the main
        // looper.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void theServersRegionIsSavedAndThenAnsweredWithoutARequest() throws Exception {
        server.setRegion(activity.getPackageName(), "asia");
        assertEquals("{\"region\":\"asia\"}", region());
        assertEquals("asia", RegionConfig.getRegion(activity));
        server.stop();
        // The saved value comes back as a plain string, not as the JSON form the server path
        // returns.
        assertEquals("asia", region());
    }

    @Test
    public void aServerErrorReachesOnFailedWithItsStatus() throws Exception {
        // With no region set, the stub answers 404; onFailed passes the status as its code, and
        // RegionConfig stays at its empty default.
        assertTrue(region().startsWith("404 "));
        assertEquals("", RegionConfig.getRegion(activity));
    }
}

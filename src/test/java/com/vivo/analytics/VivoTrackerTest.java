/*
 * Robolectric tests driving the analytics SDK through DataReportUtils, VivoTracker and
 * VivoDataReport, with its four upload URLs pointing at a local CollectionServer. setUp resets the
 * account SDK and installs and signs in the account app, so events carry the user id. The SDK's
 * threads run for real, so tests poll with await, reading both the server's recorded uploads and
 * rows in the SDK's SQLite store. awaitAdvancing also moves the Robolectric clock so timed work
 * comes due. SDK internals (holder, configs, configQueries) are read by reflection on
 * TrackerManager.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import app.util.DataReportUtils;

import com.evmerel.account.base.AccountHost;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.internal.AppConfigHolder;
import com.vivo.analytics.internal.tracker.TrackerManager;
import com.vivo.analytics.settings.AnalyticsConfig;
import com.vivo.analytics.single.SingleEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import server.analytics.CollectionServer;

/**
 * The analytics SDK as the app drives it (WalletWidgetApp, DataReportUtils) against the stand-in
 * collection server, which the SDK's config points at.
 */
@RunWith(RobolectricTestRunner.class)
public class VivoTrackerTest {
    /**
     * Single and trace events each have an immediate and a delayed endpoint; received filters on
     * these paths.
     */
    private static final String SINGLE_IMD = "/client/upload/reportSingleImd";
    private static final String SINGLE_DELAY = "/client/upload/reportSingleDelay";
    private static final String TRACE_IMD = "/client/upload/reportTraceImd";
    private static final String TRACE_DELAY = "/client/upload/reportTraceDelay";

    /**
     * Created per test and stopped in tearDown; random event ids further keep uploads of different
     * tests apart.
     */
    private CollectionServer server;

    @Before
    public void setUp() throws Exception {
        server = new CollectionServer();
        // WalletWidgetApp.onCreate has run init, setConfig and upload off.
        Application app = AccountHost.reset();
        AccountHost.installAccountApp(app);
        AccountHost.logIn(app, "open-id", "uuid", "token");
        // Each URL is the server's address plus one path, so an upload's path shows which endpoint
        // the SDK chose.
        VivoTracker.setConfig(new Config.Builder().setSingleImdUrl(server.url(SINGLE_IMD))
                .setSingleDelayUrl(server.url(SINGLE_DELAY)).setTraceImdUrl(server.url(TRACE_IMD))
                .setTraceDelayUrl(server.url(TRACE_DELAY)).build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void trackImmediateEvent(String eventId, Map<String, String> params) {
        // The event's time is the current wall-clock time in milliseconds, as a string.
        DataReportUtils.trackImmediateEvent(eventId, String.valueOf(System.currentTimeMillis()), "0", params);
    }

    private static String newEventId() {
        // Eight characters of a random UUID plus "|033", e.g. "3f2a9c1b|033"; random ids keep
        // tests apart in the SDK's database, which persists across the run.
        return UUID.randomUUID().toString().substring(0, 8) + "|033";
    }

    /** The uploads to a path that carry the event, with its JSON. */
    private List<JSONObject> received(String path, String eventId) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (CollectionServer.Upload upload : server.uploads()) {
            JSONArray array = upload.body.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                // Other events in a matching upload are skipped; an event uploaded twice is listed
                // twice, which the size() == 1 checks rely on.
                if (upload.path.equals(path) && eventId.equals(array.getJSONObject(i).getString("event_id"))) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    /** The context the SDK was started with (by the first app of this test run). */
    private static Context sdkContext() throws Exception {
        // holder is private, hence reflection; it holds the first application's context, which
        // gives the database path used by stored.
        Field field = TrackerManager.class.getDeclaredField("holder");
        field.setAccessible(true);
        return ((AppConfigHolder) field.get(TrackerManager.getInstance())).getContext();
    }

    /** Rows of the event in the SDK's store of single events (table of the manifest appId "0"). */
    private static int stored(String eventId) throws Exception {
        Context context = sdkContext();
        // Opened read-only on every call and closed in finally, so polling never holds the file
        // open between checks.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("vivo_data_single.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Counts rows with this event_id; it is 0 once the event has been uploaded and deleted.
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM event_0 WHERE event_id = ?", new String[]{eventId})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    /** The SDK's config of the manifest appId "0". */
    @SuppressWarnings("unchecked")
    private static AnalyticsConfig appConfig() throws Exception {
        Field field = TrackerManager.class.getDeclaredField("configs");
        field.setAccessible(true);
        // Gives null while there is no config for "0"; inside check() the resulting exception
        // counts as not ready.
        return ((Map<String, AnalyticsConfig>) field.get(TrackerManager.getInstance())).get("0");
    }

    /** Waits until the config queries queued so far (the one of the app's start) have run. */
    private static void awaitConfigQueries() throws Exception {
        Field field = TrackerManager.class.getDeclaredField("configQueries");
        field.setAccessible(true);
        ((ExecutorService) field.get(TrackerManager.getInstance())).submit(() -> { }).get();
    }

    private static void await(String what, BooleanSupplier condition) throws Exception {
        // A zero step leaves the Robolectric clock where it is.
        awaitAdvancing(what, condition, Duration.ZERO);
    }

    /** Waits for the SDK's threads; the clock moves on by step meanwhile, for its short timers. */
    private static void awaitAdvancing(String what, BooleanSupplier condition, Duration step) throws Exception {
        // Up to 200 polls 50 ms apart, about 10 s of real time; with a 100 ms step the SDK's clock
        // also moves 20 s.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            // The condition is tested before each sleep, so one that is already true returns
            // without moving the clock.
            ShadowSystemClock.advanceBy(step);
        }
        fail("timed out waiting for " + what);
    }

    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Any exception counts as false, so a missing table or config means not ready rather than a
     * failed test.
     */
    private static BooleanSupplier check(Check check) {
        return () -> {
            try {
                return check.test();
            } catch (Exception e) {
                return false;
            }
        };
    }

    @Test
    public void immediateEventsReachTheServerAndAreNotKept() throws Exception {
        // Upload is turned on before tracking, so both events go to the immediate endpoints.
        VivoDataReport.enableUpload(true);
        String single = newEventId();
        String trace = newEventId();
        Map<String, String> params = new HashMap<>();
        params.put("domain", "example.org");
        trackImmediateEvent(single, params);
        // The trace's third argument, 2, comes back as the uploaded event's "source".
        DataReportUtils.trackTraceEvent(trace, params, 2);

        await("single event upload", check(() -> received(SINGLE_IMD, single).size() == 1));
        JSONObject event = received(SINGLE_IMD, single).get(0);
        assertEquals("example.org", event.getJSONObject("params").getString("domain"));
        // user_id is the openid that setUp gave logIn.
        assertEquals("open-id", event.getString("user_id"));
        await("trace event upload", check(() -> received(TRACE_IMD, trace).size() == 1));
        assertEquals(2, received(TRACE_IMD, trace).get(0).getInt("source"));
        assertEquals(0, stored(single));
    }

    @Test
    public void eventRecordedWithUploadOffIsStoredUntilUploadIsOn() throws Exception {
        String eventId = newEventId();
        trackImmediateEvent(eventId, new HashMap<>());
        // With upload off, the event reaches the store and neither single endpoint.
        awaitAdvancing("event stored", check(() -> stored(eventId) == 1), Duration.ofMillis(100));
        assertTrue(received(SINGLE_IMD, eventId).isEmpty() && received(SINGLE_DELAY, eventId).isEmpty());

        VivoDataReport.enableUpload(true);
        // Once upload is on, the stored event goes out through the delayed endpoint and is then
        // deleted.
        await("stored event upload", check(() -> received(SINGLE_DELAY, eventId).size() == 1));
        await("event removed", check(() -> stored(eventId) == 0));
    }

    @Test
    public void delayedEventGoesOutAfterItsDelay() throws Exception {
        VivoDataReport.enableUpload(true);
        String eventId = newEventId();
        // onDelayEvent stores the event; nothing reaches SINGLE_DELAY until the clock moves on.
        VivoTracker.onDelayEvent(new SingleEvent(eventId, "0", "0", new HashMap<String, String>()));
        awaitAdvancing("event stored", check(() -> stored(eventId) == 1), Duration.ofMillis(100));
        assertTrue(received(SINGLE_DELAY, eventId).isEmpty());

        // Four minutes of Robolectric clock are enough for the delayed upload to come due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        await("delayed upload", check(() -> received(SINGLE_DELAY, eventId).size() == 1));
        await("event removed", check(() -> stored(eventId) == 0));
    }

    @Test
    public void failureAnswerKeepsTheEventForRetry() throws Exception {
        VivoDataReport.enableUpload(true);
        // With answer 0, the upload still reaches the server, but the event stays stored.
        server.setAnswer(0);
        String eventId = newEventId();
        trackImmediateEvent(eventId, new HashMap<>());
        await("failed upload", check(() -> received(SINGLE_IMD, eventId).size() == 1));
        await("event kept", check(() -> stored(eventId) == 1));

        // With answer 1 and four minutes on, the kept event is sent again through the delayed
        // endpoint and then deleted.
        server.setAnswer(1);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        await("retried upload", check(() -> received(SINGLE_DELAY, eventId).size() == 1));
        await("event removed", check(() -> stored(eventId) == 0));
    }

    @Test
    public void refreshAnswerFetchesTheConfigOnceAndAppliesIt() throws Exception {
        VivoDataReport.enableUpload(true);
        // Waiting for the start-up query first means only requests made in this test are counted
        // below.
        awaitConfigQueries();
        // The config host is the device's host setting of the SDK's config channel.
        Settings.System.putString(sdkContext().getContentResolver(), "com.vivo.analytics_cfg_key", server.host());
        // Every upload is answered 3, and a config request receives text that is not JSON.
        server.setAnswer(3);
        server.setConfig("not a config");
        trackImmediateEvent(newEventId(), new HashMap<>());
        await("config request", check(() -> server.configRequests().size() == 1));
        CollectionServer.Upload request = server.configRequests().get(0);
        // The first request carries appId=0 and confVer=0 in its query and appId "0" in its body.
        assertTrue(request.query, request.query.contains("appId=0") && request.query.contains("confVer=0"));
        assertEquals("0", request.body.getString("appId"));

        // An unreadable answer changes nothing, so the next refresh answer asks again.
        trackImmediateEvent(newEventId(), new HashMap<>());
        await("second config request", check(() -> server.configRequests().size() == 2));
        assertEquals("0", appConfig().getConfVer());

        String forbidden = newEventId();
        // Version 7, with one event entry whose id is forbidden and which is marked forbid.
        server.setConfig(new JSONObject().put("confVer", "7").put("events",
                new JSONArray().put(new JSONObject().put("id", forbidden).put("forbid", true))).toString());
        trackImmediateEvent(newEventId(), new HashMap<>());
        await("config applied", check(() -> "7".equals(appConfig().getConfVer())));
        // Applying the readable config took exactly one more request, three in all.
        assertEquals(3, server.configRequests().size());

        String allowed = newEventId();
        // Both events arrive in one call; only the one not forbidden reaches the server.
        VivoTracker.onImmediateEvent(Arrays.asList(new SingleEvent(forbidden, "0", "0", new HashMap<String, String>()),
                new SingleEvent(allowed, "0", "0", new HashMap<String, String>())));
        await("allowed event upload", check(() -> received(SINGLE_IMD, allowed).size() == 1));
        assertTrue(received(SINGLE_IMD, forbidden).isEmpty());
        // That upload was answered 3 as well, within the refresh window: no new request.
        Thread.sleep(500);
        assertEquals(3, server.configRequests().size());
    }
}

/*
 * Each test starts a MockWebServer and inits ApiRequest with a plain OkHttpClient. send builds a
 * POST to the server with one RequestParams entry and one added param, then drives the Robolectric
 * main looper until the callback has set result or error. The tests check that a JSON answer is
 * parsed and the params are sent in the body, and that an HTTP 500 reaches onError.
 */
package app.request2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.rx.EmptyResultCallback;

import client.InitSettings;

import com.vivo.wallet.appwidget.bean.WidgetDataResult;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import request.RequestParams;

/** A request goes out through the Retrofit/Rx pipeline and its answer comes back in the callback. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    private WidgetDataResult result;
    private Throwable error;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Run before each send so that execute has a client to use.
        ApiRequest.init(new InitSettings.Builder().setClient(new OkHttpClient()).build());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Sends the request the way RequestBuilder and the presenter build it, then runs the main looper until it answers. */
    private void send() throws InterruptedException {
        new ApiRequest<WidgetDataResult>(WidgetDataResult.class) {}
                .setMethod("POST")
                .addRequestParams(new RequestParams() {
                    // Contributes openid to the request params, with version 1.
                    @Override public void putParams(Map<String, Object> params) { params.put("openid", "o1"); }
                    @Override public int getVersion() { return 1; }
                })
                .url(server.url("/query/v2").toString())
                .addParam("componentType", "3")
                .tag("test")
                .callback(new EmptyResultCallback<WidgetDataResult>() {
                    @Override public void onSuccess(WidgetDataResult r) { result = r; }
                    @Override public void onError(Throwable e) { error = e; }
                })
                .execute();
        // Up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so work queued on
        // it runs, and the loop stops as soon as either field is set.
        for (int i = 0; i < 500 && result == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void answerIsParsedIntoTheCallbackAndParamsGoInTheBody() throws Exception {
        // detailList in the answer is what getHistogramInfoList returns, and it is empty here.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"detailList\":[]}}"));
        send();

        assertNull(error);
        assertEquals("0", result.getCode());
        assertEquals("ok", result.getMessage());
        assertTrue(result.getData().getHistogramInfoList().isEmpty());
        // takeRequest returns the request the server recorded, so the method, path and body can be
        // checked.
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("/query/v2", sent.getPath());
        String body = sent.getBody().readUtf8();
        // Both the added param and the RequestParams entry appear as JSON string fields. The body
        // is passed as the failure message.
        assertTrue(body, body.contains("\"componentType\":\"3\"") && body.contains("\"openid\":\"o1\""));
    }

    @Test
    public void httpErrorReachesOnError() throws Exception {
        // A 500 status with a body that is not JSON.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        send();

        assertNull(result);
        // The pipeline reports this message, not the HTTP status.
        assertEquals("original data is null!", error.getMessage());
    }
}

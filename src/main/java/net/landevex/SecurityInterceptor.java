/*
 * Encrypts form-encoded request bodies and decrypts the matching responses inside an OkHttp
 * interceptor chain, using SecurityKeyCipher. A request with an encryption_header, without a body
 * or with a non-form body is forwarded without encryption. On the encrypted path the form fields
 * become a cipher map, which is rebuilt as a new form and sent, and the response text is decrypted
 * and returned under the original status and headers. Encryption and decryption outcomes and later
 * failures are reported through reportEvent, and failures after the header check end in a
 * synthetic 200 JSON response instead of a thrown exception.
 */
package net.landevex;

import app.util.DataReportUtils;
import app.util.HttpLogUtils;
import app.util.Logger;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.vivo.ic.BaseLib;
import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.wallet.appwidget.vivohttp.model.NetworkResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SecurityInterceptor implements Interceptor {
    /**
     * Sends one analytics event per call, with the duration both as the third tracking argument
     * and under the time key; eventId is 1 around encryption, 2 around decryption and 3 on the
     * fallback paths, and status is 1 on success and 0 on failure.
     */
    private void reportEvent(String requestUrl, long startTime, long useTime, String eventId, String success, String exceptionCode, String errorMsg) {
        Map<String, String> params = new HashMap<>();
        params.put("requestUrl", requestUrl);
        params.put("time", String.valueOf(useTime));
        params.put("status", success);
        params.put("errorCode", exceptionCode);
        params.put("error_msg", errorMsg);
        params.put("type", eventId );
        DataReportUtils.trackImmediateEvent("00007|033", String.valueOf(startTime), String.valueOf(useTime), params);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String encryptionHeader = request.header("encryption_header");
        String mRequestUrl = "";
        try {
            mRequestUrl = request.url().toString();
            // 带 encryption_header 的请求去掉该头后直接发送，不做加密
            if (!TextUtils.isEmpty(encryptionHeader)) {
                request = request.newBuilder().removeHeader("encryption_header").build();
                return chain.proceed(request);
            }
        } catch (Exception e) {
            // A failure on the header pass-through path, including one from chain.proceed, is
            // rethrown as an IOException, so it never reaches the fallback response and is not
            // reported.
            Logger.debugWithThrowable("SecurityInterceptor", "chain.proceed error , requestUrl : " + mRequestUrl, e);
            throw new IOException(e);
        }
        // These keep their defaults unless a later step fills them: finalRequest stays null when
        // encryption fails, and responseBody is cleared on each failure, which selects the error
        // response at the end.
        NetworkResult responseResult = null;
        String responseBody = "";
        Request finalRequest = null;
        try {
            RequestBody requestBody = request.body();
            // These pass-through calls sit inside the outer try, so an exception from them ends in
            // the fallback response rather than propagating.
            if (requestBody == null) {
                return chain.proceed(request);
            } else if (!(requestBody instanceof FormBody)) {
                return chain.proceed(request);
            }
            long startTime = System.currentTimeMillis();
            FormBody formBody = (FormBody) requestBody;
            Map<String, String> urlParams = new HashMap<>();
            // Fields are keyed by their encoded names and values; when a name repeats, the later
            // value replaces the earlier one, so the cipher sees one value per name.
            for (int i = 0; i < formBody.size(); i++) {
                urlParams.put(formBody.encodedName(i), formBody.encodedValue(i));
            }
            Map<String, String> securityMap = null;
            try {
                // The cipher is obtained with the application context and a fixed configuration
                // string; the identical string is used again for decryption below.
                SecurityKeyCipher securityKeyCipher = SecurityKeyCipher.getInstance(BaseLib.getContext(), "AAAAhQAAAAD9KTLCAAEAAAABDmZvckNvbnN0cnVjdG9yGWNvbS52aXZvLndhbGxldC5hcHB3aWRnZXQQMDE4dlBac2dpMTd4TXJVRQlFbmZvcmNpbmcteyJwcm90ZWN0aW9uVGhyZWFkTW9kZSI6Miwic2VjdXJpdHlNb2RlIjoyNTV9AA");
                // The returned map holds the fields sent in place of the plain ones; the success
                // event is reported only after this call returns.
                securityMap = securityKeyCipher.toSecurityMapV2(urlParams, 1);
                //加密成功上报
                reportEvent(mRequestUrl, startTime, System.currentTimeMillis() - startTime, "1", "1", "0", "");

                FormBody.Builder entryBuilder = new FormBody.Builder();
                for (String key : securityMap.keySet()) {
                    entryBuilder.add(key, securityMap.get(key));
                }
                RequestBody requestBody1 = entryBuilder.build();
                Request.Builder builder = request.newBuilder();
                // The method, URL and headers are kept from the original request; only the body is
                // replaced by the cipher fields.
                finalRequest = builder.method(request.method(), requestBody1).build();

                Logger.debug("SecurityInterceptor", "request url : " + mRequestUrl);
                HttpLogUtils.logLongString("SecurityInterceptor", "release encrypt request body = " + HttpLogUtils.getRequestBodyString(finalRequest) + ", requestUrl : " + mRequestUrl);

            } catch (SecurityKeyException exception) {
                Logger.errorWithThrowable("SecurityInterceptor", "encrypt request body error:" + exception.getMessage() + " " + exception.getErrorCode(), exception);
                // 加密失败的时候进行上报兜底
                reportEvent(mRequestUrl, startTime, System.currentTimeMillis() - startTime, "1", "0", String.valueOf(exception.getErrorCode()), exception.getMessage());
            }

            // 加密失败时不发送请求，直接返回下面的兜底结果
            if (finalRequest != null) {
                Response response = chain.proceed(finalRequest);
                ResponseBody responseOrigin = response.body();
                String securityResponseBody = null;
                // bytes() reads the whole body and consumes it, so the replacement body built
                // below is what callers receive.
                byte[] bytes = responseOrigin.bytes();
                // The bytes are decoded with the platform default charset; the raw text is kept in
                // responseBody for logging until a failure clears it.
                String responseContent = new String(bytes);
                responseBody = responseContent;
                long startTime2 = System.currentTimeMillis();
                try {
                    SecurityKeyCipher securityKeyCipher = SecurityKeyCipher.getInstance(BaseLib.getContext(), "AAAAhQAAAAD9KTLCAAEAAAABDmZvckNvbnN0cnVjdG9yGWNvbS52aXZvLndhbGxldC5hcHB3aWRnZXQQMDE4dlBac2dpMTd4TXJVRQlFbmZvcmNpbmcteyJwcm90ZWN0aW9uVGhyZWFkTW9kZSI6Miwic2VjdXJpdHlNb2RlIjoyNTV9AA");
                    // Decryption takes the whole response text; a SecurityKeyException here is
                    // reported as event 2 and leads to the error response, while any other
                    // exception goes to the outer catch.
                    securityResponseBody = securityKeyCipher.decryptResponse(new String(bytes));

                    //打印加密后日志
                    HttpLogUtils.logLongString("SecurityInterceptor", "release encrypt response = " + responseBody + ", requestUrl : " + mRequestUrl);
                    reportEvent(mRequestUrl, startTime2, System.currentTimeMillis() - startTime2, "2", "1", "0", ""); //解密
                    Response.Builder builder = response.newBuilder();
                    // The decrypted text replaces the body under the original content type, while
                    // the status code and headers stay as the server sent them.
                    ResponseBody responseBody1 = ResponseBody.create(response.body().contentType(), securityResponseBody);
                    return builder.body(responseBody1).build();
                } catch (SecurityKeyException exception) {
                    Logger.error("SecurityInterceptor", "The Server Response:" + responseBody + ", mRequestUrl : " + mRequestUrl);
                    Logger.errorWithThrowable("SecurityInterceptor", "decrypt response body error:" + exception.getMessage() + " " + exception.getErrorCode(), exception);
                    reportEvent(mRequestUrl, startTime2, System.currentTimeMillis() - startTime2, "2", "0", String.valueOf(exception.getErrorCode()), exception.getMessage());
                    // Clearing the raw text keeps the undecrypted body from being parsed as JSON
                    // below.
                    responseBody = "";
                }
            }

        } catch (Exception e) {
            // Any other exception on the encrypted path, including a network error from
            // chain.proceed, is logged, reported with code -999 and zero times, and replaced by
            // the error response.
            Logger.error("SecurityInterceptor", "The Server Response:" + responseBody + ", mRequestUrl : " + mRequestUrl);
            Logger.errorWithThrowable("SecurityInterceptor", "SecurityInterceptor error", e);
            reportEvent(mRequestUrl, 0, 0, "3", "0", "-999", e.getMessage());
            responseBody = "";
        }

        // Parsing runs only for non-empty text; text that Gson cannot map to NetworkResult is
        // logged and leaves responseResult null.
        if (!TextUtils.isEmpty(responseBody)) {
            try {
                Gson gson = new Gson();
                responseResult = gson.fromJson(responseBody, NetworkResult.class);
            } catch (Exception e) {
                Logger.errorWithThrowable("SecurityInterceptor", "parse NetworkResult error:" + responseBody + " and requestUrl : " + mRequestUrl, e);
            }
        }

        if (responseResult != null) {
            Logger.error("SecurityInterceptor", "responseResult not null mRequestUrl : " + mRequestUrl);
            // A parsed body is returned as a synthetic HTTP/1.1 200 response tied to the
            // unencrypted request, with the text as a UTF-8 JSON body.
            Response.Builder builder2 = new Response.Builder();
            builder2.request(request);
            builder2.code(200);
            builder2.protocol(Protocol.HTTP_1_1);
            builder2.message("acme interceptor");
            builder2.body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), responseBody));
            return builder2.build();
        } else {
            Logger.error("SecurityInterceptor", "responseResult is null mRequestUrl : " + mRequestUrl);
            // The error response carries code 99999999 and a user-facing retry message as JSON,
            // still under status 200, so callers get a body to parse rather than an exception.
            NetworkResult networkResult = new NetworkResult();
            networkResult.setMessage("网络请求出错，请稍后重试。");
            networkResult.setCode("99999999");

            reportEvent(mRequestUrl, 0, 0, "3", "0", "99999999", responseBody);

            Response.Builder builder2 = new Response.Builder();
            builder2.request(request);
            builder2.code(200);
            builder2.protocol(Protocol.HTTP_1_1);
            builder2.message("acme interceptor");
            Gson gson2 = new Gson();
            String data = gson2.toJson(networkResult);
            builder2.body(ResponseBody.create(MediaType.parse("application/json; charset=utf-8"), data));
            return builder2.build();
        }
    }
}

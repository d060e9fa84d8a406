/*
 * Performs blocking HTTPS requests against the url field and keeps the outcome on the object: a
 * 200 body goes to response, and any failure returns false with a description in lastException.
 * get, post and postFile share one loop of up to four requests, following 301, 302, 303 and 307 by
 * resolving the Location header against the current URL. postFile sends formParams plus a file as
 * multipart form data. addCommonParams fills a parameter map with device, app, locale and account
 * fields the caller has not already set.
 */
package com.evmerel.account.base.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import animation.util.SystemPropertyReader;
import com.evmerel.account.base.BuildConfig;
import com.evmerel.account.base.data.AppPackageInfo;
import com.evmerel.account.base.listener.IAccountIdentifierCallback;
import com.evmerel.account.base.manager.EncryptUtils;
import com.evmerel.account.base.proxy.AccountManagerProxy;
import com.evmerel.account.base.utils.AccountLog;
import com.evmerel.account.base.utils.AccountUtils;
import com.evmerel.account.base.utils.CountryCodeManager;
import com.evmerel.account.base.utils.IdentifierCallbackManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * http 请求.
 */
public class HttpConnect {
    private static final String TAG = "HttpConnect";
    /**
     * Target of the next request; set it before get, post or postFile, since a null or malformed
     * value makes the URL constructor throw and the method return false.
     */
    public String url = null;
    /** Returned data form server */
    public String response;

    /** 请求是否被主动取消 */
    public boolean cancelled = false;
    /** 重新请求次数 */
    public int retryCount = 0;
    /** exception reason */
    public Exception lastException = new Exception("Initial Exception");
    /** POST参数 */
    public HashMap<String, String> formParams;

    /**
     * Sixty-second connect and read timeouts, applied only by postFile; get and post set 20
     * seconds inline.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    private static final int DATARETRIEVAL_TIMEOUT = 60000;

    public Context appContext;

    /**
     * Keeps the application context rather than the one passed in, so a long-lived instance does
     * not hold on to a shorter-lived context.
     */
    public HttpConnect(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public boolean get() {
        HttpURLConnection connection = null;
        // This static setter changes redirect following for every HttpURLConnection created
        // afterwards in the process, not just this request.
        HttpURLConnection.setFollowRedirects(true);
        try {
            // Counts requests, not redirects: the loop stops after the fourth request, so at most
            // three redirects are followed before the default failure.
            int requestCount = 0;
            URL urlTmp = new URL(url);

            do {
                requestCount++;
                // The cast accepts only HTTPS connections; an http URL, including one reached by a
                // redirect, throws ClassCastException, which the catch below turns into false.
                connection = (HttpsURLConnection) urlTmp.openConnection();

                // Set Timeout and method
                connection.setReadTimeout(20000);
                connection.setConnectTimeout(20000);

                connection.setRequestMethod("GET");
                connection.setUseCaches(false);

                // Set properties...
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("accept-charset", "UTF-8");
                connection.setRequestProperty("connection", "Keep-Alive");

                connection.setInstanceFollowRedirects(true);
                // getResponseCode sends the request and blocks until the status line arrives or
                // the 20-second timeout fires.
                int status = connection.getResponseCode();
                AccountLog.error(TAG, "status code is " + status);
                switch (status) {
                    case HttpsURLConnection.HTTP_OK:
                        // The body is read fully into response before returning, so the disconnect
                        // in finally runs only after the string is complete.
                        response = EncryptUtils.streamToString(connection.getInputStream());
                        return true;

                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307:
                        String locationTmp = connection.getHeaderField("Location");
                        urlTmp = new URL(urlTmp, locationTmp);
                        break;
                    default:
                        AccountLog.error(TAG, "doHttpGetInner, status code error, status code is " + status);
                        lastException = new Exception(
                                "doHttpGetInner error https responseCode : " + status);
                        // Any other status, 4xx and 5xx included, ends at once without retrying;
                        // finally still disconnects.
                        return false;
                }

                // Releases the redirect response before the next openConnection; finally then
                // disconnects whichever connection was last, possibly a second time.
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    AccountLog.errorWithException(TAG, "", e);
                }

                AccountLog.warn(TAG, "location url:" + urlTmp);

            } while (requestCount < 4);

        } catch (Exception e) {
            AccountLog.errorWithException(TAG, "", e);
            lastException = e;
            return false;

        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();

                } catch (Exception e) {
                    AccountLog.errorWithException(TAG, "", e);
                }
            }
        }

        // Reached only after four redirects in a row, e.g. a chain of 301, 302, 302, 302.
        lastException = new Exception("doHttpGetInner default exception");
        return false;
    }

    /**
     * Adds the entry only when the map is non-null, both strings are non-empty and the key is
     * absent, so caller-supplied values win and empty values are dropped.
     */
    public static void putIfAbsent(HashMap<String, String> map, String name, String value) {
        if (null == map) {
            return;
        }
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            if (!map.containsKey(name)) {
                map.put(name, value);
            }
        }
    }

    /**
     * Fills params in place and returns the same map; a null map stays null with nothing added.
     * Keys already present are kept, so a caller can override any common field by setting it
     * first.
     */
    public HashMap<String, String> addCommonParams(HashMap<String, String> params) {
        IAccountIdentifierCallback imeiCallback = IdentifierCallbackManager.getInstance().identifierCallback;
        // With no identifier callback registered this is empty, and putIfAbsent then skips the
        // key, so imei and vaid are simply omitted.
        String imei = imeiCallback == null ? "" : imeiCallback.getImei();
        putIfAbsent(params, "imei", imei);
        IAccountIdentifierCallback vaidCallback = IdentifierCallbackManager.getInstance().identifierCallback;
        String vaid = vaidCallback == null ? "" : vaidCallback.getVaid();
        putIfAbsent(params, "vaid", vaid);

        // Model falls back in order: the internet-name property, then the market-name property,
        // then Build.MODEL, treating an empty or "unknown" value as unset.
        String model = SystemPropertyReader.getProperty("ro.vivo.internet.name", "unknown");

        if (TextUtils.isEmpty(model) || "unknown".equals(model)) {
            String marketModel = SystemPropertyReader.getProperty("ro.vivo.market.name", "unknown");
            if ("unknown".equals(marketModel) || TextUtils.isEmpty(marketModel)) {
                model = Build.MODEL;

            } else {
                // A property value gets the brand word and a space in front unless it already
                // contains that word in any letter case; Build.MODEL is sent unchanged.
                if (!marketModel.toLowerCase().contains("vivo")) {
                    marketModel = "vivo " + marketModel;
                }
                model = marketModel;
            }

        } else {
            if (!model.toLowerCase().contains("vivo")) {
                model = "vivo " + model;
            }
        }

        putIfAbsent(params, "model", model);
        putIfAbsent(params, "from", AppPackageInfo.getInstance().packageName + "_SysAccountSDK");
        String locale = "";
        // Locale.getDefault().toString() yields values such as en_US when the phone check passes;
        // other devices send AccountUtils.getPolicyLanguage instead.
        if (AccountUtils.isVivoPhone()) {
            locale = Locale.getDefault().toString();
        } else {
            locale = AccountUtils.getPolicyLanguage();
        }
        putIfAbsent(params, "locale", locale);
        String countryCode = CountryCodeManager.getInstance().getCountryCode();
        putIfAbsent(params, "countryCode", countryCode);
        putIfAbsent(params, "apkVerCode", AccountUtils.getAccountVersionName());
        putIfAbsent(params, "apkVerCodeInt", String.valueOf(AccountUtils.getAccountVersion()));
        // sdkVerCode is a fixed string, separate from sdkVerCodeInt, which comes from the build's
        // version code.
        putIfAbsent(params, "sdkVerCode", "2.1.3.0");
        putIfAbsent(params, "sdkVerCodeInt", String.valueOf(BuildConfig.VERSION_CODE));
        putIfAbsent(params, "appPkgName", AppPackageInfo.getInstance().packageName);
        putIfAbsent(params, "appVersionName", AppPackageInfo.getInstance().versionName);
        putIfAbsent(params, "appVersionCode", String.valueOf(AppPackageInfo.getInstance().versionCode));
        putIfAbsent(params, "openid", AccountManagerProxy.getInstance().getOpenid());
        putIfAbsent(params, "vivotoken", AccountManagerProxy.getInstance().getvivoToken());
        // Any exception from the region lookup is swallowed, so a failure only leaves regionCode
        // out instead of aborting the whole parameter build.
        try {
            if (!TextUtils.isEmpty(AccountManagerProxy.getInstance().getAccountRegionCode())) {
                putIfAbsent(params, "regionCode", AccountManagerProxy.getInstance().getAccountRegionCode());
            }
        } catch (Exception e) {
        }
        return params;
    }

    /**
     * POST 上传文件.
     *
     * @param file 要上传的文件
     */
    public boolean postFile(File file) {
        final String RETURN = "\r\n";
        final String DOUBLEHYPHEN = "--";
        // One random boundary per call, reused across redirect passes; it must not appear inside
        // any part, which a UUID makes unlikely.
        final String BOUNDARY = UUID.randomUUID().toString();

        HttpURLConnection connection = null;

        try {
            URL urllocation;
            urllocation = new URL(url);
            int requestCount = 0;

            do {
                requestCount++;
                connection = (HttpsURLConnection) urllocation.openConnection();

                // Set Timeout and method
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(DATARETRIEVAL_TIMEOUT);
                connection.setRequestMethod("POST");

                connection.setUseCaches(false);

                // Positive for read/write
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // Set properties...
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("accept-charset", "UTF-8");
                connection.setRequestProperty("connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + BOUNDARY);

                DataOutputStream outStream;
                // With a null file nothing is written or read, so all four passes do nothing and
                // the method ends with the default failure.
                if (file != null) // 上传文件
                {
                    StringBuffer sb;
                    outStream = new DataOutputStream(connection.getOutputStream());

                    sb = new StringBuffer();
                    // Body layout, for formParams {a=1} and boundary B: CRLF, then --B, the text
                    // part headers, a blank line and 1, then --B with the file part headers, a
                    // blank line, the file bytes, CRLF and --B--.
                    sb.append(RETURN);

                    if (null != formParams) {
                        for (Map.Entry<String, String> entry : formParams
                                .entrySet()) {
                            sb.append(DOUBLEHYPHEN).append(BOUNDARY).append(RETURN)
                                    .append("Content-Disposition: form-data; name=\"")
                                    .append(entry.getKey()).append("\"").append(RETURN)
                                    .append("Content-Type: text/plain; charset=UTF-8")
                                    .append(RETURN)
                                    .append("Content-Transfer-Encoding: 8bit").append(RETURN)
                                    .append(RETURN)
                                    .append(entry.getValue()).append(RETURN);
                        }
                    }

                    sb.append(DOUBLEHYPHEN).append(BOUNDARY).append(RETURN)
                            .append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                            .append(file.getName()).append("\"").append(RETURN)
                            .append("Content-Type: application/octet-stream; charset=UTF-8").append(RETURN)
                            .append(RETURN);
                    // Headers and text fields are encoded with the platform default charset, while
                    // the file bytes are copied unchanged in 1024-byte chunks.
                    outStream.write(sb.toString().getBytes());
                    InputStream input = new FileInputStream(file);
                    int bytesRead = 0;
                    byte[] buffer = new byte[1024];

                    AccountLog.info(TAG, "File total Size = " + file.length()); // 报log
                    while ((bytesRead = input.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    input.close();

                    // The CRLF ends the file data, and the boundary with two trailing hyphens
                    // closes the multipart body so the server can find the end of the last part.
                    outStream.write(RETURN.getBytes());
                    outStream.write((DOUBLEHYPHEN + BOUNDARY + DOUBLEHYPHEN + RETURN).getBytes());
                    outStream.flush();

                    // A redirect sends the whole body again on the next pass, with the file
                    // reopened and streamed from its start to the new location.
                    int status = connection.getResponseCode();
                    AccountLog.error(TAG, "status code is " + status);
                    switch (status) {
                        case HttpsURLConnection.HTTP_OK:
                            response = EncryptUtils.streamToString(connection.getInputStream());
                            return true;

                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307:
                            String locationTmp = connection.getHeaderField("Location");
                            urllocation = new URL(urllocation, locationTmp);
                            break;
                        default:
                            AccountLog.error(TAG, "doHttpPostFileInner, status code error, status code is " + status);
                            lastException = new Exception(
                                    "doHttpPostFileInner error https responseCode : " + status);
                            return false;
                    }

                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                        AccountLog.errorWithException(TAG, "", e);
                    }

                    AccountLog.warn(TAG, "location url:" + urllocation);
                }

            } while (requestCount < 4);

        } catch (Exception ex) {
            AccountLog.errorWithException(TAG, "", ex);
            lastException = ex;
            return false;

        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                AccountLog.errorWithException(TAG, "", e);
            }
        }

        lastException = new Exception("doHttpPostFileInner default exception");
        return false;
    }

    /**
     * POST 提交数据
     *
     * @param jsonDs 请求体
     */
    public boolean post(String jsonDs) {
        AccountLog.info(TAG, "doHttpPostInner");
        HttpURLConnection connection = null;

        try {
            URL locationTmp;
            locationTmp = new URL(url);
            int requestCount = 0;

            // Each pass writes the full body again, so a redirect, 303 included, repeats the same
            // POST at the new location.
            do {
                requestCount++;
                connection = (HttpsURLConnection) locationTmp.openConnection();

                // Set Timeout and method
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");

                connection.setUseCaches(false);

                // Positive for read/write
                connection.setDoOutput(true);
                connection.setDoInput(true);

                // Set properties...
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("accept-charset", "UTF-8");
                connection.setRequestProperty("connection", "Keep-Alive");

                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=utf-8");

                DataOutputStream outStream = new DataOutputStream(
                        connection.getOutputStream());
                // jsonDs is sent verbatim as UTF-8 under a form-urlencoded content type, so the
                // caller supplies the body already encoded; a null jsonDs throws and ends in
                // false.
                outStream.write(jsonDs.getBytes(Charset.forName("UTF-8")));
                outStream.flush();
                outStream.close();

                int status = connection.getResponseCode();
                AccountLog.error(TAG, "status code is " + status);
                switch (status) {
                    case HttpsURLConnection.HTTP_OK:
                        response = EncryptUtils.streamToString(connection.getInputStream());
                        return true;

                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 307:
                        String locationTmpReal = connection.getHeaderField("Location");
                        locationTmp = new URL(locationTmp, locationTmpReal);
                        break;
                    default:
                        AccountLog.error(TAG, "doHttpPostInner, status code error, status code is " + status);
                        lastException = new Exception("doHttpPostInner error https responseCode : "
                                + status);
                        return false;
                }

                try {
                    connection.disconnect();
                } catch (Exception e) {
                    AccountLog.errorWithException(TAG, "", e);
                    e.printStackTrace();
                }

                AccountLog.warn(TAG, "location url:" + locationTmp);

            } while (requestCount < 4);

        } catch (Exception ex) {
            // Any exception, from URL parsing to I/O, is stored in lastException and reported as
            // false instead of reaching the caller.
            AccountLog.errorWithException(TAG, "doHttpPostInner", ex);
            ex.printStackTrace();
            lastException = ex;
            return false;

        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                AccountLog.errorWithException(TAG, "", e);
                e.printStackTrace();
            }
        }

        // Reached only when four requests in a row all redirected.
        lastException = new Exception("doHttpPostInner default exception");
        return false;
    }

}

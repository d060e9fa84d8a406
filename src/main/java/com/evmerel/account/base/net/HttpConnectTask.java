/*
 * Runs one HTTP request off the main thread and reports it on the main thread through
 * HttpCallback. A task built with a file uploads it via HttpConnect.postFile; otherwise the
 * HttpMethod chooses a query-string GET or a form-encoded POST. Each path can merge common
 * parameters, then tries the request up to HttpConnect.retryCount times. The outcome becomes an
 * HttpResult code: 200 with the response, -1 with the last exception, or -2 when cancelled.
 * onPostExecute then sends code 200 to onSuccess and any other code to onFailure.
 */
package com.evmerel.account.base.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.vivo.ic.BaseLib;
import com.evmerel.account.base.utils.AccountLog;
import com.vivo.md5.Wave;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HttpConnectTask extends AsyncTask<Void, Void, HttpResult> {
    public HttpCallback listener;
    public File file;
    public HashMap<String, String> params;
    public boolean signParams;
    public String url;
    public HttpMethod requestType = HttpMethod.GET;

    /**
     * Upload constructor; the request type is fixed to POST, and the file makes doInBackground
     * take the upload path.
     */
    public HttpConnectTask(String url, File file, HashMap<String, String> params, boolean signParams, HttpCallback listener) {
        this.requestType = HttpMethod.POST;
        this.listener = listener;
        this.file = file;
        this.params = params;
        this.signParams = signParams;
        this.url = url;
    }

    /**
     * Non-file constructor; the file stays null, so doInBackground takes the method-based branch
     * with the given request type.
     */
    public HttpConnectTask(HttpMethod requestType, String url, HashMap<String, String> params, boolean signParams, HttpCallback listener) {
        this.requestType = HttpMethod.GET;
        this.listener = listener;
        this.requestType = requestType;
        this.params = params;
        this.signParams = signParams;
        this.url = url;
    }

    @Override
    public HttpResult doInBackground(Void... voids) {
        HttpConnect httpConnect = new HttpConnect(BaseLib.getContext());
        // A non-null file decides the path whatever requestType holds.
        if (this.file != null) {
            httpConnect.url = this.url;
            // With retryCount 1 the loop below makes exactly one attempt: attempt 1 is already at
            // least retryCount. It must be set before the loop reads it.
            httpConnect.retryCount = 1;
            HashMap<String, String> fileParams = this.params;
            // A null parameter map is replaced so that common parameters can still be added to it.
            if (fileParams == null) {
                fileParams = new HashMap<>();
            }
            httpConnect.formParams = fileParams;
            if (this.signParams) {
                httpConnect.formParams = httpConnect.addCommonParams(httpConnect.formParams);
            }
            AccountLog.debug("HttpConnect", "----------doHttpConnectionFilePost:");
            int tries = 0;
            while (true) {
                int attempt = tries + 1;
                if (attempt > 1) {
                    AccountLog.debug("HttpConnect", "request retry times:" + attempt);
                }
                boolean success = httpConnect.postFile(this.file);
                // The loop ends on success, on reaching retryCount, or on cancellation.
                // Cancellation is checked first, so a cancelled task reports -2 even if its last
                // attempt succeeded.
                if (success || attempt >= httpConnect.retryCount || httpConnect.cancelled) {
                    if (httpConnect.cancelled) {
                        return new HttpResult(httpConnect, -2, new Exception("cancel doHttpConnectionFilePost"));
                    }
                    if (success) {
                        return new HttpResult(httpConnect, 200, httpConnect.response);
                    }
                    return new HttpResult(httpConnect, -1, httpConnect.lastException);
                }
                tries = attempt;
            }
        } else {
            HttpMethod method = this.requestType;
            String requestUrl = this.url;
            HashMap<String, String> requestParams = this.params;
            boolean sign = this.signParams;
            httpConnect.url = requestUrl;
            httpConnect.retryCount = 1;
            if (requestParams == null) {
                requestParams = new HashMap<>();
            }
            httpConnect.formParams = requestParams;
            // Common parameters are added before the "s" value is computed, so they are part of
            // the value list it is built from.
            if (sign) {
                httpConnect.formParams = httpConnect.addCommonParams(httpConnect.formParams);
            }
            // Adds the "s" signature computed over all parameter values
            try {
                HashMap<String, String> formParams = httpConnect.formParams;
                Context context = httpConnect.appContext;
                ArrayList<String> values = new ArrayList<>();
                for (Map.Entry<String, String> entry : formParams.entrySet()) {
                    // Null values enter the list as empty strings, and the list follows the
                    // HashMap's iteration order.
                    values.add(entry.getValue() == null ? "" : entry.getValue());
                }
                HttpConnect.putIfAbsent(formParams, "s", URLDecoder.decode(Wave.getM2ForPost(context, values), "utf-8"));
            } catch (Throwable th) {
                AccountLog.errorWithException("HttpConnect", "", th);
            }
            // The branch depends on the declaration order of HttpMethod. Ordinal 0 takes the GET
            // path, ordinal 1 the POST path, and any other constant returns null.
            int ordinal = method.ordinal();
            String tag = "HttpConnect";
            if (ordinal == 0) {
                AccountLog.debug(tag, "doHttpConnectionGet");
                HashMap<String, String> getParams = httpConnect.formParams;
                String query;
                try {
                    query = "";
                    for (Map.Entry<String, String> entry : getParams.entrySet()) {
                        // Each key and value is URL-encoded as UTF-8 with a leading "&". An
                        // encoding exception returns -2 before any request is sent.
                        query = query + "&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                                + URLEncoder.encode(entry.getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    AccountLog.errorWithException(tag, "", e);
                    return new HttpResult(httpConnect, -2, e);
                }
                if (!TextUtils.isEmpty(query)) {
                    // The first "&" becomes "?". For example, {a=1, b=2} builds "&a=1&b=2", which
                    // becomes "?a=1&b=2" and is appended to the URL as is.
                    String queryString = query.replaceFirst("&", "?");
                    httpConnect.url = httpConnect.url + queryString;
                }
                int tries = 0;
                while (true) {
                    int attempt = tries + 1;
                    if (attempt > 1) {
                        AccountLog.warn(tag, "request retry times:" + attempt);
                    }
                    boolean success = httpConnect.get();
                    if (success || attempt >= httpConnect.retryCount || httpConnect.cancelled) {
                        if (httpConnect.cancelled) {
                            return new HttpResult(httpConnect, -2, new Exception("cancel doHttpConnectionGet"));
                        }
                        if (success) {
                            return new HttpResult(httpConnect, 200, httpConnect.response);
                        }
                        return new HttpResult(httpConnect, -1, httpConnect.lastException);
                    }
                    tries = attempt;
                }
            } else if (ordinal != 1) {
                AccountLog.error(tag, "connect, unsupport connect type: " + method);
                return null;
            } else {
                AccountLog.debug(tag, "----------doHttpConnectionPost_PARAM:" + httpConnect.url);
                HashMap<String, String> postParams = httpConnect.formParams;
                if (postParams == null) {
                    postParams = new HashMap<>();
                }
                Uri.Builder builder = new Uri.Builder();
                for (Map.Entry<String, String> entry : postParams.entrySet()) {
                    // Uri.Builder encodes each key and value, and getEncodedQuery joins them into
                    // a body such as "a=1&b=2".
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String encodedQuery = builder.build().getEncodedQuery();
                int tries = 0;
                boolean success;
                while (true) {
                    int attempt = tries + 1;
                    if (attempt > 1) {
                        AccountLog.warn(tag, "request retry times:" + attempt);
                    }
                    AccountLog.debug(tag, "----doHttpPostInner----");
                    success = httpConnect.post(encodedQuery);
                    if (success || attempt >= httpConnect.retryCount || httpConnect.cancelled) {
                        break;
                    }
                    tries = attempt;
                }
                // This uses the same precedence as the other loops: cancelled gives -2, then
                // success gives 200, and anything else gives -1.
                if (!httpConnect.cancelled) {
                    if (success) {
                        AccountLog.debug(tag, "----HTTP_OK----");
                        return new HttpResult(httpConnect, 200, httpConnect.response);
                    }
                    AccountLog.debug(tag, "----CODE_CLIENT_NET_ERROR----");
                    return new HttpResult(httpConnect, -1, httpConnect.lastException);
                }
                AccountLog.debug(tag, "----CODE_CLIENT_OTHER_ERROR----");
                return new HttpResult(httpConnect, -2, new Exception("cancel doHttpConnectionPost"));
            }
        }
    }

    @Override
    public void onPostExecute(HttpResult httpResult) {
        super.onPostExecute(httpResult);
        int code = httpResult.code;
        if (code == 200) {
            HttpCallback callback = this.listener;
            if (callback != null) {
                callback.onSuccess(code, httpResult.message);
                return;
            }
            return;
        }
        HttpCallback callback = this.listener;
        if (callback != null) {
            callback.onFailure(code, httpResult.exception);
        }
    }
}

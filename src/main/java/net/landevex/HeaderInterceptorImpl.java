/*
 * Supplies shared request parameters from a lazily created singleton: putParams copies the map
 * returned by UserParamsUtils.getUserParams into the caller's map, and getVersion reports a fixed
 * 17.
 */
package net.landevex;

import app.util.UserParamsUtils;

import request.RequestParams;

import java.util.Map;

public class HeaderInterceptorImpl implements RequestParams {
    private HeaderInterceptorImpl() {}

    private static class Holder {
        private static final HeaderInterceptorImpl instance = new HeaderInterceptorImpl();

        static HeaderInterceptorImpl get() {
            return instance;
        }
    }

    public static HeaderInterceptorImpl getInstance() {
        return Holder.get();
    }

    @Override
    public void putParams(Map<String, Object> params) {
        Map<String, String> allCommonParams = UserParamsUtils.getUserParams();
        // A null or empty source leaves params untouched; on a duplicate key the copied value
        // replaces the existing one.
        if (allCommonParams != null && !allCommonParams.isEmpty()) {
            params.putAll(allCommonParams);
        }
    }

    @Override
    public int getVersion() {
        return 17;
    }
}

package net.obverel;

import okhttp3.OkHttpClient;

/**
 * Hook OKHttpClient.Builder if you want
 */
public interface ClientBuildHooker {
    /**
     * When we are going to build a new {@link OkHttpClient}，it will call hookBuilder method with the current builder
     * @param origin origin builder
     * @return your builder
     */
    OkHttpClient.Builder hookBuilder(OkHttpClient.Builder origin);
}

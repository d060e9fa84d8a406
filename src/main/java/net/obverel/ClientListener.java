/*
 * Declares the callback that HttpEngine.buildClient calls with each client it builds.
 */
package net.obverel;

import okhttp3.OkHttpClient;

public interface ClientListener {
    void onClientCreated(OkHttpClient client);
}

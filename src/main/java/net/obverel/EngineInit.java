/*
 * Registers a listener that initializes ApiRequest with each client HttpEngine builds, then builds
 * the first client; registering first is what lets that client reach ApiRequest.
 */
package net.obverel;

import app.request2.ApiRequest;

import client.InitSettings;

import okhttp3.OkHttpClient;

class EngineInit {
    static void init() {
        HttpEngine engine = RequestBuilder.getEngine();
        engine.addListener(new ClientListener() {
            @Override
            public void onClientCreated(OkHttpClient client) {
                ApiRequest.init(new InitSettings.Builder().setClient(client).build());
            }
        });
        engine.buildClient();
    }
}

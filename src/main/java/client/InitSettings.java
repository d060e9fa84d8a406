/*
 * Holds an OkHttpClient, converter factories and a flag behind getters only, so values come in
 * through Builder.build; the client and factories feed RetrofitProvider.create.
 */
package client;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Converter;

public class InitSettings {

    private OkHttpClient client;
    /**
     * A null or empty list makes RetrofitProvider fall back to its Gson converter.
     */
    private List<Converter.Factory> converterFactories;
    private boolean enabled;

    public OkHttpClient getClient() {
        return client;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Converter.Factory> getConverterFactories() {
        return converterFactories;
    }

    /**
     * Only the client has a setter, so converterFactories stays an empty list and enabled stays
     * false unless set some other way.
     */
    public static class Builder{
        private OkHttpClient client;
        private List<Converter.Factory> converterFactories = new ArrayList<>();
        private boolean enabled = false;

        public Builder() {
        }

        public InitSettings build(){
            InitSettings initSettings = new InitSettings();

            initSettings.client = this.client;
            // The builder's list object itself is handed over, not copied, so later changes made
            // through either side show up in both.
            initSettings.converterFactories = this.converterFactories;
            initSettings.enabled = this.enabled;

            return initSettings;
        }

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

    }

}

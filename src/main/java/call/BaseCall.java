/*
 * Keeps the ApiRequest a call was constructed with; subclasses read it through getSettings.
 */
package call;

import app.request2.ApiRequest;

public abstract class BaseCall {

    private ApiRequest settings;

    BaseCall(ApiRequest settings) {
        this.settings = settings;
    }

    public ApiRequest getSettings() {
        return settings;
    }
}

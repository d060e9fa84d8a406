/*
 * Sends its stored request through the shared HttpDispatcher and ignores whatever the interceptor
 * chain returns.
 */
package call;

import app.request2.ApiRequest;

public class SendCall extends BaseCall{

    public SendCall(ApiRequest settings) {
        super(settings);
    }

    public void execute() {
        // 进行网络请求
        HttpDispatcher.getInstance().execute(getSettings());
    }

}

/*
 * Turns a Retrofit response into the requested type, checked in this order: the Retrofit Response
 * itself, OkHttp's raw Response, the unread ResponseBody, the body text, then JSON parsed by Moshi
 * when the request asks for it and by Gson otherwise. A null body fails with
 * IllegalStateException.
 */
package converter;

import moshi.MoshiProvider;

import app.request2.ApiRequest;

import com.google.gson.Gson;
import com.squareup.moshi.JsonAdapter;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;


public class ResponseConverter<T> implements Converter<T, retrofit2.Response<ResponseBody>>  {

  private Gson gson;
  private Class<? extends T> type;
  /**
   * Built only when isMoshi is true at construction; convert relies on isMoshi giving the same
   * answer later.
   */
  private JsonAdapter<? extends T> adapter;
  
  private ApiRequest settings;

  public ResponseConverter(ApiRequest settings, Class<? extends T> type){
    this.type = type;
    this.gson = new Gson();
    this.settings = settings;

    if(settings.isMoshi()){
      this.adapter = MoshiProvider.getInstance().getMoshi().adapter(this.type);
    }

  }

  /**
   * Override to rewrite the body text; the result is used only for String results and parsed
   * types.
   */
  protected String postProcess(String orig){
    return orig;
  }

  private void prepareBody(ResponseBody body) throws IOException {
    settings.onResponseReceived();
  }

  @Override
  public T convert(retrofit2.Response<ResponseBody> value) throws Exception {
    if (type == retrofit2.Response.class){
      return (T)value;
    }

    if(type == Response.class){
      return (T)value.raw();
    }

    ResponseBody body = value.body();
    if(body == null){
      throw new IllegalStateException("original data is null!");
    }

    prepareBody(body);

    if(type == File.class){
      settings.onResponseReceived();
      throw null;
    }

    if(type == ResponseBody.class){
        return (T)body;
    }

    // string() reads the whole body into memory and consumes it.
    String result = postProcess(body.string());

    if(type == String.class){
      return (T)result;
    }
    if(settings.isMoshi()){
      return adapter.fromJson(result);
    }

    return (T)this.gson.fromJson(result, type);
  }
}

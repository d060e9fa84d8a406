package request;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * Turns a map of named parameters into an OkHttp RequestBody.
 */
public interface RequestBodyFactory {
    
    RequestBody toRequestBody(Map<String, Object> params);
    
}

/*
 * Adapts a Converter to an RxJava Function so a stream of Response<String> can be mapped to T;
 * when no converter was given, apply returns null without reading the response.
 */
package converter;

import io.reactivex.functions.Function;

import retrofit2.Response;

public class ResponseMapper<T> implements Function<Response<String>, T> {

    private Converter<T, Response<String>> converter;

    public ResponseMapper(Converter<T, Response<String>> converter) {
        this.converter = converter;
    }

    @Override
    public T apply(Response<String> response) throws Exception {
        if(converter == null){
            return null;
        }

        return converter.convert(response);
    }
}

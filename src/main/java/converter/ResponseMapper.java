package converter;

import functions.Mapper;

import retrofit2.o0OoOo0_2;

/**
 * Maps a String-bodied response to T through the given converter.
 */
public class ResponseMapper<T> implements Mapper<o0OoOo0_2<String>, T> {

    private Converter<T, o0OoOo0_2<String>> converter;

    public ResponseMapper(Converter<T, o0OoOo0_2<String>> converter) {
        this.converter = converter;
    }

    @Override
    public T apply(o0OoOo0_2<String> response) throws Exception {
        // A null converter gives null for every response.
        if(converter == null){
            return null;
        }

        return converter.convert(response);
    }
}

package client;

import retrofitsupport.CallAdapterProvider;

import gsonsupport.GsonConverterProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.OooOO0_2;
import retrofit2.o00O0O_2;

/**
 * Builds the shared Retrofit instance with a fixed base URL and the call adapter from
 * CallAdapterProvider; throws IllegalStateException when initSettings is null.
 */
public class RetrofitProvider {

    public static o00O0O_2 create(InitSettings initSettings){
        if(initSettings == null){
            throw new IllegalStateException("InitSettings is null!");
        }

        OkHttpClient okHttpClient = initSettings.getClient();

        o00O0O_2.OooO0O0_2 builder = new o00O0O_2.OooO0O0_2().OooO0oO(okHttpClient)
                .OooO0OO("https://payment.example")
                .OooO00o(CallAdapterProvider.create());

        // Only a null list leads to the Gson branch; the builder's default is an empty list, which
        // adds nothing and also skips the Gson converter.
        List<OooOO0_2.OooO00o_2> interceptors = initSettings.getInterceptors();

        if(interceptors == null){
            // The Gson converter built here is put into a local list that is never passed to the
            // builder.
            List<Object> converterFactories = new ArrayList<>();

            converterFactories.add(GsonConverterProvider.create(createGson()));

        }else{
            // Every entry in the list is passed to OooO0O0 in the order it appears in the list.
            for(OooOO0_2.OooO00o_2 converterFactory : interceptors){
                builder.OooO0O0(converterFactory);
            }
        }

        return builder.OooO0o0();
    }

    private static Gson createGson(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every String field goes through RawStringDeserializer.
        gsonBuilder.registerTypeAdapter(String.class, new RawStringDeserializer());

        return gsonBuilder.create();
    }

}

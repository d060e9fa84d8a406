package client;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Builds the shared Retrofit instance with a fixed base URL and the call adapter from
 * RxJava2CallAdapterFactory; throws IllegalStateException when initSettings is null.
 */
public class RetrofitProvider {

    public static Retrofit create(InitSettings initSettings){
        if(initSettings == null){
            throw new IllegalStateException("InitSettings is null!");
        }

        OkHttpClient okHttpClient = initSettings.getClient();

        Retrofit.Builder builder = new Retrofit.Builder().client(okHttpClient)
                .baseUrl("https://payment.example")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        // A null or empty list leads to the Gson branch; the builder's default is an empty list,
        // so the Gson converter is used in that case.
        List<Converter.Factory> converterFactories = initSettings.getConverterFactories();

        if(converterFactories == null || converterFactories.isEmpty()){
            // The Gson converter built here is passed to the builder.
            builder.addConverterFactory(GsonConverterFactory.create(createGson()));

        }else{
            // Every entry in the list is passed to addConverterFactory in the order it appears in the list.
            for(Converter.Factory converterFactory : converterFactories){
                builder.addConverterFactory(converterFactory);
            }
        }

        return builder.build();
    }

    private static Gson createGson(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Every String field goes through RawStringDeserializer.
        gsonBuilder.registerTypeAdapter(String.class, new RawStringDeserializer());

        return gsonBuilder.create();
    }

}

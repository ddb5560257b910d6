package com.solvimex.cwdb.network;

import android.content.Context;

import com.solvimex.cwdb.global.TokenManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance behind ApiService. Each request carries the signed-in user's token as
 * "Authorization: Bearer ..." while TokenManager holds one. When the system property cwdb.server
 * names a server root (for example http://127.0.0.1:8080/), every request goes there in place of
 * ApiService.resURL, keeping its path.
 */
public class RetrofitClient {

    private static Retrofit retrofit;
    private static Context appContext;

    public static synchronized Retrofit getInstance(Context context) {
        appContext = context.getApplicationContext();
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(prepare(chain.request())))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(ApiService.baseURL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static Request prepare(Request request) {
        Request.Builder builder = request.newBuilder();
        String server = System.getProperty("cwdb.server");
        if (server != null && !server.isEmpty()) {
            HttpUrl root = HttpUrl.get(server);
            builder.url(request.url().newBuilder()
                    .scheme(root.scheme()).host(root.host()).port(root.port()).build());
        }
        String token = TokenManager.getInstance(appContext).getToken();
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder.build();
    }
}

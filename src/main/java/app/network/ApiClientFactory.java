/*
 * Builds the Retrofit client for the backend described by ApiService. buildApiService combines a
 * lenient Gson, an OkHttp client with 60-second timeouts and one interceptor, and a Retrofit
 * instance rooted at AppConstants.BASE_URL. Every request sent through the returned service first
 * passes through addCommonHeaders, which stamps on the JSON content type, the stored user id and
 * fixed appversion and platform values.
 */
package app.network;

import com.quaribex.video.livechat.lite.provider.CHPreferenceManager;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.converter.gson.GsonConverterFactory;

import config.AppConstants;

import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClientFactory {

    public static ApiService buildApiService() {
        // Lenient mode lets Gson accept slightly malformed JSON, such as unquoted names, instead
        // of failing the parse.
        Gson gson = new GsonBuilder().setLenient().create();

        // Logging interceptor is configured but never attached to the client.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.level(HttpLoggingInterceptor.Level.BODY);
        // A fresh client is built on each call, so every returned service has its own connection
        // pool.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .followSslRedirects(true)
                .followRedirects(true)
                .addInterceptor(chain -> addCommonHeaders(chain))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.BASE_URL)
                .client(okHttpClient)
                // Retrofit's default on Android; named here because a JVM host (Robolectric) has another default.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit.create(ApiService.class);
    }

    /**
     * The user id is read from the preference singleton for each request, so a changed id applies
     * from the next call on. addHeader appends, so a same-named header already on the request
     * stays beside the new one.
     */
    private static Response addCommonHeaders(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("userid", CHPreferenceManager.getInstance().getUserId())
                .addHeader("appversion", "5")
                .addHeader("platform", "8");

        return chain.proceed(requestBuilder.build());
    }
}

package org.selnolin.poultrymgr.api;

import android.os.Handler;
import android.os.Looper;

import org.selnolin.poultrymgr.utils.Constants;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The portal's Retrofit client. The base URL is Constants.SERVER_API_BASE_URL unless the system
 * property "poultrymgr.api.url" names another one (it must end in "/"), e.g. a portal
 * replacement running on this machine.
 */
public class ApiClient {

    /** System property that overrides the portal's base URL. */
    public static final String API_URL_PROPERTY = "poultrymgr.api.url";

    private static Retrofit retrofit;
    private static String retrofitUrl;

    private ApiClient() {
    }

    /**
     * One client is kept and built again only when the base URL setting changes.
     */
    public static synchronized Retrofit getClient() {
        String baseUrl = System.getProperty(API_URL_PROPERTY, Constants.SERVER_API_BASE_URL);
        if (retrofit == null || !baseUrl.equals(retrofitUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks update views, so they run on the main thread. Retrofit does so by
                    // itself on a device, but not on a plain JVM (e.g. under Robolectric).
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
            retrofitUrl = baseUrl;
        }
        return retrofit;
    }
}

/*
 * Fetches the sticker pack list over HTTP with Retrofit and keeps the last good reply in
 * preferences. A caller passes a BarkCallback to getStickerPacks. On success the callback hands
 * the parsed reply to onSuccess, then stores the current time and the reply as JSON, which
 * isCacheExpired and getCachedResponse read back later. Failures are logged and reduced to an
 * ApiError before onFailure runs. The single enum constant builds the Retrofit service once, when
 * the enum is first used.
 */
package co.torrotor.barkcam.util.stickers;

import co.torrotor.barkcam.analytics.TrackingUtil;
import co.torrotor.barkcam.util.BarkLog;
import co.torrotor.barkcam.util.BarkPrefs;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

/**
 * Request manager for stickers. Gets, and caches stickers.
 */
public enum StickerManager {
    INSTANCE;

    public static final String TAG = StickerManager.class.getSimpleName();
    private static final String KEY_TIMESTAMP = "KEY_TIMESTAMP";
    private static final String KEY_RESPONSE_CACHE = "KEY_RESPONSE_CACHE";

    private StickerService mApiService;


    StickerManager() {
        // The endpoint comes from the system property barkcam.stickers.api, falling back to the
        // built-in default when the property is unset.
        mApiService = createService(StickerService.class, System.getProperty("barkcam.stickers.api", "https://assets.example"));
    }

    public void getStickerPacks(final BarkCallback<StickerApiResponse> callback) {
        // Retrofit runs the request off the calling thread and reports through the callback, so
        // nothing is returned here.
        mApiService.getStickerPacks(callback);
    }

    public boolean isCacheExpired() {
        // With no stored time, the default Long.MAX_VALUE makes the elapsed time negative, so the
        // cache counts as not expired.
        long timestamp = BarkPrefs.getLong(KEY_TIMESTAMP, Long.MAX_VALUE);
        // Time elapsed since the response was cached; expires after one day.
        long expirationTimeStamp = System.currentTimeMillis() - timestamp;
        // A reply stored 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms in one day, so
        // this returns true.
        return expirationTimeStamp > TimeUnit.DAYS.toMillis(1);
    }

    public StickerApiResponse getCachedResponse() {
        String response = BarkPrefs.getString(KEY_RESPONSE_CACHE, null);
        if (response != null) {
            try {
                // Returns null both when nothing is cached and when the stored JSON cannot be
                // parsed; a parse failure is only reported to analytics.
                return new Gson().fromJson(response, StickerApiResponse.class);
            } catch (Exception e) {
                new TrackingUtil.Event("Non-Crashing Error")
                    .prop("error", e.getStackTrace())
                    .track();
            }
        }
        return null;
    }

    private <S> S createService(final Class<S> serviceClass, final String baseUrl) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
            .setEndpoint(baseUrl);

        RestAdapter adapter = builder.build();
        return adapter.create(serviceClass);
    }

    public interface StickerService {
        @GET("/stickers.txt")
        void getStickerPacks(BarkCallback<StickerApiResponse> cb);
    }

    public static abstract class BarkCallback<T> implements Callback<T> {
        /**
         * Handle successful request
         */
        public abstract void onSuccess(T responseObject);

        /**
         * Handle unsuccessful request
         */
        public abstract void onFailure(ApiError error);

        @Override
        public final void success(T responseObject, Response response) {
            BarkLog.d(StickerManager.TAG, "Request successful: " + response.getUrl());
            onSuccess(responseObject);
            // The cache is written only after onSuccess returns, so an exception thrown there
            // leaves the previous cache in place.
            BarkPrefs.putLong(KEY_TIMESTAMP, System.currentTimeMillis());
            BarkPrefs.putString(KEY_RESPONSE_CACHE, new Gson().toJson(responseObject));
        }

        @Override
        public final void failure(RetrofitError error) {
            String msg = "Request failed: "
                + (error.getResponse() != null ? error.getResponse().getStatus() : " null response")
                + "; message: "
                + error.getMessage()
                + " ; "
                + "URL: "
                + error.getUrl();
            BarkLog.w(TAG, msg);

            // A status of 0 means no HTTP response was received at all.
            ApiError apiError = new ApiError(error.getResponse() != null ? error.getResponse().getStatus() : 0, error.getMessage());
            onFailure(apiError);
        }
    }

    public static class ApiError {
        public int responseCode;
        public String errorMessage;

        public ApiError(final int responseCode, final String errorMessage) {
            this.responseCode = responseCode;
            this.errorMessage = errorMessage;
        }
    }
}

package org.selnolin.poultrymgr.api.rest;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.selnolin.poultrymgr.api.model.ListFiles;
import org.selnolin.poultrymgr.api.model.Subscription;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Portal requests. Each one names the portal user, the app code ("MFPM") and the app's version
 * code and name. Failed requests answer with an ApiErrorMessage body.
 */
public interface ApiInterface {

    /**
     * Confirms a store purchase with the portal, which answers with the user's subscription.
     */
    @FormUrlEncoded
    @POST("subscriptions/verify")
    Call<Subscription> verify(@Field("userId") long userId, @Field("appCode") String appCode,
                              @Field("versionCode") int versionCode, @Field("versionName") String versionName,
                              @Field("sku") String sku, @Field("orderId") String orderId,
                              @Field("purchaseToken") String purchaseToken);

    /**
     * Uploads a database backup; mode is "manual" or "auto" (Constants.BACKUP_MODE_*).
     */
    @Multipart
    @POST("backups")
    Call<ResponseBody> upload(@Query("userId") long userId, @Query("appCode") String appCode,
                              @Query("mode") String mode, @Query("versionCode") int versionCode,
                              @Query("versionName") String versionName, @Part MultipartBody.Part file);

    /**
     * Lists the user's backups, each as "file name:mode".
     */
    @GET("backups")
    Call<ListFiles> getFiles(@Query("userId") long userId, @Query("appCode") String appCode,
                             @Query("versionCode") int versionCode, @Query("versionName") String versionName);

    /**
     * Returns the content of one backup.
     */
    @GET("backups/file")
    Call<ResponseBody> downloadFile(@Query("userId") long userId, @Query("appCode") String appCode,
                                    @Query("versionCode") int versionCode, @Query("versionName") String versionName,
                                    @Query("fileName") String fileName);

    /**
     * Deletes backups, given as listed ("file name:mode") or by file name alone.
     */
    @DELETE("backups")
    Call<ResponseBody> deleteFiles(@Query("userId") long userId, @Query("appCode") String appCode,
                                   @Query("versionCode") int versionCode, @Query("versionName") String versionName,
                                   @Query("files") Object[] files);
}

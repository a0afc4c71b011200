/*
 * Declares the Retrofit endpoints behind remote backups: listing a login's archives, uploading or
 * deleting a zip by login and file name, and fetching a file by address. The first three yield Rx
 * Singles through the call adapter, while the download returns a Call that is executed directly.
 */
package com.meldeza.pf.utils.backup

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url
import rx.Single

internal interface Api {
    @FormUrlEncoded
    @POST("api/getUserData.php")
    fun getUserData(@Field("login") userId: String): Single<List<UserDataResponse>>

    @Multipart
    @POST("api/uploadZip.php")
    fun uploadArchive(@Part("login") userId: RequestBody,
                      @Part("fileName") fileName: RequestBody,
                      @Part file: MultipartBody.Part): Single<UploadResponse>

    @FormUrlEncoded
    @POST("api/deleteZip.php")
    fun deleteArchive(@Field("login") userId: String,
                      @Field("fileName") fileName: String): Single<DeleteResponse>

    @GET
    fun downlload(@Url fileUrl: String): Call<ResponseBody>
}

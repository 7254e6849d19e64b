/*
 * Declares the backend's HTTP calls as Retrofit suspend functions, with paths relative to the
 * locator's base URL. Each call returns the parsed body or throws: HttpException for a non-2xx
 * answer, or an IOException when the call cannot complete.
 */
package com.ixrevan.sns.internal.features.data.remote

import android.graphics.RectF
import com.ixrevan.sns.internal.features.data.model.common.Applicant
import com.ixrevan.sns.internal.features.data.model.common.Config
import com.ixrevan.sns.internal.features.data.model.prooface.LivenessInit
import com.ixrevan.sns.internal.features.data.model.prooface.LivenessResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SNSApi {
    @GET("config")
    suspend fun getConfig(): Config

    @GET("strings")
    suspend fun getStrings(): Map<String, String>

    @GET("applicant")
    suspend fun getApplicant(): Applicant

    /**
     * The camera name is sent as the whole JSON body, as a bare string.
     */
    @POST("liveness")
    suspend fun initLiveness(@Body cameraName: String): LivenessInit

    /** Sends the face boxes of the captured frames. */
    @POST("liveness/{id}/check")
    suspend fun checkLiveness(@Path("id") id: String, @Body faces: List<@JvmSuppressWildcards RectF>): LivenessResponse
}

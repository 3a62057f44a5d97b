/*
 * Declares the recitation service's HTTP endpoints for Retrofit, each returning an RxJava 2
 * Observable that performs the call when subscribed. Every method except downloadAudio takes a
 * query map, into which the common parameters from CommonQueryMap.get() can be placed. POST
 * endpoints are multipart and send their form fields as RequestBody parts, which
 * RetrofitManager.addMultiPart can build. Typed results are parsed by the Gson converter that
 * RetrofitManager installs, while ResponseBody results leave parsing to the caller.
 */
package com.dralatro.recitesquare.module.api

import com.dralatro.recitesquare.Data.WorkBackData
import com.dralatro.recitesquare.module.data.CategoryResourceBean
import com.dralatro.recitesquare.module.data.PersonalInfoBean
import com.dralatro.recitesquare.module.data.PoetryRankBean
import com.dralatro.recitesquare.module.data.ReciteWorkBean
import com.dralatro.recitesquare.module.data.RecommendBean
import com.dralatro.recitesquare.module.data.WorkDetailBean
import com.dralatro.recitesquare.module.data.WorksBean
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Without this, Kotlin compiles the Map<String, Any?> parameters to Map<String, ? extends Object>,
 * and Retrofit rejects parameter types that contain wildcards.
 */
@JvmSuppressWildcards
interface ReciteServer {

    @GET("resources/rand")
    fun requestRecommend(@QueryMap queryMap: Map<String, Any?>): Observable<RecommendBean>

    /**
     * Each PartMap entry becomes one part named by its key; a file part needs the key form
     * produced by addMultiPart to carry a file name.
     */
    @Multipart
    @POST("resources/read")
    fun requestResourcesReadRecord(@QueryMap queryMap: Map<String, Any?>,
                                   @PartMap paramMap: Map<String, RequestBody>
    ): Observable<ResponseBody>

    @GET("works/recommend")
    fun requestSelect(@QueryMap queryMap: Map<String, Any?>): Observable<WorksBean>


    @GET("work/content")
    fun requestWorkContent(@QueryMap queryMap: Map<String, Any?>): Observable<ReciteWorkBean>

    @GET("work/detail")
    fun requestWorkDetail(@QueryMap queryMap: Map<String, Any?>): Observable<WorkDetailBean>

    /**
     * Returns the raw body, so the caller must read the comment statistics itself and close the
     * body.
     */
    @GET("work/comment/stat")
    fun requestWorkAssess(@QueryMap queryMap: Map<String, Any?>): Observable<ResponseBody>


    @Multipart
    @POST("work/listen")
    fun requestListenNumAdd(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<ResponseBody>


    @Multipart
    @POST("work/comment")
    fun requestAccess(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<ResponseBody>


    @GET("works/user")
    fun requestPersonalInfo(@QueryMap queryMap: Map<String, Any?>): Observable<PersonalInfoBean>


    @Multipart
    @POST("work/like")
    fun requestLike(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<ResponseBody>


    @Multipart
    @POST("work/unlike")
    fun requestUnLike(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<ResponseBody>


    /**
     * Follow and unfollow answer with the same PersonalInfoBean shape as requestPersonalInfo.
     */
    @Multipart
    @POST("follow")
    fun requestFollow(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<PersonalInfoBean>


    @Multipart
    @POST("unfollow")
    fun requestUnfollow(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<PersonalInfoBean>


    /**
     * The Url argument replaces the base URL entirely, and Streaming keeps the body unbuffered, so
     * the caller must read the audio from the stream and close it.
     */
    @Streaming
    @GET
    fun downloadAudio(@Url path: String): Observable<ResponseBody>

    @GET("works/fast/week")
    fun requestWeekRank(@QueryMap queryMap: Map<String, Any?>): Observable<WorkBackData>


    /**
     * Uploads a recitation; audio goes in as a file part and the metadata as text parts, all in
     * paramMap.
     */
    @Multipart
    @POST("work")
    fun requestUploadRecite(@QueryMap queryMap: Map<String, Any?>, @PartMap paramMap: Map<String, RequestBody>): Observable<ResponseBody>


    @GET("resources/inCategoryTag")
    fun requestCategoryResources(@QueryMap queryMap: Map<String, Any?>): Observable<CategoryResourceBean>


    /**
     * Same query style and result type as the weekly ranking below; only the path differs.
     */
    @GET("resource/ranking/year")
    fun requestPoetryYearRank(@QueryMap queryMap: Map<String, Any?>): Observable<PoetryRankBean>


    @GET("resource/ranking")
    fun requestPoetryWeekRank(@QueryMap queryMap: Map<String, Any?>): Observable<PoetryRankBean>


}

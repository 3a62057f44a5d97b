/*
 * Retrofit endpoints for getting and refreshing the token; both carry ua, t and sn in the query
 * and return a LoginBean.
 */
package com.dralatro.recitesquare.module.login

import com.dralatro.recitesquare.util.Personal

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface LoginServer {

    /**
     * Form POST; userid and userauth default to Personal's values, read again at each call.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    fun requestToken(
        @Query("ua") ua: String,
        @Query("t") t: Long,
        @Query("sn") sn: String,
        @Field("userid") userid: String = Personal.uid,
        @Field("userauth") userauth: String = Personal.token,
        @Field("grant_type") grant_type: String = "token",
        @Field("platform") platform: String = "pad",
    ): Observable<LoginBean>

    /**
     * Sends every parameter in the query string, with grant_type fixed to refresh_token.
     */
    @GET("oauth2/refresh")
    fun refreshToken(
        @Query("ua") ua: String,
        @Query("t") t: Long,
        @Query("sn") sn: String,
        @Query("refresh_token") refresh_token: String,
        @Query("grant_type") grant_type: String = "refresh_token",
    ): Observable<LoginBean>

}

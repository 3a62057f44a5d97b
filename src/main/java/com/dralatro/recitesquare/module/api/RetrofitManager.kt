/*
 * Configures an OkHttpClient and hands out Retrofit instances bound to it. Every request passes
 * the header interceptor, which stamps fixed app and device headers, and then the cache
 * interceptor, which forces the 10 MiB disk cache when the network is unreachable and rewrites
 * Cache-Control on successful responses. On API 16 to 21 the client is also set up for TLS 1.2.
 * The shared instance is built when the companion is first loaded, and building it reads
 * ReciteSquareApp.INSTANCE for the cache directory, so the application object must exist by then.
 */
package com.dralatro.recitesquare.module.api

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.dralatro.recitesquare.ReciteSquareApp
import com.dralatro.recitesquare.util.Helper
import java.io.File
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.TlsVersion
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager {
    /**
     * Lazy, but the okHttp initializer below reads it during construction, so it is resolved as
     * soon as a RetrofitManager is created.
     */
    private val context: Context by lazy { ReciteSquareApp.INSTANCE.applicationContext }

    companion object {
        /**
         * get() returns a new manager, and with it a new client, on each call; only this field is
         * shared.
         */
        val instance: RetrofitManager = get()

        fun get(): RetrofitManager {
            return RetrofitManager()
        }

        fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
            // The range is inclusive, from JELLY_BEAN (16) through LOLLIPOP (21); newer devices
            // keep OkHttp's defaults.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val sc = SSLContext.getInstance("TLSv1.2")
                    // Null arguments use the platform's default key managers, trust managers and
                    // random source.
                    sc.init(null, null, null)
                    client.sslSocketFactory(Tls12SocketFactory(sc.socketFactory))

                    val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build()

                    // The restricted TLS 1.2 spec comes first, COMPATIBLE_TLS allows older servers
                    // and CLEARTEXT keeps plain http URLs usable.
                    val specs = ArrayList<ConnectionSpec>()
                    specs.add(cs)
                    specs.add(ConnectionSpec.COMPATIBLE_TLS)
                    specs.add(ConnectionSpec.CLEARTEXT)

                    client.connectionSpecs(specs)
                } catch (exc: Exception) {
                    // A failure is only printed; the builder is returned with whatever was set
                    // before the exception.
                    exc.printStackTrace()
                }
            }

            return client
        }

        // File parts carry the file name inside the part key
        fun addMultiPart(paramMap: MutableMap<String, RequestBody>, key: String, obj: Any?) {
            // Only String and File values add a part; null or any other type leaves the map
            // unchanged.
            if (obj is String) {
                paramMap[key] =
                        RequestBody.create(
                                MediaType.parse("text/plain;charset=UTF-8"),
                                obj
                        )
            } else if (obj is File) {
                val requestBody: RequestBody =
                        RequestBody.create(
                                MediaType.parse("multipart/form-data;charset=UTF-8"),
                                obj
                        )
                // For key "audio" and file "a.mp3" the key becomes audio"; filename="a.mp3, which
                // Retrofit puts into the part's Content-Disposition as name="audio";
                // filename="a.mp3".
                paramMap[key + "\"; filename=\"" + obj.name] = requestBody
            }
        }
    }

    /**
     * 10 * 1024 * 1024 = 10485760 bytes of disk cache.
     */
    private val cacheSize = (10 * 1024 * 1024).toLong()
    /**
     * 60 * 60 * 24 * 28 = 2419200 seconds, so cached answers may be served up to 28 days stale
     * while offline.
     */
    private val cacheMaxStale = 60 * 60 * 24 * 28
    private var headerInterceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        // header() replaces any value the request already had for these names.
        builder.header("AppType", "Android")
        builder.header("Content-Type", "application/json")
        builder.header("Accept", "application/json")
        builder.header("Device", Build.MODEL)
        builder.header("Version-Name", "5.1.0")
        builder.header("Version-Code", "240918001")

        builder.method(request.method(), request.body())

        chain.proceed(builder.build())
    }

    private var cacheInterceptor: Interceptor = Interceptor { chain ->
        var request = chain.request()
        // Offline, FORCE_CACHE makes OkHttp answer from the cache or fail with 504 instead of
        // touching the network.
        if (!Helper.isNetworkReachable(context)) {
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build()
        }

        var response = chain.proceed(request)
        if (response.isSuccessful) {
            // Reachability is checked again here, since it can change while the request is in
            // flight.
            response = if (Helper.isNetworkReachable(context)) {
                val cacheControl = request.cacheControl().toString()
                // toString() is empty when the request set no cache directives, in which case the
                // server's own headers are kept.
                if (!TextUtils.isEmpty(cacheControl)) {
                    response.newBuilder()
                            .header("Cache-Control", cacheControl)
                            .removeHeader("Pragma")
                            .build()
                } else {
                    response.newBuilder()
                            .build()
                }
            } else {
                response.newBuilder()
                        .header("Cache-Control", "public, only-if-cached, max-stale=${cacheMaxStale}")
                        .removeHeader("Pragma")
                        .build()
            }
        }

        response
    }

    private val okHttp: OkHttpClient =
            OkHttpClient.Builder(). apply {
                // Application interceptors run in the order added, so headers are set before the
                // cache logic sees the request.
                addInterceptor(headerInterceptor)
                addInterceptor(cacheInterceptor)
                retryOnConnectionFailure(true)
                connectTimeout(15, TimeUnit.SECONDS)
                writeTimeout(15, TimeUnit.SECONDS)
                readTimeout(15, TimeUnit.SECONDS)
                // The cache lives in the app's cache directory, where the system may clear it.
                cache(Cache(context.cacheDir, cacheSize))
                // Returns the same builder, so the TLS changes land in the client built here.
                enableTls12OnPreLollipop(this)
            }.build()

    /**
     * A new Retrofit is built on every call, but all of them share this manager's okHttp and
     * therefore its cache and interceptors.
     */
    fun getRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }
}

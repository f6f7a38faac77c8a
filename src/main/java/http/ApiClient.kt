/*
 * Shared Retrofit access to the backend: one OkHttpClient with 15-second connect and read timeouts
 * copies the WebView's cookies onto each call, and the ApiService proxy is built on first use.
 */
package http

import android.webkit.CookieManager
import app.wrapper.safewave.core.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * Every request carries the WebView's cookies for the API, among them the auth_token the page
     * signed in with, so the server knows the user.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val cookies = CookieManager.getInstance().getCookie(Constants.API_BASE_URL)
            val request = chain.request().newBuilder()
            // getCookie returns null when the WebView holds no cookies for the API, and the
            // request then goes without a Cookie header; cookies are read again for each request.
            if (cookies != null) request.header("Cookie", cookies)
            chain.proceed(request.build())
        }
        .build()

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Constants.API_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

package com.dranozo.messenger.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The one HTTP client of the app: Api, the Coil image loader, downloads and the realtime socket. */
object Net {
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val token = Session.token
                // The token goes only to our own server, never to a host a media URL might name.
                if (token.isNullOrBlank() || !Session.isTrustedUrl(request.url.toString())) {
                    chain.proceed(request)
                } else {
                    chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
                }
            }
            .build()
    }

    // Same pool and auth as client; an APK can take minutes, so reads wait longer.
    val downloadClient: OkHttpClient by lazy {
        client.newBuilder()
            .readTimeout(5, TimeUnit.MINUTES)
            .build()
    }
}

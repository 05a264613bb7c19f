package com.talbelix.tjpz.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit clients: the server's (with the process-wide [AuthInterceptor]) and the relay's (with
 * [RelayKeyInterceptor]). Stored bases carry no trailing slash; one is added here, as Retrofit needs it.
 */
object ApiFactory {
    private val auth = AuthInterceptor()
    private val base = OkHttpClient()

    /** The one interceptor that every server call shares, so a token update reaches all of them. */
    fun authInterceptor(): AuthInterceptor = auth

    fun serverRetrofit(base: String, interceptor: AuthInterceptor): Retrofit =
        build(base, client(10, 20).addInterceptor(interceptor))

    /** The relay on the local network: short connect timeout, X-Relay-Key on every call. */
    fun relayRetrofit(base: String): Retrofit =
        build(base, client(3, 15).addInterceptor(RelayKeyInterceptor()))

    /** The 5-second pair-check loop: fails fast so a round never overlaps the next. */
    fun relayLanProbeRetrofit(base: String): Retrofit =
        build(base, client(2, 3).addInterceptor(RelayKeyInterceptor()))

    private fun client(connectS: Long, readS: Long): OkHttpClient.Builder = base.newBuilder()
        .connectTimeout(connectS, TimeUnit.SECONDS)
        .readTimeout(readS, TimeUnit.SECONDS)

    private fun build(baseUrl: String, client: OkHttpClient.Builder): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl.trim().trimEnd('/') + "/")
        .client(client.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}

/*
 * Lazily builds and caches a Retrofit client for AlanApi that logs full request and response
 * bodies and parses JSON with Gson.
 */
package app.alan.playground.network

import app.alan.PlaygroundApp

import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object AlanService {
    private var service: AlanApi? = null

    private fun provideLoggingInterceptor(): HttpLoggingInterceptor =
            HttpLoggingInterceptor().apply {
                // BODY logs the headers and bodies of every call.
                level = HttpLoggingInterceptor.Level.BODY
            }

    fun getApi(): AlanApi {
        // Built on the first call only; the endpoint property is read just then, so later changes
        // to it have no effect.
        if (service == null) {
            val okHttpClient = OkHttpClient.Builder()
                    .addInterceptor(provideLoggingInterceptor())
                    .build()

            val gson = GsonBuilder()
                    .create()

            service = Retrofit.Builder()
                    .baseUrl(PlaygroundApp.ENDPOINT)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build()
                    .create(AlanApi::class.java)
        }
        // Set above whenever it was null.
        return service!!
    }
}

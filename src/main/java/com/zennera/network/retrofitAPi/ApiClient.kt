/*
 * Builds Retrofit implementations of ApiInterface. okHttpClient is created once in init and
 * shared, but each read of getClient builds a new lenient Gson, a new Retrofit and a new proxy, so
 * later changes to BASE_URL or okHttpClient affect only later reads.
 */
package com.zennera.network.retrofitAPi

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    var okHttpClient: OkHttpClient

    init {
        okHttpClient = OkHttpClient()
    }
    /**
     * Must end with a slash, because Retrofit resolves relative paths such as sellers/login
     * against it and rejects a base URL without one.
     */
    var BASE_URL: String = "https://shop.example/api/v1/"


    val getClient: ApiInterface
        get() {
            val gson = GsonBuilder()
                .setLenient()
                .create()

            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
            return retrofit.create(ApiInterface::class.java)
        }
}

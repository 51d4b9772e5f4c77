package com.zennera

import com.zennera.network.retrofitAPi.ApiClient
import org.junit.Test

/**
 * The app's start (the README's start command, not part of the tests): the shop stand-in is
 * started, ApiClient.BASE_URL points at it, the launcher activity runs under Robolectric, and the
 * screen it reaches is printed with what it shows.
 */
class StartApp : AppTestBase() {

    @Test
    fun run() {
        println("Shop stand-in: ${shop.baseUrl}")
        println("States from the stand-in: ${ApiClient.getClient.getListStates().execute().body()?.result}")
        val screen = start()
        println("Screen reached: ${screen.javaClass.simpleName}")
        println("It shows: ${texts(screen).filter { it.isNotBlank() }}")
    }
}

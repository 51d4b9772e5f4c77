/*
 * Runs the app start twice: with no saved auth token it must reach LoginAct, and after Prefrence
 * stores one it must reach HomeAct.
 */
package com.zennera

import com.zennera.prefrence.Prefrence
import com.zennera.ui.home_ui.HomeAct
import com.zennera.ui.loginsignup.LoginAct
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTestBase() {

    @Test
    fun splashOpensLoginWithoutTokenAndHomeWithOne() {
        assertEquals(LoginAct::class.java, start().javaClass)

        Prefrence(context).saveAuthToken("saved-token")
        assertEquals(HomeAct::class.java, start().javaClass)
    }
}

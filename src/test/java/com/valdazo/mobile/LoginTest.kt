/*
 * Drives the login screens end to end against the backend set up by StandInTest, whose one
 * customer has phone 0772000111 and PIN 4821. The tests cover the phone screen's empty check,
 * PinActivity's short-code check, wrong and right PINs, and a gateway error page. They also run
 * the forgot-PIN round trip, ending in a login with the new PIN. token() reads access_token
 * straight from MyAppPrefs to tell whether a login stored it.
 */
package com.valdazo.mobile

import android.content.Context
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : StandInTest() {

    private fun token() = RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        .getString("access_token", null)

    @Test
    fun phoneThenPinLogsInAndOpensTheDashboard() {
        val login = open(LoginActivity::class.java)
        login.click(R.id.buttonContinue)
        assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast())
        // The empty check stops before any screen starts, so nothing is queued.
        assertNull(shadowOf(login).nextStartedActivity)

        login.type(R.id.phone_input, "0772000111")
        login.click(R.id.buttonContinue)
        val toPin = shadowOf(login).nextStartedActivity
        assertEquals(PinActivity::class.java.name, toPin.component?.className)

        val pinScreen = open(PinActivity::class.java, toPin)
        // "48" fills only the first two of the four boxes. The check is local, so the toast is
        // there at once, with no wait.
        pinScreen.typeCode("48")
        pinScreen.click(R.id.buttonContinue)
        assertEquals("Enter the 4-digit OTP", ShadowToast.getTextOfLatestToast())
        pinScreen.typeCode("1111")
        pinScreen.click(R.id.buttonContinue)
        // The backend refuses a wrong PIN with 401 and that message, and sets no token.
        waitForToast("Login failed: Invalid phone number or PIN")
        assertNull(token())

        pinScreen.typeCode("4821")
        pinScreen.click(R.id.buttonContinue)
        assertEquals(Mainpage::class.java.name, pinScreen.waitForNextScreen().component?.className)
        assertEquals(customer.token!!, token())
        // The token is stored but never shown in a toast.
        assertFalse(ShadowToast.showedToast(customer.token))
    }

    @Test
    fun anErrorPageInsteadOfJsonFailsTheLogin() = errorPageServer().use {
        val pinScreen = open(PinActivity::class.java, Intent().putExtra("phone_number", "0772000111"))
        pinScreen.typeCode("4821")
        pinScreen.click(R.id.buttonContinue)
        // An HTML 502 page in place of JSON must still end the login with "Unknown error", a
        // hidden progress bar and no token.
        waitForToast("Login failed: Unknown error")
        assertEquals(View.GONE, pinScreen.findViewById<View>(R.id.progressBar).visibility)
        assertNull(token())
    }

    @Test
    fun forgotPinSetsANewPinToLogInWith() {
        val pinScreen = open(PinActivity::class.java, Intent().putExtra("phone_number", "0772000111"))
        val toastsBefore = ShadowToast.shownToastCount()
        pinScreen.click(R.id.forgot_password)
        val toVerify = pinScreen.waitForNextScreen()
        // The code reaches the customer by text message alone: the screen only says it was sent.
        assertEquals("OTP sent", ShadowToast.getTextOfLatestToast())
        assertEquals(toastsBefore + 1, ShadowToast.shownToastCount())
        assertEquals(VerificationCodeForgot::class.java.name, toVerify.component?.className)

        val verify = open(VerificationCodeForgot::class.java, toVerify)
        // sentCodes holds what the backend texted. Adding 1 modulo 10000 always gives a different
        // four-digit code, for example 9999 becomes 0000.
        val code = backend.sentCodes.getValue("0772000111")
        verify.typeCode("%04d".format((code.toInt() + 1) % 10000))
        verify.click(R.id.buttonContinue)
        // A wrong code is refused with 400 "Invalid OTP", which the screen shows as "Error: "
        // followed by the body.
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Error: ") }
        assertNull(shadowOf(verify).nextStartedActivity)
        verify.typeCode(code)
        verify.click(R.id.buttonContinue)
        val toReset = verify.waitForNextScreen()
        assertEquals(ForgotPin::class.java.name, toReset.component?.className)

        val reset = open(ForgotPin::class.java, toReset)
        reset.typeCode("7395")
        reset.click(R.id.buttonContinue)
        val back = reset.waitForNextScreen()
        assertEquals(PinActivity::class.java.name, back.component?.className)

        val again = open(PinActivity::class.java, back)
        // The old PIN must now fail, showing the reset replaced it.
        again.typeCode("4821")
        again.click(R.id.buttonContinue)
        waitForToast("Login failed: Invalid phone number or PIN")
        again.typeCode("7395")
        again.click(R.id.buttonContinue)
        assertEquals(Mainpage::class.java.name, again.waitForNextScreen().component?.className)
    }
}

/*
 * Checks the forgot-PIN code the customer received. The phone number and the hashed code come as
 * extras, and the four boxes are joined into the typed code. All three go to otp/verify in one
 * multipart POST. On success, the same three values are carried on to ForgotPin; on a refusal, the
 * raw reply is shown and the screen stays.
 */
package com.valdazo.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Forgot PIN, step 1: checks the code that PinActivity's forgot link sent, then opens ForgotPin.
 */
class VerificationCodeForgot : AppCompatActivity() {

    /**
     * Lazy, as the preferences cannot be read before the Activity has its Context; a base_url
     * saved by then replaces the fixed default.
     */
    private val baseUrl by lazy { apiBaseUrl("https://api.handsetcredit.example/api") }
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.verification_codeforgot)

        val backArrow = findViewById<ImageView>(R.id.backArrow)
        backArrow.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val phoneNumber = intent.getStringExtra("phone_number") ?: ""
        val hashedOtp = intent.getStringExtra("hashed_otp") ?: ""
        // Box order matters: pin1 gives the first digit of the code.
        val pins = listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).map { findViewById<EditText>(it) }

        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            val enteredOtp = pins.joinToString("") { it.text.toString() }
            // Only the length is checked here. "48" from two filled boxes is refused, while any
            // four characters are sent to the server.
            if (enteredOtp.length < 4) {
                Toast.makeText(this, "Enter the 4-digit OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            verifyOtp(enteredOtp, hashedOtp, phoneNumber)
        }
    }

    // Sent as Mainpage's verifyOtp sends it.
    private fun verifyOtp(userGivenOtp: String, hashedOtp: String, phoneNumber: String) {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("user_given_otp", userGivenOtp)
            .addFormDataPart("hashed_otp", hashedOtp)
            .addFormDataPart("phone_number", phoneNumber)
            .build()

        val request = Request.Builder()
            .url("$baseUrl/otp/verify")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@VerificationCodeForgot, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read on OkHttp's thread, since string() blocks and consumes the body.
                val responseBody = response.body?.string() ?: "No response"

                runOnUiThread {
                    if (response.isSuccessful) {
                        // All three go on because ForgotPin sends them again, with the new PIN, to
                        // users/reset-password.
                        val intent = Intent(this@VerificationCodeForgot, ForgotPin::class.java)
                        intent.putExtra("phone_number", phoneNumber)
                        intent.putExtra("hashed_otp", hashedOtp)
                        intent.putExtra("user_given_otp", userGivenOtp)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@VerificationCodeForgot, "Error: $responseBody", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}

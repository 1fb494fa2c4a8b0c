/*
 * Sets a new PIN once the forgot-PIN code has been verified. The phone number, the hashed code and
 * the code the customer typed arrive as extras from VerificationCodeForgot, and the four one-digit
 * boxes are joined into the new PIN. All four values go in one multipart POST to
 * users/reset-password. OkHttp answers on its own thread: the reply is read there, while the toast
 * and the move to PinActivity, carrying the phone number, run on the UI thread.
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
 * Forgot PIN, step 2: sets a new PIN with the verified code, then goes back to PinActivity to log in.
 */
class ForgotPin : AppCompatActivity() {

    /**
     * Lazy because the preferences need the Activity's attached Context, which a field initializer
     * does not yet have. The value is first read by resetPin, so a base_url saved before then wins
     * over the fixed default host.
     */
    private val baseUrl by lazy { apiBaseUrl("https://api.handsetcredit.example/api") }
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forgot_pin)

        val backArrow = findViewById<ImageView>(R.id.backArrow)
        backArrow.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // A missing extra becomes an empty string, and the request is still sent with it.
        val phoneNumber = intent.getStringExtra("phone_number") ?: ""
        val hashedOtp = intent.getStringExtra("hashed_otp") ?: ""
        val userGivenOtp = intent.getStringExtra("user_given_otp") ?: ""
        val pins = listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).map { findViewById<EditText>(it) }

        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            // Joins the boxes in order, so 7, 3, 9, 5 gives "7395". An empty box adds nothing, so
            // "7", "", "9", "5" gives "795" and is refused below.
            val newPin = pins.joinToString("") { it.text.toString() }
            if (newPin.length < 4) {
                Toast.makeText(this, "Enter the 4-digit PIN", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            resetPin(phoneNumber, hashedOtp, userGivenOtp, newPin)
        }
    }

    private fun resetPin(phoneNumber: String, hashedOtp: String, userGivenOtp: String, password: String) {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_number", phoneNumber)
            .addFormDataPart("hashed_otp", hashedOtp)
            .addFormDataPart("user_given_otp", userGivenOtp)
            .addFormDataPart("password", password)
            .build()

        val request = Request.Builder()
            .url("$baseUrl/users/reset-password")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@ForgotPin, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Read here, off the UI thread, because string() blocks on the network and
                // consumes the body, so it can be read only once.
                val responseBody = response.body?.string() ?: "No response"

                runOnUiThread {
                    if (response.isSuccessful) {
                        Toast.makeText(this@ForgotPin, "PIN changed, log in with the new PIN", Toast.LENGTH_LONG).show()
                        val intent = Intent(this@ForgotPin, PinActivity::class.java)
                        intent.putExtra("phone_number", phoneNumber)
                        startActivity(intent)
                    } else {
                        // Shows the raw body, such as the server's JSON error object, or "No
                        // response" when there is none.
                        Toast.makeText(this@ForgotPin, "Error: $responseBody", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}

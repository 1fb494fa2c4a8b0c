/*
 * Collects a four-character PIN across four input fields for the phone number passed in the
 * launching intent, and posts it as the password to the users/login endpoint. Each field's helper
 * moves focus forward when a character is typed and back when delete is pressed on an empty field.
 * The continue button joins the fields and calls loginUser, while the forgot-password link calls
 * requestOtp instead. Both network methods share one OkHttpClient and run their UI updates through
 * runOnUiThread, because the enqueue callbacks run off the main thread. A successful login stores
 * the access token in MyAppPrefs and opens Mainpage, and a successful OTP request stores the OTP
 * data in app_prefs and opens VerificationCodeForgot.
 */
package com.valdazo.mobile

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class PinActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before any click listener can reach loginUser, so the lateinit
     * is always set when loginUser reads it.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * One client serves both loginUser and requestOtp.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        progressBar = findViewById(R.id.progressBar)

        val backArrow: ImageView = findViewById(R.id.backArrow)
        backArrow.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // A missing extra becomes an empty string, and that empty string is still sent as-is to
        // both endpoints.
        val phoneNumber = intent.getStringExtra("phone_number") ?: ""

        Toast.makeText(this, phoneNumber, Toast.LENGTH_SHORT).show()

        val pin1 = findViewById<EditText>(R.id.pin1)
        val pin2 = findViewById<EditText>(R.id.pin2)
        val pin3 = findViewById<EditText>(R.id.pin3)
        val pin4 = findViewById<EditText>(R.id.pin4)
        val buttonContinue = findViewById<Button>(R.id.buttonContinue)
        val forgotPassword = findViewById<TextView>(R.id.forgot_password)


        // Links one field into the chain; the first field gets a null previous and the last a null
        // next, so focus stops at both ends.
        fun setupPinEditText(current: EditText, next: EditText?, previous: EditText?) {
            current.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: android.text.Editable?) {
                    // Focus advances only when the field holds exactly one character; for example,
                    // typing '7' into pin2 moves focus to pin3, and on pin4 next is null so focus
                    // stays.
                    if (s != null && s.length == 1) {
                        next?.requestFocus()
                    }
                }
            })

            current.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                    // On an empty field, delete jumps back and clears the previous field,
                    // returning true to consume the key. A non-empty field returns false so the
                    // EditText deletes its own character normally.
                    if (current.text.isEmpty()) {
                        previous?.requestFocus()
                        previous?.text?.clear()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        }

        // These four calls build the chain pin1 → pin2 → pin3 → pin4 in both directions.
        setupPinEditText(pin1, pin2, null)
        setupPinEditText(pin2, pin3, pin1)
        setupPinEditText(pin3, pin4, pin2)
        setupPinEditText(pin4, null, pin3)

        buttonContinue.setOnClickListener {
            val enteredPin = pin1.text.toString() + pin2.text.toString() + pin3.text.toString() + pin4.text.toString()

            // Only the combined length is checked; for example, fields '1', '2', '' and '4' join
            // to "124", which has length 3 and is rejected.
            if (enteredPin.length < 4) {
                Toast.makeText(this, "Enter the 4-digit OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The entered PIN is sent as the login password.
            loginUser(phoneNumber, enteredPin)
        }

        forgotPassword.setOnClickListener {
            requestOtp(phoneNumber)
        }
    }

    private fun loginUser(phoneNumber: String, password: String) {
        // Show progress bar before sending request
        progressBar.visibility = View.VISIBLE

        val url = "${apiBaseUrl("https://api.handsetcredit.example/api")}/users/login"

        // A multipart form with exactly two fields, phone_number and password.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_number", phoneNumber)
            .addFormDataPart("password", password)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@PinActivity, "Login failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                // A missing or unparseable body becomes an empty JSONObject, so err falls back to
                // true and msg falls back to "Unknown error".
                val jsonObject = try { JSONObject(responseBody ?: "{}") } catch (e: JSONException) { JSONObject() }

                // Because err defaults to true, only an explicit "err": false in the response
                // counts as success.
                val err = jsonObject.optBoolean("err", true)
                val msg = jsonObject.optString("msg", "Unknown error")

                runOnUiThread {
                    progressBar.visibility = View.GONE // Hide on UI thread

                    if (!err) {
                        // The success branch requires results.access_token to be present, because
                        // getJSONObject and getString throw when either key is absent.
                        val resultsObj = jsonObject.getJSONObject("results")
                        val accessToken = resultsObj.getString("access_token")

                        // Save access token to SharedPreferences
                        val sharedPref = this@PinActivity.getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
                        val editor = sharedPref.edit()
                        editor.putString("access_token", accessToken)
                        // apply writes the change to disk asynchronously, while the in-memory
                        // value is visible to the next reader at once.
                        editor.apply()

                        Toast.makeText(this@PinActivity, "Login successful", Toast.LENGTH_SHORT).show()

                        val intent = Intent(this@PinActivity, Mainpage::class.java)
                        this@PinActivity.startActivity(intent)

                    } else {
                        Toast.makeText(this@PinActivity, "Login failed: $msg", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    private fun requestOtp(phone: String) {
        // The dialog cannot be cancelled, so it goes away only through the dismiss calls in the
        // two callbacks below.
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Sending OTP...")
            setCancelable(false)
            show()
        }

        val url = "${apiBaseUrl("https://api.handsetcredit.example/api")}/otp/send"

        val formBody = FormBody.Builder()
            .add("phone_number", phone)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@PinActivity, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The dismiss is posted before the body is parsed, so the dialog closes whatever
                // the outcome.
                runOnUiThread { progressDialog.dismiss() }

                val body = response.body?.string()
                if (body != null) {
                    try {
                        val jsonObject = JSONObject(body)
                        // When results is absent, optJSONObject returns null, the safe calls make
                        // both values null, and the check below fails.
                        val resultsObj = jsonObject.optJSONObject("results")
                        val hashedOtp = resultsObj?.optString("hashed_otp", "")
                        val otp = resultsObj?.optString("otp", "")

                        // Both hashed_otp and otp must be non-empty to continue.
                        if (!hashedOtp.isNullOrEmpty() && !otp.isNullOrEmpty()) {
                            // Save to SharedPreferences
                            val prefs = this@PinActivity.getSharedPreferences("app_prefs", MODE_PRIVATE)
                            prefs.edit()
                                .putString("hashed_otp", hashedOtp)
                                .putString("otp", otp)
                                .putString("phone_number", phone)
                                .apply()

                            runOnUiThread {
                                Toast.makeText(this@PinActivity, "OTP sent", Toast.LENGTH_SHORT).show()

                                val intent = Intent(this@PinActivity, VerificationCodeForgot::class.java)
                                // Only the hashed OTP and phone number go in the intent; the plain
                                // otp is kept only in app_prefs.
                                intent.putExtra("hashed_otp", hashedOtp)
                                intent.putExtra("phone_number", phone)
                                startActivity(intent)
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@PinActivity, "Failed to get OTP", Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@PinActivity, "Invalid server response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    // This branch handles a response that has no body at all.
                    runOnUiThread {
                        Toast.makeText(this@PinActivity, "Empty response from server", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

}

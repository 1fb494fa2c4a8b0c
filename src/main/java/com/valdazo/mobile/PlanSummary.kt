/*
 * Shows the financing plan passed in the launching intent with formatted amounts, and on
 * confirmation posts the purchase to devices/register-purchase using the access token saved at
 * login. onCreate reads every extra with a default, fills the text views, and passes eight of the
 * values to sendForm. The per-installment amount, down payment, total and installment count are
 * only displayed and never sent. sendForm reads the token from MyAppPrefs, builds a multipart form
 * and enqueues the call. Its callbacks report the result on the UI thread and open Mainpage on an
 * HTTP success status.
 */
package com.valdazo.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PlanSummary : AppCompatActivity() {

    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.plan_summary)

        // Back arrow
        val backArrow: ImageView = findViewById(R.id.backArrow)
        backArrow.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // Receive data from Intent
        val phoneModel = intent.getStringExtra("phone_model") ?: ""
        // These defaults fill in for absent extras and are also the values that sendForm posts.
        val phoneAmount = intent.getStringExtra("phone_amount") ?: "1000000"
        val duration = intent.getStringExtra("duration") ?: "1"
        val paymentPlan = intent.getStringExtra("payment_plan") ?: "weekly"
        val interest = intent.getStringExtra("interest") ?: "10.00"
        val cashInHand = intent.getStringExtra("cash_in_hand") ?: "250000"
        // Display-only values default to empty; formatUGX cannot parse an empty string and returns
        // it unchanged, so the view stays blank.
        val perInstallmentAmount = intent.getStringExtra("per_installment_amount") ?: ""
        val downPayment = intent.getStringExtra("down_payment") ?: ""
        val totalAmountToBePaid = intent.getStringExtra("total_amount_to_be_paid") ?: ""
        val fundingType = intent.getStringExtra("funding_type") ?: ""
        val vendorId = intent.getStringExtra("vendor_id") ?: ""
        val numberOfInstallments = intent.getStringExtra("number_of_installments") ?: ""

        val phoneModelText = findViewById<TextView>(R.id.phoneModelText)
        val durationText = findViewById<TextView>(R.id.durationText)
        val paymentPlanText = findViewById<TextView>(R.id.paymentPlanText)
        val installmentText = findViewById<TextView>(R.id.installmentText)
        val downPaymentText = findViewById<TextView>(R.id.downPaymentText)
        val totalAmountText = findViewById<TextView>(R.id.totalAmountText)
        val schedule = findViewById<TextView>(R.id.schedule)

        phoneModelText.text = phoneModel
        // The duration is always shown in months, which matches the fixed duration_unit "month"
        // that sendForm sends.
        durationText.text = duration + " months"
        // Capitalises only the first character, so "weekly" becomes "Weekly".
        val formattedPlan = paymentPlan.replaceFirstChar { it.uppercase() }
        paymentPlanText.text = formattedPlan

        // Formats a numeric amount with thousands separators and a UGX suffix; non-numeric input is returned unchanged
        fun formatUGX(amount: String): String {
            return try {
                // The US locale groups thousands with commas; for example, "1500000" becomes
                // "1,500,000 UGX" and "1234.5" becomes "1,234.5 UGX".
                val formatter = java.text.NumberFormat.getNumberInstance(java.util.Locale.US)
                "${formatter.format(amount.toDouble())} UGX"
            } catch (e: Exception) {
                amount
            }
        }

        // Apply formatting
        installmentText.text = formatUGX(perInstallmentAmount)
        downPaymentText.text = formatUGX(downPayment)
        totalAmountText.text = formatUGX(totalAmountToBePaid)

        // Build the string
        val scheduleText = "$numberOfInstallments $formattedPlan payments of ${installmentText.text}, starting next $formattedPlan after confirmation"

        schedule.text = scheduleText

        val continueButton: Button = findViewById(R.id.btnContinue)
        // Sends the raw intent values, not the formatted display strings.
        continueButton.setOnClickListener {
            // Show data before sending
            Toast.makeText(
                this,
                "Sending:\n$phoneModel\n$phoneAmount\n$duration\n$paymentPlan\n$interest\n$cashInHand",
                Toast.LENGTH_LONG
            ).show()

            // Now send using client
            sendForm(phoneModel, phoneAmount, duration, paymentPlan, interest, cashInHand,fundingType,vendorId)
        }


        // Opens PaymentPlan without extras, and this activity stays on the back stack.
        val editButton: Button = findViewById(R.id.btnContinue2)
        editButton.setOnClickListener {
            // Go to PaymentPlan to edit the plan
            val intent = Intent(this, PaymentPlan::class.java)

            startActivity(intent)
        }

    }

    private fun sendForm(
        phoneModel: String,
        phoneAmount: String,
        duration: String,
        paymentPlan: String,
        interest: String,
        cashInHand: String,
        fundingType: String,
        vendorId: String
    ) {
        // Retrieve access token from SharedPreferences
        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        // A missing token becomes an empty string, so the header is sent as "Bearer " with nothing
        // after it.
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        // Build multipart request body
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_model", phoneModel)
            .addFormDataPart("phone_amount", phoneAmount)
            .addFormDataPart("duration", duration)
            .addFormDataPart("duration_unit", "month")
            .addFormDataPart("payment_plan", paymentPlan)
            .addFormDataPart("interest", interest)
            .addFormDataPart("vendor_id",vendorId )
            .addFormDataPart("cash_in_hand", cashInHand)
            .addFormDataPart("funding_type", fundingType)
            .addFormDataPart("nuovo_device_id", "XXXXXXXXX")
            .build()

        // Build POST request with Authorization header
        val request = Request.Builder()
            .url("${apiBaseUrl("https://api.handsetcredit.example/api")}/devices/register-purchase")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        // Execute async request
        client.newCall(request).enqueue(object : Callback {
            // A network-level failure is shown with the exception message and leaves the user on
            // this screen.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@PlanSummary, "Failed: ${e.message}", Toast.LENGTH_LONG)
                        .show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the callback thread before switching, since reading it is
                // blocking I/O; a null body becomes "".
                val responseBody = response.body?.string() ?: ""

                runOnUiThread {
                    // isSuccessful means an HTTP status of 200 to 299, and unlike login the
                    // response JSON is not inspected here.
                    if (response.isSuccessful) {
                        Toast.makeText(this@PlanSummary, "Success: $responseBody", Toast.LENGTH_LONG)
                            .show()
                        startActivity(Intent(this@PlanSummary, Mainpage::class.java))
                    } else {
                        Toast.makeText(this@PlanSummary, "Error: $responseBody", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        })
    }
}

/*
 * Collects a phone sale's model, price, cash in hand, optional interest and sold-by text, lets the
 * user pick one of three durations and one of three payment frequencies, and posts them as a
 * multipart form to a pricing-breakdown endpoint. Button clicks write each choice into two fields
 * through selectOnlyThisButton, and the Continue handler reads those fields when it builds the
 * request. The network call runs asynchronously on OkHttp's callback thread. Each outcome is
 * passed back to the main thread through runOnUiThread, either as an error message in a toast or
 * as a map of pricing values that is forwarded, with the raw inputs, to PlanSummary.
 */
package com.valdazo.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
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
import org.json.JSONObject

class PaymentPlan : AppCompatActivity() {
    /**
     * One client per activity instance; every pricing request is enqueued on it.
     */
    private val client = OkHttpClient()
    /**
     * Starts as "1" and "weekly", the same values selectOnlyThisButton falls back to, so a
     * Continue before any button click still sends a valid duration and plan.
     */
    private var selectedDuration = "1"
    private var selectedPaymentPlan = "weekly"
    /**
     * Assigned in onCreate before any click listener can fire, so selectOnlyThisButton never reads
     * them uninitialised.
     */
    private lateinit var durationButtons: List<Button>
    private lateinit var paymentPlanButtons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_plan)

        val backArrow = findViewById<ImageView>(R.id.backArrow)
        backArrow.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        val interestLabel = findViewById<TextView>(R.id.interestLabel)
        val interestInput = findViewById<EditText>(R.id.interestInput)
        val phoneModelInput = findViewById<EditText>(R.id.phoneModelInput)
        val phoneAmountInput = findViewById<EditText>(R.id.phoneAmountInput)
        val cashInHandInput = findViewById<EditText>(R.id.cashInHandInput)
        val soldByInput = findViewById<EditText>(R.id.soldbyInput)

        // Get selectedFunding from intent (default to ZAZU if not passed)
        val selectedFunding = intent.getStringExtra("selectedFunding") ?: "ZAZU"
        // Interest is asked for only with RETAILER funding; any other value, including the ZAZU
        // default, hides the field, and the Continue check then skips it.
        if (selectedFunding == "RETAILER") {
            interestLabel.visibility = View.VISIBLE
            interestInput.visibility = View.VISIBLE
        } else {
            interestLabel.visibility = View.GONE
            interestInput.visibility = View.GONE
        }

        // Duration buttons
        val btn1Month = findViewById<Button>(R.id.btn1Month)
        val btn3Months = findViewById<Button>(R.id.btn3Months)
        val btn6Months = findViewById<Button>(R.id.btn6Months)
        durationButtons = listOf(btn1Month, btn3Months, btn6Months)
        // Each listener passes the whole group, so the clicked button is highlighted and its
        // siblings are reset in one pass.
        durationButtons.forEach { button ->
            button.setOnClickListener { selectOnlyThisButton(button, durationButtons, "duration") }
        }

        // Payment plan buttons
        val btnDaily = findViewById<Button>(R.id.btnDaily)
        val btnWeekly = findViewById<Button>(R.id.btnWeekly)
        val btnMonthly = findViewById<Button>(R.id.btnMonthly)
        paymentPlanButtons = listOf(btnDaily, btnWeekly, btnMonthly)
        paymentPlanButtons.forEach { button ->
            button.setOnClickListener { selectOnlyThisButton(button, paymentPlanButtons, "paymentPlan") }
        }

        // Continue button logic
        val btnContinue = findViewById<Button>(R.id.btnContinue)
        // A blank interest is sent as "0", and the same substitution is repeated for the
        // PlanSummary extra so both carry the same value; the sold-by text goes to the API as
        // vendor_id.
        btnContinue.setOnClickListener {
            val phoneModel = phoneModelInput.text.toString()
            val phoneAmount = phoneAmountInput.text.toString()
            val cashInHand = cashInHandInput.text.toString()
            val interest = interestInput.text.toString()
            val soldBy = soldByInput.text.toString()
            // Sold-by is never required, and interest is required only while its field is shown;
            // for example, RETAILER funding with an empty interest shows the toast and sends no
            // request.
            if (phoneModel.isBlank() || phoneAmount.isBlank() || cashInHand.isBlank() || (selectedFunding == "RETAILER" && interest.isBlank())) {
                Toast.makeText(this, "Please fill all required fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Call backend API
            getPricingBreakdown(
                phoneModel, phoneAmount, selectedDuration, selectedFunding, selectedPaymentPlan, if (interest.isBlank()) "0" else interest, soldBy, cashInHand,
                onSuccess = { pricingData ->
                    // Pass all values to PlanSummary activity
                    val intent = Intent(this, PlanSummary::class.java)
                    intent.putExtra("phone_model", pricingData["phone_model"])
                    intent.putExtra("duration", pricingData["duration"])
                    intent.putExtra("payment_plan", pricingData["payment_plan"])
                    intent.putExtra("per_installment_amount", pricingData["per_installment_amount"])
                    intent.putExtra("down_payment", pricingData["down_payment"])
                    intent.putExtra("total_amount_to_be_paid", pricingData["total_amount_to_be_paid"])
                    intent.putExtra("funding_type", pricingData["funding_type"])
                    intent.putExtra("vendor_id", pricingData["vendor_id"])
                    intent.putExtra("number_of_installments", pricingData["number_of_installments"])
                    intent.putExtra("phone_amount", phoneAmount)
                    intent.putExtra("interest", if (interest.isBlank()) "0" else interest)
                    intent.putExtra("cash_in_hand", cashInHand)
                    startActivity(intent)
                },
                onError = { errorMsg ->
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
                }
            )
        }
    }

    /**
     * Restyles every button in the group: the selected one gets the bordered drawable and the rest
     * get the plain container drawable. The type string decides which field is updated, and any
     * other type only changes backgrounds. Example: tapping btn3Months sets selectedDuration to
     * "3" and resets btn1Month and btn6Months.
     */
    private fun selectOnlyThisButton(selected: Button, group: List<Button>, type: String) {
        group.forEach { button ->
            if (button == selected) {
                button.setBackgroundResource(R.drawable.button_rounded_border)
                // Update selected values
                if (type == "duration") {
                    // The else branch keeps the field at its default if a button id outside the
                    // group is passed.
                    selectedDuration = when (button.id) {
                        R.id.btn1Month -> "1"
                        R.id.btn3Months -> "3"
                        R.id.btn6Months -> "6"
                        else -> "1"
                    }
                } else if (type == "paymentPlan") {
                    selectedPaymentPlan = when (button.id) {
                        R.id.btnDaily -> "daily"
                        R.id.btnWeekly -> "weekly"
                        R.id.btnMonthly -> "monthly"
                        else -> "weekly"
                    }
                }
            } else {
                button.setBackgroundResource(R.drawable.rounded_input_container)
            }
        }
    }

    // API call for pricing breakdown
    private fun getPricingBreakdown(
        phoneModel: String,
        phoneAmount: String,
        duration: String,
        selectedFunding: String,
        paymentPlan: String,
        interest: String,
        vendorId: String,
        cashInHand: String,
        onSuccess: (Map<String, String>) -> Unit,
        onError: (String) -> Unit
    ) {
        val sharedPref = getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
        // A missing key or a null result both fall back to the same default, so accessToken is
        // never null when the header is built.
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        // Map selectedFunding to API value
        val fundingType = when (selectedFunding) {
            "RETAILER" -> "retailer_funded"
            "ZAZU" -> "zazu_funded"
            else -> "zazu_funded"
        }

        // Show a toast with all values before sending
        runOnUiThread {
            // Shows every outgoing field, including the funding_type mapped above (any value other
            // than RETAILER becomes zazu_funded), before the request is built; runOnUiThread lets
            // this toast work even if the method is called off the main thread.
            Toast.makeText(
                this,
                """
            phone_model: $phoneModel
            phone_amount: $phoneAmount
            duration: $duration
            payment_plan: $paymentPlan
            interest: $interest
            vendor_id: $vendorId
            cash_in_hand: $cashInHand
            funding_type: $fundingType
            """.trimIndent(),
                Toast.LENGTH_LONG
            ).show()
        }

        // duration_unit is fixed at month, matching the 1, 3 and 6 values set by the duration
        // buttons; all values are sent as the strings typed, with no numeric parsing on the
        // client.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_model", phoneModel)
            .addFormDataPart("phone_amount", phoneAmount)
            .addFormDataPart("duration", duration)
            .addFormDataPart("duration_unit", "month")
            .addFormDataPart("payment_plan", paymentPlan)
            .addFormDataPart("interest", interest)
            .addFormDataPart("vendor_id", vendorId)
            .addFormDataPart("cash_in_hand", cashInHand)
            .addFormDataPart("funding_type", fundingType)
            .build()
        // The base URL comes from apiBaseUrl, called with the literal as its argument, and the
        // bearer header carries the stored token.
        val request = Request.Builder()
            .url("${apiBaseUrl("https://api.lender-app.example/api")}/devices/pricing-breakdown")
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()
        // enqueue returns at once and runs the callback on OkHttp's worker thread, which is why
        // each callback that touches the UI is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures, such as no connection, arrive here, and a null exception
                // message becomes Unknown error.
                runOnUiThread { onError(e.message ?: "Unknown error") }
            }
            override fun onResponse(call: Call, response: Response) {
                // A response body can be read only once, so it is kept as a string for both the
                // error and success branches.
                val responseBodyStr = response.body?.string() ?: ""
                // For a non-2xx status, a JSON error body is shown pretty-printed with a two-space
                // indent; if it does not parse as a JSON object, the status code and raw body are
                // shown instead, for example Request failed: 422 followed by the body text.
                if (!response.isSuccessful) {
                    try {
                        val errorJson = JSONObject(responseBodyStr)
                        runOnUiThread { onError(errorJson.toString(2)) }
                    } catch (e: Exception) {
                        runOnUiThread { onError("Request failed: ${response.code}\n$responseBodyStr") }
                    }
                    return
                }
                try {
                    val jsonObject = JSONObject(responseBodyStr)
                    val results = jsonObject.getJSONObject("results")
                    // phone_model, funding_type and vendor_id are echoed from the request rather
                    // than the response. The other six come from results, and any missing key
                    // makes getString throw into the parsing-error branch, so onSuccess never
                    // receives a partial map.
                    val pricingData = mapOf(
                        "phone_model" to phoneModel,
                        "duration" to results.getString("duration"),
                        "payment_plan" to results.getString("payment_plan"),
                        "per_installment_amount" to results.getString("per_installment_amount"),
                        "down_payment" to results.getString("down_payment"),
                        "total_amount_to_be_paid" to results.getString("total_amount_to_be_paid"),
                        "number_of_installments" to results.getString("number_of_installments"),
                        "funding_type" to fundingType,
                        "vendor_id" to vendorId
                    )
                    // onSuccess builds the intent and starts PlanSummary, and here it runs on the
                    // main thread along with the rest of the UI work.
                    runOnUiThread { onSuccess(pricingData) }
                } catch (e: Exception) {
                    runOnUiThread { onError("Parsing error: ${e.message}") }
                }
            }
        })
    }
}

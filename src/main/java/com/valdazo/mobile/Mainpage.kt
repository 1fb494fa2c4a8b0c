/*
 * Shows the signed-in user's financed device and lets them pay its next instalment, either from
 * their own phone number or from another number confirmed by a one-time code. On start, the user
 * lookup runs first, and its reply triggers the device lookup using the returned user id. Those
 * replies fill the views and leave phoneNumber and installmentId in fields for the pay buttons to
 * read. Five bottom sheets form the pay flow, with an overlay shown while any of them is expanded.
 * A payment request is followed three minutes later by a status check, which opens sheet 4 when
 * the status is paid and sheet 5 otherwise. Every request is enqueued on OkHttp, and each callback
 * moves view changes back onto the main thread with runOnUiThread.
 */
package com.valdazo.mobile

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The lateinit fields are filled by different asynchronous steps. phoneNumber comes from the user
 * reply, installmentId from the device reply, hashedOtp from the OTP send reply, and enteredOtp
 * from the code submit. Reading one before it is set throws, which is why the start and submit
 * handlers check isInitialized first.
 */
class Mainpage : AppCompatActivity() {

    private lateinit var phoneModelText: TextView
    private lateinit var deviceIdText: TextView
    private lateinit var vendorText: TextView
    private lateinit var paidText: TextView
    private lateinit var balanceText: TextView
    private lateinit var datePurchasedText: TextView
    private lateinit var nextPaymentText: TextView
    private lateinit var nextPaymentDateText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var ninNumber: TextView
    private lateinit var userName: TextView
    private lateinit var telltext: TextView


    /**
     * Built on first access from apiBaseUrl with the given default. Every endpoint path in this
     * class is appended to it.
     */
    private val baseUrl by lazy { apiBaseUrl("https://api.installpay.example/api") }
    /**
     * One client serves every request here. Its enqueued calls report back on OkHttp worker
     * threads, not the main thread.
     */
    private val client = OkHttpClient()
    /**
     * The account holder's number from the user reply. It is the payer number sent when paying
     * without an OTP.
     */
    private lateinit var phoneNumber: String
    /**
     * Set to the next instalment's id on the main thread after the device reply. It becomes an
     * empty string when the matched device has no next_installment object.
     */
    private lateinit var installmentId: String
    private lateinit var phoneInput: EditText
    private lateinit var displayAmountText: TextView
    /**
     * Returned by the OTP send call and posted back both to verification and to the other-number
     * payment.
     */
    private  lateinit var hashedOtp: String
    /**
     * The four PIN digits joined at submit. It is read later by payInstallmentFromOtherNumber
     * rather than passed to it.
     */
    private  lateinit var enteredOtp: String

    /**
     * Sheets 1 to 3 are the confirm, other-number and OTP steps, in the order the buttons open
     * them. Sheet 4 is opened on a paid status and sheet 5 otherwise, or from sheet 4's button.
     */
    private lateinit var bottomSheetBehavior1: BottomSheetBehavior<View>
    private lateinit var bottomSheetBehavior2: BottomSheetBehavior<View>
    private lateinit var bottomSheetBehavior3: BottomSheetBehavior<View>
    private lateinit var bottomSheetBehavior4: BottomSheetBehavior<View>
    private lateinit var bottomSheetBehavior5: BottomSheetBehavior<View>
    /**
     * A dimming layer kept visible while any sheet is expanded. Tapping it closes the whole flow.
     */
    private lateinit var overlayView: View

    /**
     * Every view is looked up before fetchUserData runs, because its callbacks write into these
     * fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_page)

        val bottomSheet1 = findViewById<LinearLayout>(R.id.bottomSheet)
        val bottomSheet2 = findViewById<LinearLayout>(R.id.bottomSheet2)
        val bottomSheet3 = findViewById<LinearLayout>(R.id.bottomSheet3)
        val bottomSheet4 = findViewById<LinearLayout>(R.id.bottomSheet4)
        val bottomSheet5 = findViewById<LinearLayout>(R.id.bottomSheet5)

        overlayView = findViewById(R.id.overlayView)

        val btnStart = findViewById<Button>(R.id.btnContinue)
        val btn1 = findViewById<Button>(R.id.btnContinue1)
        val btn2 = findViewById<Button>(R.id.btnContinue2)
        val btn3 = findViewById<Button>(R.id.btnContinue3)
        val btn4 = findViewById<Button>(R.id.btnContinue4)
        val btn5 = findViewById<Button>(R.id.btnContinue5)

        val btnOtherNumber = findViewById<TextView>(R.id.btnotherno)

        // Set height to half screen for bottomSheet1~3, full for 4~5
        val displayMetrics = DisplayMetrics()
        // For example, a 2400-pixel-tall display gives sheets 1 to 3 a height of 1200 pixels and
        // sheets 4 and 5 the full 2400.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val halfScreenHeight = displayMetrics.heightPixels / 2

        bottomSheet1.layoutParams.height = halfScreenHeight
        bottomSheet2.layoutParams.height = halfScreenHeight
        bottomSheet3.layoutParams.height = halfScreenHeight
        bottomSheet4.layoutParams.height = displayMetrics.heightPixels
        bottomSheet5.layoutParams.height = displayMetrics.heightPixels

        // BottomSheetBehavior.from throws if a sheet's parent is not a CoordinatorLayout or the
        // sheet has no bottom sheet behavior, so the layout must provide both.
        bottomSheetBehavior1 = BottomSheetBehavior.from(bottomSheet1)
        bottomSheetBehavior2 = BottomSheetBehavior.from(bottomSheet2)
        bottomSheetBehavior3 = BottomSheetBehavior.from(bottomSheet3)
        bottomSheetBehavior4 = BottomSheetBehavior.from(bottomSheet4)
        bottomSheetBehavior5 = BottomSheetBehavior.from(bottomSheet5)

        userName = findViewById(R.id.userName)
        ninNumber = findViewById(R.id.ninNumber)
        phoneModelText = findViewById(R.id.phoneModelText)
        deviceIdText = findViewById(R.id.deviceIdText)
        vendorText = findViewById(R.id.vendorText)
        paidText = findViewById(R.id.paidText)
        balanceText = findViewById(R.id.balanceText)
        datePurchasedText = findViewById(R.id.datePurchasedText)
        nextPaymentText = findViewById(R.id.nextPaymentText)
        nextPaymentDateText = findViewById(R.id.nextPaymentDateText)
        progressBar = findViewById(R.id.progressBar)
        telltext = findViewById(R.id.telltext)
        phoneInput = findViewById(R.id.phoneInput)
        displayAmountText = findViewById(R.id.dispayamount)

        // Starts the user-then-device chain. The progress bar it shows is hidden by the device
        // step, or by either step's failure path.
        fetchUserData()

        // Runs before sheetCallback is attached. That is why hideAllSheets sets the overlay's
        // visibility itself instead of relying on the callback.
        hideAllSheets()

        listOf(bottomSheetBehavior1, bottomSheetBehavior2, bottomSheetBehavior3, bottomSheetBehavior4, bottomSheetBehavior5).forEach { behavior ->
            behavior.addBottomSheetCallback(sheetCallback)
        }

        btnStart.setOnClickListener {
            // The instalment is known only once the device has been fetched
            if (!::installmentId.isInitialized) {
                Toast.makeText(this, "No installment to pay", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            bottomSheetBehavior1.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // Pays from the account holder's own number stored by the user fetch, with no OTP step.
        btn1.setOnClickListener {
            payInstallment(installmentId,phoneNumber)
        }

        // Swaps the confirm sheet for the sheet where another payer number is entered.
        btnOtherNumber.setOnClickListener {
            bottomSheetBehavior1.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior2.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Sheet 3 opens at once while the OTP request is still in flight. The code cannot be
        // submitted until its reply stores hashedOtp.
        btn2.setOnClickListener {
            val phone = phoneInput.text.toString().trim()
            if (phone.isEmpty()) {
                Toast.makeText(this, "Please enter phone number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            bottomSheetBehavior2.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior3.state = BottomSheetBehavior.STATE_EXPANDED

            requestOtp(phone)
        }

        // Moves from sheet 4 to sheet 5.
        btn4.setOnClickListener {
            bottomSheetBehavior4.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior5.state = BottomSheetBehavior.STATE_EXPANDED

        }
        // Both the last sheet's button and a tap on the overlay reset the flow to all sheets
        // hidden.
        btn5.setOnClickListener { hideAllSheets() }
        overlayView.setOnClickListener { hideAllSheets() }



        // Four single-character fields that together hold the OTP.
        val otp1 = findViewById<EditText>(R.id.pin1)
        val otp2 = findViewById<EditText>(R.id.pin2)
        val otp3 = findViewById<EditText>(R.id.pin3)
        val otp4 = findViewById<EditText>(R.id.pin4)

        // Auto move focus forward
        setupPinEditText(otp1, otp2, null)
        // Each field links to its neighbours. For example, typing a digit into pin2 moves focus to
        // pin3, and pressing delete on an empty pin2 moves focus to pin1 and clears it.
        setupPinEditText(otp2, otp3, otp1)
        setupPinEditText(otp3, otp4, otp2)
        setupPinEditText(otp4, null, otp3)
        // Handle submit
        btn3.setOnClickListener {
            // Empty fields add nothing. Digits 1, 2, an empty field and 4 give "124", whose length
            // of 3 is rejected below.
            val userOtp = otp1.text.toString() + otp2.text.toString() + otp3.text.toString() + otp4.text.toString()
            if (userOtp.length < 4) {
                Toast.makeText(this, "Enter the 4-digit OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Set only when the OTP send reply carried a non-empty hashed_otp.
            if (!::hashedOtp.isInitialized) {
                Toast.makeText(this, "OTP not sent yet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Stored because the follow-up payment after verification reads this field.
            enteredOtp = userOtp
            // The phone number is read from the input again at submit, so the number verified is
            // whatever the field holds now, not necessarily the one the code was sent to.
            verifyOtp(userOtp, hashedOtp, phoneInput.text.toString().trim())

        }

    }

    /**
     * Wires one PIN field to its neighbours. A null next or prev marks the first or last field.
     */
    private fun setupPinEditText(current: EditText, next: EditText?, prev: EditText?) {
        current.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Advances only when the field holds exactly one character, so clearing a field
                // leaves focus in place.
                if (s?.length == 1) {
                    next?.requestFocus()
                }
            }
        })

        // Only a delete key-down on an already empty field is consumed, by returning true.
        // Otherwise false lets the field handle the key itself.
        current.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                if (current.text.isEmpty()) {
                    prev?.requestFocus()
                    prev?.text?.clear()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }


    /**
     * Sets the overlay to gone directly, because when every sheet is already hidden no state
     * changes and sheetCallback would not run.
     */
    private fun hideAllSheets() {
        listOf(bottomSheetBehavior1, bottomSheetBehavior2, bottomSheetBehavior3, bottomSheetBehavior4, bottomSheetBehavior5).forEach {
            it.state = BottomSheetBehavior.STATE_COLLAPSED
            it.state = BottomSheetBehavior.STATE_HIDDEN
        }
        overlayView.visibility = View.GONE
    }

    /**
     * Checks all five behaviours instead of newState. That way, hiding sheet 1 while sheet 2 is
     * expanded still leaves the overlay visible. The behaviours are only read when a callback
     * fires, which happens after onCreate assigned them.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            val anyExpanded = listOf(bottomSheetBehavior1, bottomSheetBehavior2, bottomSheetBehavior3, bottomSheetBehavior4, bottomSheetBehavior5)
                .any { it.state == BottomSheetBehavior.STATE_EXPANDED }
            overlayView.visibility = if (anyExpanded) View.VISIBLE else View.GONE
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    /**
     * The bearer token comes from the MyAppPrefs shared preferences and falls back to an empty
     * string when absent. The same read is repeated by each authorised request below.
     */
    private fun fetchUserData() {
        progressBar.visibility = View.VISIBLE
        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        val request = Request.Builder()
            .url("$baseUrl/users/authenticate")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@Mainpage, "User fetch failed", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A reply with no body returns here without touching any view.
                val body = response.body?.string() ?: return
                // A body that is not JSON becomes an empty object, which then fails the results
                // check below.
                val json = try { JSONObject(body) } catch (e: JSONException) { JSONObject() }
                // Reuses this callback's own failure path to show a toast and hide the progress
                // bar.
                val results = json.optJSONObject("results") ?: return onFailure(call, IOException("No user in the reply"))

                val userId = results.optInt("id", 0)
                val firstName = results.optString("first_name", "")
                val lastName = results.optString("last_name", "")
                // Trimming drops the joining space when one part is missing. First name "A" with
                // an empty last name gives "A".
                val fullName = "$firstName $lastName".trim()
                val nin = results.optString("nin", "")
                // Written on the OkHttp thread before the device request starts. The pay button
                // reads it later.
                phoneNumber = results.optString("phone_number", "")

                runOnUiThread {
                    userName.text = fullName
                    ninNumber.text = "NIN: $nin"
                    telltext.text = "Check $phoneNumber to approve payment"
                }

                // The device list is filtered by this id. A missing id defaults to 0 here.
                fetchDeviceData(userId)
            }
        })
    }

    /**
     * Fetches every device visible to the token and shows only the first one whose user field
     * equals userId.
     */
    private fun fetchDeviceData(userId: Int) {
        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        val request = Request.Builder()
            .url("$baseUrl/devices")
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@Mainpage, "Device fetch failed", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: return
                val json = try { JSONObject(body) } catch (e: JSONException) { JSONObject() }
                val results = json.optJSONArray("results") ?: return onFailure(call, IOException("No devices in the reply"))

                for (i in 0 until results.length()) {
                    val device = results.optJSONObject(i)
                    // A null entry compares as null and is skipped. A device without a user field
                    // reads as 0, so it matches when userId is also 0.
                    if (device?.optInt("user") == userId) {
                        val phoneModel = device.optString("phone_model", "N/A")
                        val deviceId = device.optString("nuovo_device_id", "N/A")
                        val retailerObj = device.optJSONObject("retailer")
                        val retailerName = retailerObj?.optString("business_name", "Unknown") ?: "Unknown"

                        val paid = device.optString("total_amount_paid", "0.0")
                        val total = device.optString("total_amount_to_be_paid", "0.0")

                        // Balance is total minus paid. A total of "150000.00" with paid "50000.00"
                        // gives 100000.0.
                        val paidNum = paid.toDoubleOrNull() ?: 0.0
                        // Balance stays 0 when the total can't be parsed
                        val balance = total.toDoubleOrNull()?.minus(paidNum) ?: 0.0

                        // Keeps only the first ten characters of the timestamp string. Shorter
                        // strings are kept whole.
                        val createdAt = device.optString("created_at", "").take(10)

                        var nextAmount = ""
                        var nextDate = ""
                        var nextInstallmentId = ""

                        // Groups thousands with commas, so 1234567 becomes "1,234,567".
                        val numberFormat = NumberFormat.getNumberInstance(Locale.US)

                        // Without this object, the amount, date and instalment id all stay as
                        // empty strings.
                        val nextInstallment = device.optJSONObject("next_installment")
                        if (nextInstallment != null) {
                            nextAmount = nextInstallment.optString("amount", "0.0")
                            nextDate = nextInstallment.optString("due_date", "").take(10)
                            nextInstallmentId = nextInstallment.optString("id", "")

                            // Format nextAmount to separate thousands
                            try {
                                // Keeps the part before the decimal point, so "25000.50" becomes
                                // "25,000" and the default "0.0" becomes "0". Text that is not a
                                // whole number makes toLong throw, and the raw string is kept.
                                val nextValue = nextAmount.split(".")[0] // remove decimal part if exists
                                val formattedNextAmount = numberFormat.format(nextValue.toLong())
                                nextAmount = formattedNextAmount
                            } catch (e: Exception) {
                                // keep raw if error
                            }
                        }

                        // installmentId is assigned inside this block, so it is only ever set on
                        // the main thread, together with the views.
                        runOnUiThread {
                            phoneModelText.text = phoneModel
                            deviceIdText.text = "DEVICE ID: $deviceId"
                            vendorText.text = "Brought from: $retailerName"
                            displayAmountText.text = nextAmount

                            // Format paid and balance to separate thousands
                            val formattedPaid = numberFormat.format(paid.split(".")[0].toLongOrNull() ?: 0L)
                            // toInt truncates toward zero, so a balance of 99999.9 shows as
                            // "99,999".
                            val formattedBalance = numberFormat.format(balance.toInt())

                            paidText.text = formattedPaid
                            balanceText.text = formattedBalance

                            datePurchasedText.text = createdAt
                            nextPaymentText.text = nextAmount
                            nextPaymentDateText.text = nextDate

                            progressBar.visibility = View.GONE

                            installmentId = nextInstallmentId
                        }
                        // Leaves onResponse after the first match, so the no-device toast below is
                        // skipped.
                        return
                    }
                }
                // Reached when no entry matched, including an empty list.
                runOnUiThread {
                    Toast.makeText(this@Mainpage, "No device found", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.GONE
                }
            }
        })
    }


    /**
     * Posts the payer number as multipart form data to the instalment's pay endpoint. It shows the
     * reply's msg, then schedules a status check three minutes later. The progress bar stays
     * visible through that wait and is hidden by the status check or a failure.
     */
    private fun payInstallment(installmentId: String, phoneNumber: String) {
        progressBar.visibility = View.VISIBLE

        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        val url = "$baseUrl/payments/installments/$installmentId/pay"

        // Create multipart request body
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_number", phoneNumber)
            .build()

        // Build the request
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        // Enqueue the request
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@Mainpage, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                // A missing or unparseable body becomes an empty object, so msg falls back to "No
                // message".
                val jsonResponse = try { JSONObject(responseBody ?: "{}") } catch (e: JSONException) { JSONObject() }
                val msg = jsonResponse.optString("msg", "No message")

                runOnUiThread {
                    Toast.makeText(this@Mainpage, msg, Toast.LENGTH_SHORT).show()

                    // Wait 3 minutes before checking the status
                    Handler(Looper.getMainLooper()).postDelayed({
                        checkInstallmentStatus(installmentId, accessToken)
                    }, 3 * 60 * 1000) // 3 minutes
                }
            }
        })
    }

    /**
     * Same request as payInstallment, plus the hashed code and the code the user typed. It is
     * reached only from a successful verification, after the submit handler has set both fields.
     */
    private fun payInstallmentFromOtherNumber(installmentId: String, phoneNumber: String) {
        progressBar.visibility = View.VISIBLE

        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        val accessToken = sharedPref.getString("access_token", "") ?: ""

        val url = "$baseUrl/payments/installments/$installmentId/pay"

        // Create multipart request body
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("phone_number", phoneNumber)
            .addFormDataPart("hashed_otp", hashedOtp)
            .addFormDataPart("user_given_otp", enteredOtp)
            .build()

        // Build the request
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .post(requestBody)
            .build()

        // Enqueue the request
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@Mainpage, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                val jsonResponse = try { JSONObject(responseBody ?: "{}") } catch (e: JSONException) { JSONObject() }
                val msg = jsonResponse.optString("msg", "No message")

                runOnUiThread {
                    Toast.makeText(this@Mainpage, msg, Toast.LENGTH_SHORT).show()

                    // Wait 3 minutes before checking the status
                    Handler(Looper.getMainLooper()).postDelayed({
                        checkInstallmentStatus(installmentId, accessToken)
                    }, 3 * 60 * 1000) // 3 minutes
                }
            }
        })
    }

    /**
     * Looks up the instalment once and opens sheet 4 or sheet 5 based on its status. Sheets 1 to 3
     * are hidden either way.
     */
    private fun checkInstallmentStatus(installmentId: String, accessToken: String) {
        val url = "$baseUrl/devices/installments/$installmentId"

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $accessToken")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@Mainpage, "Status check failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body?.string()
                val jsonResponse = try { JSONObject(responseBody ?: "{}") } catch (e: JSONException) { JSONObject() }
                // A missing body, non-JSON text or an absent field all yield "unknown", which
                // takes the not-paid branch.
                val status = jsonResponse.optString("status", "unknown")

                runOnUiThread {
                    progressBar.visibility = View.GONE
                    // The comparison ignores case, so "PAID" and "Paid" also count as paid.
                    if (status.lowercase() == "paid") {

                        listOf(bottomSheetBehavior1, bottomSheetBehavior2, bottomSheetBehavior3).forEach { it.state = BottomSheetBehavior.STATE_HIDDEN }
                        bottomSheetBehavior4.state = BottomSheetBehavior.STATE_EXPANDED

                        Toast.makeText(this@Mainpage, "Installment has been paid successfully!", Toast.LENGTH_SHORT).show()
                    } else {
                        listOf(bottomSheetBehavior1, bottomSheetBehavior2, bottomSheetBehavior3).forEach { it.state = BottomSheetBehavior.STATE_HIDDEN }
                        bottomSheetBehavior5.state = BottomSheetBehavior.STATE_EXPANDED
                        Toast.makeText(this@Mainpage, "Installment not paid. Please try again.", Toast.LENGTH_SHORT).show()

                    }
                }
            }
        })
    }

    /**
     * Sends the number to the OTP endpoint as a plain form post with no Authorization header. A
     * non-cancelable dialog blocks the screen until the reply or failure arrives.
     */
    private fun requestOtp(phone: String) {

        val progressDialog = android.app.ProgressDialog(this).apply {
            setMessage("Sending OTP...")
            setCancelable(false)
            show()
        }
        val url = "$baseUrl/otp/send"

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
                    Toast.makeText(this@Mainpage, "Network error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The dismissal is posted to the main thread, while parsing continues on the
                // OkHttp thread.
                runOnUiThread { progressDialog.dismiss() }
                val body = response.body?.string()


                if (body != null) {
                    try {
                        val json = JSONObject(body)
                        val results = json.optJSONObject("results")
                        val hashed = results?.optString("hashed_otp", "")
                        // hashed is null when results is missing and empty when the field is
                        // absent. Both cases keep any hashedOtp stored by an earlier request.
                        if (!hashed.isNullOrEmpty()) {
                            // Assigned from the OkHttp thread. The submit handler reads it on the
                            // main thread.
                            hashedOtp = hashed
                            runOnUiThread {
                                Toast.makeText(this@Mainpage, "OTP sent", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@Mainpage, "Failed to get OTP", Toast.LENGTH_SHORT).show()
                            }
                        }

                    } catch (e: Exception) {
                        // Handle JSON parsing error
                        runOnUiThread {
                            Toast.makeText(this@Mainpage, "Invalid server response", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@Mainpage, "Empty response from server", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        })
    }

    /**
     * Posts the typed code, the hashed code and the phone number as multipart form data. Success
     * is judged only by a 2xx status, and the body is shown raw rather than parsed.
     */
    private fun verifyOtp(userGivenOtp: String, hashedOtp: String, phoneNumber: String) {
        val url = "$baseUrl/otp/verify"

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("user_given_otp", userGivenOtp)
            .addFormDataPart("hashed_otp", hashedOtp)
            .addFormDataPart("phone_number", phoneNumber)
            .build()

        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@Mainpage, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The raw body, or the fallback text, is shown inside the toast below.
                val responseBody = response.body?.string() ?: "No response"

                runOnUiThread {
                    if (response.isSuccessful) {
                        Toast.makeText(this@Mainpage, "OTP Verified: $responseBody", Toast.LENGTH_LONG).show()

                        // Read from the input again, so it matches the submit-time number only if
                        // the field was not edited meanwhile.
                        val phone = phoneInput.text.toString().trim()

                        // Pay the installment from the entered number after verification
                        payInstallmentFromOtherNumber(installmentId, phone)

                    } else {
                        Toast.makeText(this@Mainpage, "Error: $responseBody", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }


}

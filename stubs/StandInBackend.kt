/*
 * Stands in for the app's backend, whose hosts cannot be reached here: an in-memory server on
 * 127.0.0.1 at a free port, built on okhttp's MockWebServer with a Dispatcher, answering the calls
 * the screens make. Mobile money is not rebuilt: a payment request stays pending until test code
 * approves it with approvePayment, as the customer would on the handset. Compiled with the tests;
 * the tests and StartApp point the app at it through the base_url setting.
 */
package com.valdazo.mobile.stubs

import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every request through dispatch, which holds the same lock as addCustomer, addDevice and
 * approvePayment. It parses the body with form and answers the login, OTP and PIN-reset paths
 * without a token. Every other path goes to authorised, which first finds the customer holding the
 * token that login last issued. A thrown Refused becomes a JSON error carrying its status code.
 * OTPs are checked by hashing the phone, the code and a random secret made for each instance, so a
 * hashed_otp issued by one instance fails on another.
 */
class StandInBackend : Dispatcher() {

    class Customer(val id: Int, val phone: String, var pin: String, val firstName: String, val lastName: String, val nin: String) {
        var token: String? = null
        val devices = mutableListOf<Device>()
        var documents: Map<String, String>? = null
    }

    class Installment(val id: Int, val amount: Double, val dueDate: LocalDate) {
        var pendingFrom: String? = null
        var paid = false
    }

    class Device(val id: Int, val user: Int, val fields: Map<String, String>, val price: Price, val createdAt: LocalDateTime) {
        val installments = mutableListOf<Installment>()
        val paid get() = price.downPayment + installments.filter { it.paid }.sumOf { it.amount }
    }

    class Price(val months: Int, val plan: String, val downPayment: Double, val financed: Double, val count: Int) {
        val perInstallment get() = financed / count
        val total get() = downPayment + financed
    }

    private class Refused(val code: Int, val msg: String) : Exception(msg)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val secret = UUID.randomUUID().toString()
    private val customers = mutableListOf<Customer>()
    private val files = mutableMapOf<String, ByteArray>()
    private var nextId = 1

    /** The last code texted to each phone, as its owner would read it. */
    val sentCodes = mutableMapOf<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/api"

    fun start(): StandInBackend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    @Synchronized
    fun addCustomer(phone: String, pin: String, firstName: String, lastName: String, nin: String) =
        Customer(nextId++, phone, pin, firstName, lastName, nin).also { customers += it }

    /** Registers a purchase for the customer, with its instalment schedule, from the app's fields. */
    @Synchronized
    fun addDevice(customer: Customer, fields: Map<String, String>): Device {
        val price = price(fields)
        val now = LocalDateTime.now()
        val device = Device(nextId++, customer.id, fields, price, now)
        for (k in 1..price.count) {
            val due = when (price.plan) {
                "daily" -> now.toLocalDate().plusDays(k.toLong())
                "weekly" -> now.toLocalDate().plusWeeks(k.toLong())
                else -> now.toLocalDate().plusMonths(k.toLong())
            }
            device.installments += Installment(nextId++, price.perInstallment, due)
        }
        customer.devices.add(0, device)
        return device
    }

    /** The customer approves the pending mobile-money request for this instalment. Test code only. */
    @Synchronized
    fun approvePayment(installmentId: Int) {
        val installment = customers.flatMap { it.devices }.flatMap { it.installments }.single { it.id == installmentId }
        check(installment.pendingFrom != null) { "no payment request for instalment $installmentId" }
        installment.paid = true
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl!!.encodedPath.removePrefix("/api")
        val form = form(request)
        val json = when {
            path == "/users/login" -> login(form)
            path == "/otp/send" -> JSONObject().put("results", sendOtp(form.getValue("phone_number")))
            path == "/otp/verify" -> checkOtp(form).let { JSONObject().put("msg", "OTP verified") }
            path == "/users/reset-password" -> resetPin(form)
            else -> authorised(request, path, form)
        }
        MockResponse().setBody(json.toString())
    } catch (e: Refused) {
        MockResponse().setResponseCode(e.code).setBody(JSONObject().put("err", true).put("msg", e.msg).toString())
    }

    private fun authorised(request: RecordedRequest, path: String, form: Map<String, String>): JSONObject {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val customer = customers.firstOrNull { it.token != null && it.token == token } ?: throw Refused(401, "Invalid token")
        val installmentPath = Regex("/(payments|devices)/installments/(\\d+)(/pay)?").matchEntire(path)
        return when {
            path == "/users/authenticate" -> JSONObject().put("results", JSONObject().put("id", customer.id)
                .put("first_name", customer.firstName).put("last_name", customer.lastName)
                .put("nin", customer.nin).put("phone_number", customer.phone))
            path == "/devices" && request.method == "GET" -> JSONObject().put("results", JSONArray(customer.devices.map(::deviceJson)))
            path == "/devices/pricing-breakdown" -> JSONObject().put("results", priceJson(price(form)))
            path == "/devices/register-purchase" -> JSONObject().put("msg", "Purchase registered")
                .put("results", deviceJson(addDevice(customer, form)))
            installmentPath != null -> {
                val id = installmentPath.groupValues[2].toInt()
                val installment = customer.devices.flatMap { it.installments }.firstOrNull { it.id == id }
                    ?: throw Refused(404, "No such installment")
                if (installmentPath.groupValues[3].isEmpty()) {
                    JSONObject().put("id", id).put("status", if (installment.paid) "paid" else "pending")
                } else {
                    pay(customer, installment, form)
                }
            }
            path == "/fundamentals/file-upload" -> {
                val url = "$baseUrl/files/${UUID.randomUUID()}"
                files[url] = form["file"]?.toByteArray(Charsets.ISO_8859_1) ?: throw Refused(400, "No file")
                JSONObject().put("fileUrl", url)
            }
            path == "/users/kyc/doc-upload" -> {
                val documents = listOf("nid_front", "nid_back", "dp").associateWith { form[it] ?: "" }
                if (!documents.values.all { it in files }) throw Refused(400, "Upload the documents first")
                customer.documents = documents
                JSONObject().put("msg", "Documents received")
            }
            else -> throw Refused(404, "Not found: $path")
        }
    }

    private fun login(form: Map<String, String>): JSONObject {
        val customer = customers.firstOrNull { it.phone == form["phone_number"] && it.pin == form["password"] }
            ?: throw Refused(401, "Invalid phone number or PIN")
        customer.token = UUID.randomUUID().toString()
        return JSONObject().put("err", false).put("msg", "Login successful")
            .put("results", JSONObject().put("access_token", customer.token))
    }

    private fun resetPin(form: Map<String, String>): JSONObject {
        checkOtp(form)
        val customer = customers.firstOrNull { it.phone == form["phone_number"] } ?: throw Refused(404, "No such customer")
        val pin = form["password"] ?: ""
        if (!pin.matches(Regex("\\d{4}"))) throw Refused(400, "The PIN must be 4 digits")
        customer.pin = pin
        return JSONObject().put("msg", "PIN reset")
    }

    private fun pay(customer: Customer, installment: Installment, form: Map<String, String>): JSONObject {
        val phone = form["phone_number"] ?: throw Refused(400, "phone_number is required")
        if (phone != customer.phone || form.containsKey("hashed_otp")) checkOtp(form)
        if (installment.paid) throw Refused(400, "Installment already paid")
        installment.pendingFrom = phone
        return JSONObject().put("msg", "Payment request sent to $phone, approve it on the phone")
    }

    private fun sendOtp(phone: String): JSONObject {
        val otp = "%04d".format(random.nextInt(10000))
        sentCodes[phone] = otp
        return JSONObject().put("hashed_otp", hash(phone, otp)).put("otp", otp)
    }

    private fun checkOtp(form: Map<String, String>) {
        val expected = hash(form["phone_number"] ?: "", form["user_given_otp"] ?: "")
        if (form["hashed_otp"] != expected) throw Refused(400, "Invalid OTP")
    }

    private fun hash(phone: String, otp: String) = MessageDigest.getInstance("SHA-256")
        .digest("$secret:$phone:$otp".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun price(form: Map<String, String>): Price {
        fun number(name: String) = form[name]?.toDoubleOrNull() ?: throw Refused(400, "$name is not a number")
        val amount = number("phone_amount")
        val cash = number("cash_in_hand")
        val interest = number("interest")
        val months = form["duration"]?.toIntOrNull()?.takeIf { it > 0 } ?: throw Refused(400, "duration is not a number of months")
        val perMonth = mapOf("daily" to 30, "weekly" to 4, "monthly" to 1)[form["payment_plan"]]
            ?: throw Refused(400, "payment_plan must be daily, weekly or monthly")
        if (amount <= 0 || cash < 0 || interest < 0) throw Refused(400, "Amounts must not be negative")
        if (cash > amount) throw Refused(400, "cash_in_hand is above the phone's price")
        return Price(months, form.getValue("payment_plan"), cash, (amount - cash) * (1 + interest / 100), months * perMonth)
    }

    private fun money(value: Double) = "%.2f".format(value)

    private fun priceJson(price: Price) = JSONObject().put("duration", price.months.toString())
        .put("payment_plan", price.plan).put("per_installment_amount", money(price.perInstallment))
        .put("down_payment", money(price.downPayment)).put("total_amount_to_be_paid", money(price.total))
        .put("number_of_installments", price.count)

    private fun deviceJson(device: Device): JSONObject {
        val next = device.installments.firstOrNull { !it.paid }
        return JSONObject().put("id", device.id).put("user", device.user)
            .put("phone_model", device.fields["phone_model"]).put("nuovo_device_id", device.fields["nuovo_device_id"])
            .put("retailer", JSONObject().put("business_name", device.fields["vendor_id"]))
            .put("total_amount_paid", money(device.paid)).put("total_amount_to_be_paid", money(device.price.total))
            .put("created_at", device.createdAt.toString())
            .put("next_installment", next?.let { JSONObject().put("id", it.id).put("amount", money(it.amount)).put("due_date", it.dueDate.toString()) })
    }

    /** The request's fields, multipart or url-encoded; a file part's bytes are kept as ISO-8859-1 text. */
    private fun form(request: RecordedRequest): Map<String, String> {
        val type = request.getHeader("Content-Type")?.toMediaType() ?: return emptyMap()
        val fields = mutableMapOf<String, String>()
        if (type.subtype == "form-data") {
            MultipartReader(request.body, type.parameter("boundary")!!).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                    val bytes = part.body.readByteArray()
                    fields[name] = String(bytes, if ("filename=" in disposition) Charsets.ISO_8859_1 else Charsets.UTF_8)
                }
            }
        } else {
            for (pair in request.body.readUtf8().split("&").filter { it.isNotEmpty() }) {
                val (key, value) = pair.split("=", limit = 2) + ""
                fields[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
            }
        }
        return fields
    }
}

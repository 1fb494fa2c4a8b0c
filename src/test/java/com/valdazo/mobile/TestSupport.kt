package com.valdazo.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valdazo.mobile.stubs.StandInBackend
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the stand-in backend and points the app at it through the base_url setting. */
fun startBackend(): StandInBackend {
    val backend = StandInBackend().start()
    pointAppAt(backend.baseUrl)
    return backend
}

fun pointAppAt(baseUrl: String) = RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
    .edit().putString("base_url", baseUrl).commit()

/** Points the app at a server that answers every call with an HTML error page, as a failing gateway does. */
fun errorPageServer(): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            MockResponse().setResponseCode(502).setBody("<html><body><h1>502 Bad Gateway</h1></body></html>")
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    pointAppAt(server.url("/api").toString())
    return server
}

/** Each test gets its own stand-in backend with one customer, and the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    lateinit var backend: StandInBackend
    lateinit var customer: StandInBackend.Customer

    @Before
    fun setUp() {
        backend = startBackend()
        customer = backend.addCustomer("0772000111", "4821", "Amina", "Nakato", "CF900123")
    }

    @After
    fun tearDown() = backend.stop()
}

/** Runs the paused main looper, through which the replies reach the screens, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

/** Waits until the screen starts another, and hands on the intent it used. */
fun Activity.waitForNextScreen(): Intent {
    waitUntil { shadowOf(this).peekNextStartedActivity() != null }
    return shadowOf(this).nextStartedActivity
}

fun <T : Activity> open(screen: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.typeCode(code: String) =
    listOf(R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4).forEachIndexed { i, id -> type(id, code.getOrNull(i)?.toString() ?: "") }

/** Logs in through PinActivity as the customer does; gives the intent that opens Mainpage. */
fun logIn(phone: String, pin: String): Intent {
    val pinScreen = open(PinActivity::class.java, Intent().putExtra("phone_number", phone))
    pinScreen.typeCode(pin)
    pinScreen.click(R.id.buttonContinue)
    return pinScreen.waitForNextScreen()
}

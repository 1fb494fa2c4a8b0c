/*
 * Checks the dashboard against a backend that holds one customer and one weekly, three-month
 * purchase added before each test. It shows the customer and device details, the money figures,
 * and the payment flows: from the account's own number with no code, or from another number after
 * a texted code. Mainpage checks payment status three minutes after a request. The tests therefore
 * move the paused main looper's clock forward and let backend.approvePayment stand in for the
 * customer's approval. Failures are covered too: a send that never reached the server, a customer
 * without a device, and a refused token or error page.
 */
package com.valdazo.mobile

import android.os.Looper
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainpageTest : StandInTest() {

    @Before
    fun addDevice() {
        backend.addDevice(customer, mapOf("phone_model" to "Tecno Spark 10", "nuovo_device_id" to "NV-2041",
            "vendor_id" to "Kampala Phones", "phone_amount" to "1200000", "cash_in_hand" to "200000", "interest" to "10",
            "duration" to "3", "payment_plan" to "weekly"))
    }

    private fun openDashboard(): Mainpage {
        // Logs in afresh, so Mainpage's calls carry a token the backend accepts.
        val main = open(Mainpage::class.java, logIn("0772000111", "4821"))
        // The next payment date is filled only once the device reply has arrived, so this marks
        // the dashboard as loaded.
        waitUntil { main.text(R.id.nextPaymentDateText).isNotEmpty() }
        return main
    }

    private fun Mainpage.expanded(sheet: Int): Boolean {
        // Sheet state changes are posted to the paused main looper, so it is run before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return BottomSheetBehavior.from(findViewById<View>(sheet)).state == BottomSheetBehavior.STATE_EXPANDED
    }

    /** Mainpage checks the payment's status three minutes after asking for it. */
    private fun checkStatusAfterThreeMinutes(expectedToast: String) {
        // idleFor advances the paused looper's clock by three minutes, which runs the delayed
        // status check. Its reply then arrives as a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        waitForToast(expectedToast)
    }

    @Test
    fun dashboardShowsTheCustomerAndTheDevice() {
        val main = openDashboard()

        assertEquals("Amina Nakato", main.text(R.id.userName))
        assertEquals("NIN: CF900123", main.text(R.id.ninNumber))
        assertEquals("Tecno Spark 10", main.text(R.id.phoneModelText))
        assertEquals("DEVICE ID: NV-2041", main.text(R.id.deviceIdText))
        assertEquals("Brought from: Kampala Phones", main.text(R.id.vendorText))
        // 1,000,000 financed at 10% over 12 weekly instalments; the cash in hand is paid.
        assertEquals("200,000", main.text(R.id.paidText))
        // The backend reports 200,000 paid and 1,300,000 to be paid (down payment plus financed).
        // The balance expected is the 1,100,000 between them.
        assertEquals("1,100,000", main.text(R.id.balanceText))
        // The backend sends 1,100,000 / 12 as "91666.67", and the dashboard is expected to show
        // only the whole part.
        assertEquals("91,666", main.text(R.id.nextPaymentText))
        assertEquals(LocalDate.now().toString(), main.text(R.id.datePurchasedText))
        // The first weekly instalment is due one week after the purchase, which addDevice records
        // as now.
        assertEquals(LocalDate.now().plusWeeks(1).toString(), main.text(R.id.nextPaymentDateText))
    }

    @Test
    fun payFromTheAccountsOwnNumber() {
        val main = openDashboard()
        val installment = customer.devices[0].installments[0]
        main.click(R.id.btnContinue)
        assertTrue(main.expanded(R.id.bottomSheet))

        main.click(R.id.btnContinue1)
        waitForToast("Payment request sent to 0772000111, approve it on the phone")
        // The account's own number needs no code: the backend skips the OTP check and marks the
        // instalment pending from that number.
        assertEquals("0772000111", installment.pendingFrom)
        // Not approved yet, so the status is still pending and the failure sheet opens.
        checkStatusAfterThreeMinutes("Installment not paid. Please try again.")
        assertTrue(main.expanded(R.id.bottomSheet5))

        // A second request is accepted, as the instalment is still unpaid.
        main.click(R.id.btnContinue1)
        waitForToast("Payment request sent to 0772000111, approve it on the phone")
        backend.approvePayment(installment.id)
        checkStatusAfterThreeMinutes("Installment has been paid successfully!")
        assertTrue(main.expanded(R.id.bottomSheet4))
    }

    @Test
    fun payFromAnotherNumberWithACode() {
        val main = openDashboard()
        val installment = customer.devices[0].installments[0]
        main.click(R.id.btnContinue)
        main.click(R.id.btnotherno)
        assertTrue(main.expanded(R.id.bottomSheet2))
        main.click(R.id.btnContinue2)
        // The blank-number check is local, so the toast is read at once.
        assertEquals("Please enter phone number", ShadowToast.getTextOfLatestToast())

        main.type(R.id.phoneInput, "0755123456")
        main.click(R.id.btnContinue2)
        assertTrue(main.expanded(R.id.bottomSheet3))
        waitForToast("OTP sent")
        main.typeCode("12")
        main.click(R.id.btnContinue3)
        assertEquals("Enter the 4-digit OTP", ShadowToast.getTextOfLatestToast())

        val code = backend.sentCodes.getValue("0755123456")
        // A code that surely differs from the one texted, as in LoginTest.
        main.typeCode("%04d".format((code.toInt() + 1) % 10000))
        main.click(R.id.btnContinue3)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Error: ") }
        // The code is checked before the request is recorded, so a wrong code leaves nothing
        // pending.
        assertNull(installment.pendingFrom)

        main.typeCode(code)
        main.click(R.id.btnContinue3)
        waitForToast("Payment request sent to 0755123456, approve it on the phone")
        assertEquals("0755123456", installment.pendingFrom)
        backend.approvePayment(installment.id)
        checkStatusAfterThreeMinutes("Installment has been paid successfully!")
        assertTrue(main.expanded(R.id.bottomSheet4))
    }

    @Test
    fun anOtpThatWasNeverSentIsNotChecked() {
        val main = openDashboard()
        main.click(R.id.btnContinue)
        main.click(R.id.btnotherno)
        main.type(R.id.phoneInput, "0755123456")
        // With the backend stopped, the send fails and Mainpage never receives a hashed code.
        backend.stop()
        main.click(R.id.btnContinue2)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Network error: ") }
        main.typeCode("1234")
        main.click(R.id.btnContinue3)
        // Shown at once: with no hashed code, the typed code is refused on the screen and no
        // request is made.
        assertEquals("OTP not sent yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCustomerWithoutADeviceIsToldSoAndCannotPay() {
        // A second customer who bought nothing, so the device list comes back empty.
        backend.addCustomer("0772000222", "1357", "Okello", "Peter", "CM800456")
        val main = open(Mainpage::class.java, logIn("0772000222", "1357"))
        waitForToast("No device found")
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)

        main.click(R.id.btnContinue)
        assertEquals("No installment to pay", ShadowToast.getTextOfLatestToast())
        // No sheet opens when there is nothing to pay.
        assertFalse(main.expanded(R.id.bottomSheet))
    }

    @Test
    fun aRefusedTokenOrAnErrorPageEndsTheLoading() {
        val refused = open(Mainpage::class.java) // no token saved: the backend refuses the call
        waitForToast("User fetch failed")
        assertEquals(View.GONE, refused.findViewById<View>(R.id.progressBar).visibility)

        // Clears the first toast, so the same text must be shown again by the second screen.
        ShadowToast.reset()
        // The error-page server replaces base_url; the backend started by setUp keeps running but
        // gets no calls.
        errorPageServer().use {
            val main = open(Mainpage::class.java)
            waitForToast("User fetch failed")
            assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        }
    }
}

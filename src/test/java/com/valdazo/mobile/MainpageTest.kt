package com.valdazo.mobile

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class MainpageTest : StandInTest() {

    @Before
    fun addDevice() {
        backend.addDevice(customer, mapOf("phone_model" to "Tecno Spark 10", "nuovo_device_id" to "NV-2041",
            "vendor_id" to "Kampala Phones", "phone_amount" to "1200000", "cash_in_hand" to "200000", "interest" to "10",
            "duration" to "3", "payment_plan" to "weekly"))
    }

    @Test
    fun dashboardShowsTheCustomerAndTheDevice() {
        val main = open(Mainpage::class.java, logIn("0772000111", "4821"))
        waitUntil { main.text(R.id.nextPaymentDateText).isNotEmpty() }

        assertEquals("Amina Nakato", main.text(R.id.userName))
        assertEquals("NIN: CF900123", main.text(R.id.ninNumber))
        assertEquals("Tecno Spark 10", main.text(R.id.phoneModelText))
        assertEquals("DEVICE ID: NV-2041", main.text(R.id.deviceIdText))
        assertEquals("Brought from: Kampala Phones", main.text(R.id.vendorText))
        // 1,000,000 financed at 10% over 12 weekly instalments; the cash in hand is paid.
        assertEquals("200,000", main.text(R.id.paidText))
        assertEquals("1,100,000", main.text(R.id.balanceText))
        assertEquals("91,666", main.text(R.id.nextPaymentText))
        assertEquals(LocalDate.now().toString(), main.text(R.id.datePurchasedText))
        assertEquals(LocalDate.now().plusWeeks(1).toString(), main.text(R.id.nextPaymentDateText))
    }
}

/*
 * Confirms a retailer-funded, one-month daily plan from its summary. Editing returns to
 * PaymentPlan, while confirming registers the purchase and opens Mainpage. The test then checks
 * that the backend stored the typed values and that the dashboard shows the new device.
 */
package com.valdazo.mobile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlanSummaryTest : StandInTest() {

    @Test
    fun confirmingThePlanRegistersWhatTheCustomerTyped() {
        val toMain = logIn("0772000111", "4821")
        val plan = open(PaymentPlan::class.java, Intent().putExtra("selectedFunding", "RETAILER")).fill("900000", "150000", "12.5")
        plan.click(R.id.btn1Month)
        plan.click(R.id.btnDaily)
        plan.click(R.id.btnContinue)
        val summary = open(PlanSummary::class.java, plan.waitForNextScreen())

        summary.click(R.id.btnContinue2)
        // Editing goes straight back without a request, so no wait is needed.
        assertEquals(PaymentPlan::class.java.name, shadowOf(summary).nextStartedActivity.component?.className)

        summary.click(R.id.btnContinue)
        assertEquals(Mainpage::class.java.name, summary.waitForNextScreen().component?.className)
        val fields = customer.devices.single().fields
        // The single device exists only because of this confirm: setUp registers none.
        assertEquals(listOf("900000", "150000", "12.5", "daily", "1"),
            listOf("phone_amount", "cash_in_hand", "interest", "payment_plan", "duration").map { fields[it] })

        val main = open(Mainpage::class.java, toMain)
        waitUntil { main.text(R.id.phoneModelText).isNotEmpty() }
        assertEquals("Tecno Spark 10", main.text(R.id.phoneModelText))
        // Nothing is paid yet, so paid is the 150,000 cash in hand.
        assertEquals("150,000", main.text(R.id.paidText))
    }
}

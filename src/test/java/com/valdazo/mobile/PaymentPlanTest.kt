/*
 * Checks PaymentPlan's local rules (interest shown only for retailer funding, required fields, one
 * highlighted duration) and FundingDevice's hand-off of the choice. It then quotes real plans
 * through the backend's pricing-breakdown, for both kinds of funding and for a cash figure the
 * backend refuses. fill() and shown() are shared with PlanSummaryTest; they type into every plan
 * input and read every summary field.
 */
package com.valdazo.mobile

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PaymentPlanTest : StandInTest() {

    private fun open(funding: String) = open(PaymentPlan::class.java, Intent().putExtra("selectedFunding", funding))

    @Test
    fun interestShowsOnlyForRetailerFunding() {
        assertEquals(View.VISIBLE, open("RETAILER").findViewById<View>(R.id.interestInput).visibility)
        assertEquals(View.VISIBLE, open("RETAILER").findViewById<View>(R.id.interestLabel).visibility)
        assertEquals(View.GONE, open("ZAZU").findViewById<View>(R.id.interestInput).visibility)
    }

    @Test
    fun blankRequiredFieldIsRefused() {
        // Interest left blank under RETAILER counts as a missing required field. The check is
        // local, so the toast is read at once.
        open("RETAILER").fill("600000", "100000", "").click(R.id.btnContinue)
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingADurationHighlightsItAlone() {
        val plan = open("ZAZU")
        val buttons = listOf(R.id.btn1Month, R.id.btn3Months, R.id.btn6Months).map { plan.findViewById<Button>(it) }
        buttons[1].performClick()
        // Each duration button's background is a GradientDrawable whose colour marks the
        // selection; only the tapped one must be teal_200.
        val colours = buttons.map { (it.background as GradientDrawable).color!!.defaultColor }
        val selected = plan.getColor(R.color.teal_200)
        assertEquals(listOf(false, true, false), colours.map { it == selected })
    }

    @Test
    fun fundingChoiceIsHandedOnToThePlan() {
        for ((card, funding) in listOf(R.id.cardZazu to "ZAZU", R.id.cardRetailer to "RETAILER")) {
            val screen = open(FundingDevice::class.java)
            screen.click(card)
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(PaymentPlan::class.java.name, next.component?.className)
            assertEquals(funding, next.getStringExtra("selectedFunding"))
        }
    }

    @Test
    fun quoteAPlanForEitherFunding() {
        // Logs in first, so the pricing call carries a token.
        logIn("0772000111", "4821")
        // ZAZU hides the interest field, and the quote matches interest 0. The 1,000,000 left
        // after 200,000 cash is spread over 3 months × 4 = 12 weekly payments of 83,333.33, and
        // the total is 1,200,000.
        val zazu = open("ZAZU").fill("1200000", "200000", "")
        zazu.click(R.id.btn3Months)
        zazu.click(R.id.btnWeekly)
        zazu.click(R.id.btnContinue)
        val summary = open(PlanSummary::class.java, zazu.waitForNextScreen())
        assertEquals(listOf("Tecno Spark 10", "3 months", "Weekly", "83,333.33 UGX", "200,000 UGX", "1,200,000 UGX",
            "12 Weekly payments of 83,333.33 UGX, starting next Weekly after confirmation"), summary.shown())

        // Ten percent on the 1,000,000 financed makes 1,100,000. That is 6 monthly payments of
        // 183,333.33, and with the 200,000 down the total is 1,300,000.
        val retailer = open("RETAILER").fill("1200000", "200000", "10")
        retailer.click(R.id.btn6Months)
        retailer.click(R.id.btnMonthly)
        retailer.click(R.id.btnContinue)
        assertEquals(listOf("Tecno Spark 10", "6 months", "Monthly", "183,333.33 UGX", "200,000 UGX", "1,300,000 UGX",
            "6 Monthly payments of 183,333.33 UGX, starting next Monthly after confirmation"),
            open(PlanSummary::class.java, retailer.waitForNextScreen()).shown())

        // Cash of 1,500,000 above the 1,200,000 price is refused by the backend with 400. The
        // toast carries its message, and no screen starts.
        val unpriceable = open("RETAILER").fill("1200000", "1500000", "10")
        unpriceable.click(R.id.btnContinue)
        waitUntil { ShadowToast.getTextOfLatestToast().contains("cash_in_hand is above the phone's price") }
        assertNull(shadowOf(unpriceable).nextStartedActivity)
    }
}

/**
 * Fills every plan input with the model and seller fixed, so tests vary only price, cash and
 * interest. The interest field is typed into even when hidden.
 */
fun PaymentPlan.fill(price: String, cashInHand: String, interest: String): PaymentPlan {
    type(R.id.phoneModelInput, "Tecno Spark 10")
    type(R.id.phoneAmountInput, price)
    type(R.id.cashInHandInput, cashInHand)
    type(R.id.interestInput, interest)
    type(R.id.soldbyInput, "Kampala Phones")
    return this
}

/**
 * Reads the summary's seven text fields in a fixed order, for one list comparison.
 */
fun PlanSummary.shown() = listOf(R.id.phoneModelText, R.id.durationText, R.id.paymentPlanText, R.id.installmentText,
    R.id.downPaymentText, R.id.totalAmountText, R.id.schedule).map { text(it) }

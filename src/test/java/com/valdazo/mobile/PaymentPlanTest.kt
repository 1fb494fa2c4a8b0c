package com.valdazo.mobile

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentPlanTest {

    private fun open(funding: String): PaymentPlan {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentPlan::class.java).putExtra("selectedFunding", funding)
        return Robolectric.buildActivity(PaymentPlan::class.java, intent).setup().get()
    }

    @Test
    fun interestShowsOnlyForRetailerFunding() {
        assertEquals(View.VISIBLE, open("RETAILER").findViewById<View>(R.id.interestInput).visibility)
        assertEquals(View.VISIBLE, open("RETAILER").findViewById<View>(R.id.interestLabel).visibility)
        assertEquals(View.GONE, open("ZAZU").findViewById<View>(R.id.interestInput).visibility)
    }

    @Test
    fun blankRequiredFieldIsRefused() {
        val plan = open("RETAILER")
        plan.findViewById<EditText>(R.id.phoneModelInput).setText("Tecno Spark 10")
        plan.findViewById<EditText>(R.id.phoneAmountInput).setText("600000")
        plan.findViewById<EditText>(R.id.cashInHandInput).setText("100000")
        plan.findViewById<Button>(R.id.btnContinue).performClick()
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingADurationHighlightsItAlone() {
        val plan = open("ZAZU")
        val buttons = listOf(R.id.btn1Month, R.id.btn3Months, R.id.btn6Months).map { plan.findViewById<Button>(it) }
        buttons[1].performClick()
        val colours = buttons.map { (it.background as GradientDrawable).color!!.defaultColor }
        val selected = plan.getColor(R.color.teal_200)
        assertEquals(listOf(false, true, false), colours.map { it == selected })
    }

    @Test
    fun fundingChoiceIsHandedOnToThePlan() {
        for ((card, funding) in listOf(R.id.cardZazu to "ZAZU", R.id.cardRetailer to "RETAILER")) {
            val screen = Robolectric.buildActivity(FundingDevice::class.java).setup().get()
            screen.findViewById<LinearLayout>(card).performClick()
            val next = shadowOf(screen).nextStartedActivity
            assertEquals(PaymentPlan::class.java.name, next.component?.className)
            assertEquals(funding, next.getStringExtra("selectedFunding"))
        }
    }
}

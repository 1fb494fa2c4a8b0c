/*
 * Lets the customer choose who funds the phone. Tapping either card starts PaymentPlan with
 * selectedFunding set to "ZAZU" or "RETAILER", the value PaymentPlanTest shows deciding whether
 * the interest field appears.
 */
package com.valdazo.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The customer picks who funds the phone, Zazu or the retailer, and goes on to PaymentPlan with it.
 */
class FundingDevice : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.funding_device)

        val backArrow = findViewById<ImageView>(R.id.backArrow)
        // Goes through the dispatcher, so the arrow acts like the system back button.
        backArrow.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        findViewById<LinearLayout>(R.id.cardZazu).setOnClickListener { openPaymentPlan("ZAZU") }
        findViewById<LinearLayout>(R.id.cardRetailer).setOnClickListener { openPaymentPlan("RETAILER") }
    }

    private fun openPaymentPlan(selectedFunding: String) {
        val intent = Intent(this, PaymentPlan::class.java)
        intent.putExtra("selectedFunding", selectedFunding)
        startActivity(intent)
    }
}

/*
 * Asks only for the phone number and checks only that it is not blank. It then hands the number to
 * PinActivity as the phone_number extra, and the PIN and the network call happen there.
 */
package com.valdazo.mobile

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: the customer types the phone number, then PinActivity asks for the PIN.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val phoneInput = findViewById<EditText>(R.id.phone_input)
        findViewById<Button>(R.id.buttonContinue).setOnClickListener {
            // Trimmed, so a number typed with spaces around it is passed on bare, and spaces alone
            // count as empty.
            val phoneNumber = phoneInput.text.toString().trim()
            if (phoneNumber.isEmpty()) {
                Toast.makeText(this, "Please enter your phone number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val intent = Intent(this, PinActivity::class.java)
            intent.putExtra("phone_number", phoneNumber)
            startActivity(intent)
        }
    }
}

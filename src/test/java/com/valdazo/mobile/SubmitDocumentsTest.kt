/*
 * Uploads the three identity pictures by picking a file for each card, then submits them together.
 * It checks that Next is refused before all three are done, and that the backend then holds three
 * distinct uploaded files under the expected keys.
 */
package com.valdazo.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SubmitDocumentsTest : StandInTest() {

    @Test
    fun eachPickUploadsThenNextSubmitsTheThree() {
        logIn("0772000111", "4821")
        val screen = open(SubmitDocuments::class.java)
        screen.click(R.id.btnNext)
        assertEquals("Please upload all images first", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)

        // A real file in the cache dir, so the app can open the Uri handed back.
        val image = File(screen.cacheDir, "id.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        for ((card, status) in listOf(R.id.idFrontCard to R.id.idFrontStatus, R.id.idBackCard to R.id.idBackStatus, R.id.selfieCard to R.id.selfieStatus)) {
            screen.click(card)
            val pick = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, pick.action)
            // Returns the file as if chosen in the chooser; the test then waits until that card's
            // status reads Completed.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            waitUntil { screen.text(status) == "Completed" }
        }

        screen.click(R.id.btnNext)
        assertEquals(FundingDevice::class.java.name, screen.waitForNextScreen().component?.className)
        // The backend accepts these only if each is a URL it issued on upload, so this also proves
        // the uploads came first.
        assertEquals(setOf("nid_front", "nid_back", "dp"), customer.documents?.keys)
        // Three distinct values show that each pick was uploaded separately and got its own file
        // URL.
        assertEquals(3, customer.documents?.values?.toSet()?.size)
    }
}

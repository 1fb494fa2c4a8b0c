/*
 * Launches whichever activity the manifest names as launcher, against a freshly started backend
 * with one customer. It prints the visible text of the first screen by walking the view tree, then
 * stops the backend.
 */
package com.valdazo.mobile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does, under Robolectric, against the stand-in backend (README):
 * `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`. Not named *Test, so that
 * `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = startBackend()
        backend.addCustomer("0772000111", "4821", "Amina", "Nakato", "CF900123")
        println("Stand-in backend at ${backend.baseUrl}; customer: phone 0772000111, PIN 4821")

        val app = RuntimeEnvironment.getApplication()
        // Taken from the package manager, so the printed screen follows the manifest rather than a
        // class named here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("${screen.javaClass.simpleName} shows:")
        show(screen.window.decorView)
        backend.stop()
    }

    private fun show(view: View) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown) return
        // Buttons and inputs are TextViews too, and an empty one prints its hint instead.
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}

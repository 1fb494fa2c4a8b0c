package com.valdazo.mobile

import android.content.Context

/**
 * The backend's base URL: the string base_url in MyAppPrefs, where access_token lives too, or else
 * the calling screen's own host.
 */
fun Context.apiBaseUrl(ownHost: String): String =
    getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getString("base_url", null) ?: ownHost

/*
 * Collects three identity images (ID front, ID back and a selfie) and submits their server URLs
 * for verification. Each card opens the system image picker; the chosen image is copied into the
 * cache directory and uploaded at once, and the URL returned by the server is kept in a field.
 * Pressing next checks that all three URLs are set, then posts them as a form and opens
 * FundingDevice on success. Both requests carry the bearer token read from shared preferences in
 * onCreate, so onCreate must run before any upload.
 */
package com.valdazo.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

class SubmitDocuments : AppCompatActivity() {
    
    private lateinit var idFrontStatus: TextView
    private lateinit var idBackStatus: TextView
    private lateinit var selfieStatus: TextView
    /**
     * These files are assigned after a pick, but submission reads the URL fields below instead.
     */
    private var idFrontFile: File? = null
    private var idBackFile: File? = null
    private var selfieFile: File? = null

    /**
     * Each request code routes a picker result back to its card in onActivityResult, so the three
     * values must stay distinct.
     */
    private val PICK_ID_FRONT = 100
    private val PICK_ID_BACK = 101
    private val PICK_SELFIE = 102
    /**
     * Each URL stays null until an upload for that image succeeds, and submitAllImages refuses to
     * run while any of them is null.
     */
    private var uploadedIdFrontUrl: String? = null
    private var uploadedIdBackUrl: String? = null
    private var uploadedSelfieUrl: String? = null
    lateinit var accessToken: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.submit_documents)

        val sharedPref = getSharedPreferences("MyAppPrefs", MODE_PRIVATE)
        // A missing key gives an empty token, which is still sent in the Authorization header.
        accessToken = sharedPref.getString("access_token", "") ?: ""

        val backBtn = findViewById<ImageView>(R.id.backArrow)
        backBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        idFrontStatus = findViewById(R.id.idFrontStatus)
        idBackStatus = findViewById(R.id.idBackStatus)
        selfieStatus = findViewById(R.id.selfieStatus)

        findViewById<LinearLayout>(R.id.idFrontCard).setOnClickListener {
            pickImage(PICK_ID_FRONT)
        }
        findViewById<LinearLayout>(R.id.idBackCard).setOnClickListener {
            pickImage(PICK_ID_BACK)
        }
        findViewById<LinearLayout>(R.id.selfieCard).setOnClickListener {
            pickImage(PICK_SELFIE)
        }

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            submitAllImages()
        }
    }

    private fun pickImage(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        // The request code passed here comes back unchanged in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select Image"), requestCode)
    }

    // Copies the picked content into a temporary file in the cache directory
    private fun getFileFromUri(uri: Uri): File {
        val inputStream: InputStream = contentResolver.openInputStream(uri)
            ?: throw Exception("Cannot open input stream")
        // The timestamp keeps repeated picks apart, but two picks in the same millisecond would
        // share a name and the second would overwrite the first. The extension is always .jpg,
        // whatever the real image type.
        val tempFile = File(cacheDir, "temp_${System.currentTimeMillis()}.jpg")
        // use closes both streams even if the copy throws.
        inputStream.use { input ->
            FileOutputStream(tempFile).use { output -> input.copyTo(output) }
        }
        return tempFile
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result without data, changes nothing, so the earlier status and
        // URL stay as they were.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data ?: return
            val file = try { getFileFromUri(uri) } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                return
            }
            // An unknown request code falls through: the temp file has been written but is not
            // uploaded.
            when (requestCode) {
                PICK_ID_FRONT -> {
                    idFrontFile = file
                    // The callback runs only after a successful response, so the card shows
                    // "Completed" only then, and picking again replaces the stored URL.
                    uploadImage(file) { fileUrl ->
                        uploadedIdFrontUrl = fileUrl
                        idFrontStatus.text = "Completed"
                    }
                }
                PICK_ID_BACK -> {
                    idBackFile = file
                    uploadImage(file) { fileUrl ->
                        uploadedIdBackUrl = fileUrl
                        idBackStatus.text = "Completed"
                    }
                }
                PICK_SELFIE -> {
                    selfieFile = file
                    uploadImage(file) { fileUrl ->
                        uploadedSelfieUrl = fileUrl
                        selfieStatus.text = "Completed"
                    }
                }
            }
        }
    }

    /**
     * The coroutine runs on the main thread and only the blocking execute moves to IO, so
     * onSuccess and the toasts run on the main thread. The job is cancelled when the activity is
     * destroyed.
     */
    private fun uploadImage(file: File, onSuccess: (String) -> Unit) {
        lifecycleScope.launch {
            try {
                val client = OkHttpClient()
                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        file.name,
                        file.asRequestBody("image/*".toMediaType())
                    )
                    .build()

                val request = Request.Builder()
                    .url("${apiBaseUrl("https://api.service.example/api")}/fundamentals/file-upload")
                    .header("Authorization", "Bearer $accessToken")
                    .post(requestBody)
                    .build()

                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute()
                }

                if (response.isSuccessful) {
                    // An empty body makes JSONObject throw, which lands in the catch below. A
                    // missing fileUrl key yields an empty string, which is not null and so passes
                    // the check in submitAllImages.
                    val responseData = JSONObject(response.body?.string() ?: "")
                    val fileUrl = responseData.optString("fileUrl")
                    onSuccess(fileUrl)
                    Toast.makeText(this@SubmitDocuments, "Upload successful", Toast.LENGTH_SHORT).show()
                } else {
                    withContext(Dispatchers.IO) { response.close() }
                    Toast.makeText(this@SubmitDocuments, "Upload failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Network and JSON errors both end here as a toast, and the stored URL keeps its
                // old value.
                Toast.makeText(this@SubmitDocuments, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun submitAllImages() {
        // Submission needs all three uploads to have succeeded, in any order.
        if (uploadedIdFrontUrl == null || uploadedIdBackUrl == null || uploadedSelfieUrl == null) {
            Toast.makeText(this, "Please upload all images first", Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            try {
                val client = OkHttpClient()
                // nid_front, nid_back and dp carry the front, back and selfie URLs respectively.
                val formBody = FormBody.Builder()
                    .add("nid_front", uploadedIdFrontUrl!!)
                    .add("nid_back", uploadedIdBackUrl!!)
                    .add("dp", uploadedSelfieUrl!!)
                    .build()

                val request = Request.Builder()
                    .url("${apiBaseUrl("https://api.service.example/api")}/users/kyc/doc-upload")
                    .header("Authorization", "Bearer $accessToken")
                    .post(formBody)
                    .build()

                // Only the status is read, so the reply is closed at once
                val response = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().also { it.close() }
                }

                if (response.isSuccessful) {
                    Toast.makeText(this@SubmitDocuments, "Documents submitted successfully", Toast.LENGTH_SHORT).show()
                    // The activity is not finished, so going back returns to this screen.
                    startActivity(Intent(this@SubmitDocuments, FundingDevice::class.java))
                } else {
                    Toast.makeText(this@SubmitDocuments, "Submission failed", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@SubmitDocuments, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

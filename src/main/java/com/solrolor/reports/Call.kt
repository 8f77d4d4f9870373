/*
 * Collects a ten-character phone number, asks the backend to start verification for it, and hands
 * off to EnterCode to finish sign-in. Clicking the call button validates the field through
 * getPhoneNumber, then posts the number with a "7" prefix to phone_reg/request/ through the queue
 * from RequestQueueManager. On success it launches EnterCode for a result with request code 2.
 * When EnterCode returns RESULT_OK, onActivityResult hands that result to this activity's own
 * caller and closes, so a completed verification closes both screens.
 */
package com.solrolor.reports

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.HashMap

class Call : AppCompatActivity() {
    private val TAG = "Winter_CallActivity"

    fun getTag(): String {
        return TAG
    }

    /**
     * Only request code 2 combined with RESULT_OK closes this screen; a cancelled or failed
     * EnterCode leaves it open so the user can request again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        val callButton = findViewById<Button>(R.id.call)
        callButton.setOnClickListener {
            val phoneNumber = getPhoneNumber()
            // A null number means validation failed, so the error is shown on the surrounding
            // layout and no request is sent.
            if (phoneNumber == null) {
                val phoneLayout: TextInputLayout = findViewById<TextInputLayout>(R.id.phone_layout)
                phoneLayout.error = getString(R.string.fui_invalid_phone_number)
            }
            else {
                // The dialog cannot be cancelled, so it stays up until one of the two Volley
                // listeners below dismisses it.
                var progressDialog = ProgressDialog(this)
                progressDialog.setTitle("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430")
                progressDialog.setMessage("\u041d\u0443\u0436\u043d\u043e \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043e\u0436\u0434\u0430\u0442\u044c...")
                progressDialog.setCancelable(false)
                progressDialog.show()
                Log.d(TAG, "Try to get incoming call")
                val urlBuilder = ReportUrlBuilder(applicationContext)
                val url = urlBuilder.baseUrl()+"phone_reg/request/"
                // For example "9001234567" becomes "79001234567"; this same string is posted here
                // and handed to EnterCode, which sends it again alongside the code.
                val fullPhoneNumber = "7"+phoneNumber
                val postRequest : StringRequest = object : StringRequest(
                    Request.Method.POST, url,
                    Response.Listener<String> { response ->
                        progressDialog.dismiss()
                        Log.d(TAG, "Successfully get incoming call")
                        // The full number travels as the phoneNumber extra, which EnterCode reads
                        // without a null check.
                        val intent = Intent(this, EnterCode::class.java)
                        intent.putExtra("phoneNumber", fullPhoneNumber)
                        startActivityForResult(intent, 2)
                    },
                    Response.ErrorListener { error ->
                        Log.d(TAG, "Error in get incoming call")
                        Log.d(TAG, error.toString())
                        progressDialog.dismiss()
                        Toast.makeText(this, "\u0414\u0430\u043d\u043d\u044b\u0439 \u0432\u0438\u0434 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", Toast.LENGTH_SHORT).show()
                    }
                )  {
                    // Volley builds the POST body from getParams, so the number arrives
                    // form-encoded under the phone_number key.
                    override fun getParams(): Map<String, String> {
                        val params = HashMap<String, String>()
                        params.put("phone_number", fullPhoneNumber)
                        return params
                    }
                }
                RequestQueueManager.getInstance(this).addToRequestQueue(postRequest)
            }
        }
    }

    private fun getPhoneNumber(): String? {
        val phoneNumberEditText = findViewById<TextInputEditText>(R.id.phone_number)
        val number = phoneNumberEditText.text.toString()
        // Only a length of exactly ten passes; empty text or any other length returns null, and
        // the characters themselves are not checked here.
        if (TextUtils.isEmpty(number) || number.length != 10) {
            return null
        }
        return number
    }
}

/*
 * Second step of phone sign-in: takes the number passed by Call, waits for a four-character
 * confirmation code, and exchanges it for a Firebase session. A text watcher on the code field
 * posts phone_number and code to phone_reg/response/ as soon as the field holds exactly four
 * characters. If the response JSON carries a token, FirebaseAuth signs in with it as a custom
 * token. Only a successful sign-in sets RESULT_OK and finishes, which Call relays to its own
 * caller; every other outcome shows a toast and leaves this screen open for another try.
 */
package com.solrolor.reports

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import java.util.HashMap
import org.json.JSONObject

class EnterCode : AppCompatActivity() {
    private val TAG = "Winter_EnterCodeActivit"

    fun getTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extras must be present, since the non-null assertion throws when this activity is
        // started without them; the number is read under the same phoneNumber key that Call
        // writes.
        val bundle: Bundle = intent.extras!!
        val phoneNumber = bundle.getString("phoneNumber")

        setContentView(R.layout.activity_enter_code)

        val confirmationCodeEditText = findViewById<TextInputEditText>(R.id.confirmation_code)
        confirmationCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            }

            // Runs after every edit, so a request is sent each time the text reaches exactly four
            // characters; shorter or longer input sends nothing, and editing back to four sends
            // again.
            override fun afterTextChanged(editable: Editable) {
                val code = confirmationCodeEditText.text?.toString()
                if (code != null && code.length == 4) {
                    var progressDialog = ProgressDialog(this@EnterCode)
                    progressDialog.setTitle("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430")
                    progressDialog.setMessage("\u041d\u0443\u0436\u043d\u043e \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043e\u0436\u0434\u0430\u0442\u044c...")
                    progressDialog.setCancelable(false)
                    progressDialog.show()
                    Log.d(TAG, "Try to send code")
                    val urlBuilder = ReportUrlBuilder(applicationContext)
                    val url = urlBuilder.baseUrl()+"phone_reg/response/"
                    val postRequest : StringRequest = object : StringRequest(
                        Request.Method.POST, url,
                        Response.Listener<String> { response ->
                            Log.d(TAG, "Successfully code sent")
                            progressDialog.dismiss()
                            // A body that is not valid JSON becomes an empty object instead of
                            // throwing, so it falls into the no-token branch below.
                            val data_json = runCatching { JSONObject(response) }.getOrDefault(JSONObject())
                            // Success depends only on the token key being present; a successful
                            // HTTP response without it is reported to the user as a failed code.
                            if (data_json.has("token")) {
                                val token = data_json.getString("token")
                                val auth = FirebaseAuth.getInstance()
                                // Sign-in completes asynchronously, so the activity stays open
                                // until the completion listener runs.
                                val authTask = auth.signInWithCustomToken(token)
                                authTask
                                    .addOnCompleteListener(
                                        object : OnCompleteListener<AuthResult?> {
                                            override fun onComplete(task: Task<AuthResult?>) {
                                                if (task.isSuccessful) {
                                                    Log.d(TAG, "signInWithCustomToken:success")
                                                    // RESULT_OK is exactly what Call.onActivityResult
                                                    // waits for under request code 2 before closing
                                                    // itself as well.
                                                    setResult(Activity.RESULT_OK)
                                                    finish()
                                                } else {
                                                    // On failure the exception is logged and the screen
                                                    // stays open, so the user can change the code and
                                                    // trigger another request.
                                                    Log.w(
                                                        TAG, "signInWithCustomToken:failure",
                                                        task.exception
                                                    )
                                                    Toast.makeText(
                                                        baseContext,
                                                        "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438",
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }
                                            }
                                        })
                            } else {
                                // Reached when the server answered but returned no token,
                                // including an unparseable body.
                                Toast.makeText(this@EnterCode, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u043a\u043e\u0434\u0430", Toast.LENGTH_SHORT)
                                .show()
                            }
                        },
                        Response.ErrorListener { error ->
                            Log.d(TAG, "Error in code sent")
                            Log.d(TAG, error.toString())
                            progressDialog.dismiss()
                            Toast.makeText(this@EnterCode, "\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u0430 \u043e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u043a\u043e\u0434\u0430", Toast.LENGTH_SHORT).show()
                        }
                    )  {
                        override fun getParams(): Map<String, String> {
                            val params = HashMap<String, String>()
                            // Uses the number captured from the intent extras when the activity
                            // was created, cast to String for the parameter map.
                            params.put("phone_number", phoneNumber as String)
                            // The code is the value captured when this request was built, not
                            // whatever the field holds when Volley later builds the body.
                            params.put("code", code)
                            return params
                        }
                    }
                    RequestQueueManager.getInstance(this@EnterCode).addToRequestQueue(postRequest)
                }
            }
        })
    }
}

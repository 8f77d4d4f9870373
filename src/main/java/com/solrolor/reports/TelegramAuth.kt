/*
 * Runs a two-step sign-in over Volley. onCreate posts to telegram_reg/request/, stores the
 * returned key and opens the returned URL with an ACTION_VIEW intent. Each tap on the confirm
 * button then posts that key to telegram_reg/response/. A token in that answer is passed to
 * FirebaseAuth.signInWithCustomToken; on success the activity returns RESULT_OK and finishes. The
 * key field is the only state the two requests share, so a confirm tap carries a key only once the
 * first answer has arrived.
 */
package com.solrolor.reports

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.firebase.auth.FirebaseAuth
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Asks the server for a key and opens its Telegram bot link; once the bot has confirmed the key,
 * the button trades it for a custom token and signs in.
 */
class TelegramAuth : AppCompatActivity() {
    private val TAG = "Winter_TelegramAuth"
    /**
     * Written by the key response and read in getParams when Volley builds the confirm body, so a
     * confirm request carries whatever key the first answer has stored by then.
     */
    private var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_telegram_auth)

        val urlBuilder = ReportUrlBuilder(applicationContext)
        // A POST with no parameters; the answer must be JSON with string fields key and url.
        val keyRequest = StringRequest(
            Request.Method.POST, urlBuilder.baseUrl() + "telegram_reg/request/",
            Response.Listener<String> { response ->
                Log.d(TAG, "Successfully get key")
                try {
                    val data_json = JSONObject(response)
                    // The key is assigned before url is read. An answer that has a key but no url
                    // therefore keeps the key, opens no link and shows the unavailable toast.
                    key = data_json.getString("key")
                    // ACTION_VIEW hands the URL to whichever app handles it, leaving this screen
                    // underneath for the confirm tap.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data_json.getString("url"))))
                } catch (e: JSONException) {
                    Toast.makeText(this, "Данный вид авторизации временно недоступен", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                Log.d(TAG, "Error in get key")
                Log.d(TAG, error.toString())
                // A network or HTTP failure leaves the key unchanged and shows the same toast as a
                // malformed answer.
                Toast.makeText(this, "Данный вид авторизации временно недоступен", Toast.LENGTH_SHORT).show()
            }
        )
        // Queued from onCreate, so each creation of the activity asks for a fresh key.
        RequestQueueManager.getInstance(this).addToRequestQueue(keyRequest)

        // Every tap builds and queues a new request, so the user can retry after confirming in the
        // bot.
        findViewById<Button>(R.id.telegram_confirm).setOnClickListener {
            val postRequest: StringRequest = object : StringRequest(
                Request.Method.POST, urlBuilder.baseUrl() + "telegram_reg/response/",
                Response.Listener<String> { response ->
                    val data_json = runCatching { JSONObject(response) }.getOrDefault(JSONObject())
                    if (data_json.has("token")) {
                        // The listener runs when the sign-in task completes. On failure it shows
                        // the authorization error toast and keeps the screen open for another try.
                        FirebaseAuth.getInstance().signInWithCustomToken(data_json.getString("token"))
                            .addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    Log.d(TAG, "signInWithCustomToken:success")
                                    // The caller learns of the sign-in only through this result
                                    // code; no data comes with it.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                } else {
                                    Toast.makeText(this, "Произошла ошибка при авторизации", Toast.LENGTH_SHORT).show()
                                }
                            }
                    } else {
                        // No token means the key is not yet confirmed, so the screen stays for
                        // another tap.
                        Toast.makeText(this, "Сначала подтвердите вход в Telegram", Toast.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { error ->
                    Log.d(TAG, error.toString())
                    Toast.makeText(this, "Произошла ошибка при авторизации", Toast.LENGTH_SHORT).show()
                }
            ) {
                // StringRequest sends these params as a form-encoded POST body; key is the only
                // field sent.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params.put("key", key)
                    return params
                }
            }
            RequestQueueManager.getInstance(this).addToRequestQueue(postRequest)
        }
    }
}

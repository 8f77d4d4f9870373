/*
 * Offers three sign-in routes, a call screen, a Telegram screen and FirebaseUI phone sign-in, each
 * started for a result with its own request code. onActivityResult routes by that code, logs the
 * outcome and reads the signed-in user's phone number on success. In every handled case the
 * activity then finishes, so it acts as a one-shot sign-in screen for whatever started it.
 */
package com.solrolor.reports

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth

import java.util.Arrays

class Login : AppCompatActivity() {
    /**
     * Request code for the AuthUI phone sign-in. It must differ from 2 and 3, which are used for
     * the Call and TelegramAuth screens.
     */
    private val requestCode = 100

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // this.requestCode is the field (100), not the parameter of the same name.
        if(requestCode==this.requestCode) {
            // A null response means the flow ended without returning a result, which is logged as
            // a cancellation.
            val response: IdpResponse? = IdpResponse.fromResultIntent(data)
            if(resultCode==Activity.RESULT_OK) {
                Log.d(logTag, "Auth success")
                Log.d(logTag, data.toString())
                val mAuth = FirebaseAuth.getInstance()
                val currentUser = mAuth.currentUser
                    ?: throw NullPointerException()
                val phone = currentUser.phoneNumber
                    ?: throw NullPointerException()
                Log.d(logTag, "currentUser phoneNumber - " + phone)
                finish()
            }else{
                Log.d(logTag, "Auth not succes")
                if(response==null)
                    Log.d(logTag, "Auth cancelled")
                finish()
            }
        }else if(requestCode==2||requestCode==3){
            if(resultCode==Activity.RESULT_OK) {
                Log.d(logTag, "Auth success")
                Log.d(logTag, data.toString())
                val mAuth = FirebaseAuth.getInstance()
                val currentUser = mAuth.currentUser
                    ?: throw NullPointerException()
                val phone = currentUser.phoneNumber
                    ?: throw NullPointerException()
                Log.d(logTag, "currentUser phoneNumber - " + phone)
                Log.d(logTag, "currentUser FCM token - " + currentUser.phoneNumber!!)
                finish()

            } else {
                Log.d(logTag, "Auth not succes")
                finish()
                // There was a problem! The user pressed back or something failed!
            }
        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.call_login).setOnClickListener{
            val intent = Intent(this, Call::class.java)
            startActivityForResult(
                intent,
                2
            )
        }

        findViewById<Button>(R.id.telegram_login).setOnClickListener {
            val intent = Intent(this, TelegramAuth::class.java)
            startActivityForResult(
                intent,
                3
            )
        }

        // The AuthUI intent offers only the phone provider; requestCode here is the field (100),
        // so the result lands in the first branch of onActivityResult.
        findViewById<Button>(R.id.sms_login).setOnClickListener {
            startActivityForResult(

                AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(Arrays.asList(
                    AuthUI.IdpConfig.PhoneBuilder().build()))
                    .build(),
                requestCode
            )
        }
    }

    /**
     * Initialized at construction like the other property, so it is set before onActivityResult
     * can log with it.
     */
    private val logTag = "Winter_LoginActivity"
}

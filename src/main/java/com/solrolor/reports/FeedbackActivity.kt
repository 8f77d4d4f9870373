/*
 * Collects a feedback report from a signed-in user and posts it as form fields to the reports
 * server. The spinner's selection decides which input fields are shown (onItemSelected) and which
 * must be filled before sending (the click handler). The click handler reads the fields, checks
 * sign-in, email format and required fields, then queues a Volley POST whose form body is built
 * later in getParams. A non-cancelable progress dialog stays up until the success or error
 * listener dismisses it. On success the screen closes; on error it stays open so the user can send
 * again.
 */
package com.solrolor.reports

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.firebase.auth.FirebaseAuth

/**
 * The activity is itself the spinner's selection listener, so onItemSelected and onNothingSelected
 * below receive the spinner events registered in onCreate.
 */
class FeedbackActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        val spinner: Spinner = findViewById<Spinner>(R.id.spinner)
        val button: Button = findViewById<Button>(R.id.send_feedback)
        // Spinner entries come from the feedback_types array; their order matters because
        // onItemSelected keys off positions and the checks below compare against the entries'
        // label text.
        val adapter: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.feedback_types, android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setAdapter(adapter)
        spinner.setOnItemSelectedListener(this)
        // One dialog instance is shared by every click and by both response listeners, which
        // dismiss it.
        val progressDialog = ProgressDialog(this)
        button.setOnClickListener(View.OnClickListener {
            // Views are looked up on each click, so the values read are whatever the fields hold
            // at the moment of sending; an empty field keeps the empty-string default below.
            val _text: EditText? = findViewById<EditText>(R.id.feedback_text)
            val _schoolNumber: EditText? = findViewById<EditText>(R.id.schoolNumber)
            val _email: EditText? = findViewById<EditText>(R.id.emailText)
            val _pupilName: EditText? = findViewById<EditText>(R.id.pupilName)
            val _className: EditText? = findViewById<EditText>(R.id.className)
            var feedbackText: String = ""
            var schoolNumber: String = ""
            var pupilName: String = ""
            var className: String = ""
            var email: String = ""

            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser
            // Without a Firebase user there is no phone number to attach, so nothing is sent.
            if (currentUser == null) {
                Toast.makeText(
                    this@FeedbackActivity,
                    "Невозможно отправить обратную связь. Необходимо авторизоваться с номером телефона",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Fields hidden by onItemSelected are still read, so text typed before switching
                // type is still sent.
                val feedbackType: String = spinner.selectedItem.toString()
                if (_text!!.text.length > 0) {
                    // The trim predicate strips leading and trailing characters at or below a
                    // space, which includes control characters.
                    feedbackText = _text!!.text.toString().trim { it <= ' ' }
                }
                if (_schoolNumber!!.text.length > 0) {
                    schoolNumber = _schoolNumber.text.toString().trim { it <= ' ' }
                }
                if (_className!!.text.length > 0) {
                    className = _className.text.toString().trim { it <= ' ' }
                }
                if (_pupilName!!.text.length > 0) {
                    pupilName = _pupilName.text.toString().trim { it <= ' ' }
                }
                if (_email!!.text.length > 0) {
                    // Email is checked for format only when something was typed, so an empty email
                    // passes here and is caught only by the type-specific rules below.
                    email = _email.text.toString()
                    if (!isValidEmail(email)) {
                        Toast.makeText(
                            this@FeedbackActivity,
                            "Укажите корректный email",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnClickListener
                    }
                }
                // Required fields depend on the exact label text of the selected entry: the first
                // compared label needs school number, pupil name, class name and email; the second
                // needs the feedback text and school number; any other label sends with no
                // required fields.
                if (feedbackType == "Не приходят оповещения") {
                    if (schoolNumber == "" ||
                        pupilName == "" ||
                        className == "" ||
                        email == ""
                    ) {
                        Toast.makeText(
                            this@FeedbackActivity,
                            "Заполните все необходимые поля",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnClickListener
                    }
                } else if (feedbackType == "Другое") {
                    if (feedbackText.isEmpty() ||
                        schoolNumber == ""
                    ) {
                        Toast.makeText(
                            this@FeedbackActivity,
                            "Заполните все необходимые поля",
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnClickListener
                    }
                }
                // The request goes to the base URL with "feedback/" appended; Volley delivers both
                // listeners on the main thread, so they may dismiss the dialog and show toasts.
                val strRequest: StringRequest = object : StringRequest(
                    Request.Method.POST,
                    ReportUrlBuilder(applicationContext).baseUrl() + "feedback/",
                    object : Response.Listener<String?> {
                        override fun onResponse(response: String?) {
                            Log.d("Winter_FeedbackActivity", "Successfully code sent")
                            progressDialog.dismiss()

                            Toast.makeText(
                                this@FeedbackActivity,
                                "Обратная связь отправлена успешно, мы обязательно сообщим о результате",
                                Toast.LENGTH_SHORT
                            ).show()
                            // The screen closes only after a successful response.
                            finish()
                        } },
                    object : Response.ErrorListener {
                        override fun onErrorResponse(error: VolleyError?) {
                            Log.d("Winter_FeedbackActivity", "Error in code sent")
                            Log.d("Winter_FeedbackActivity", error.toString())
                            progressDialog.dismiss()
                            Toast.makeText(
                                this@FeedbackActivity,
                                "Ошибка отправки обратной связи, попробуйте позже",
                                Toast.LENGTH_SHORT
                            ).show()
                        }})
                {
                    // Volley calls this when it encodes the body, after the click handler has
                    // returned, so it reads the values captured at click time. A missing phone
                    // number or a missing stored messaging token makes it throw instead of
                    // producing a body.
                    override fun getParams(): Map<String, String>? {
                        val params: MutableMap<String, String> = HashMap<String, String>()
                        var feedbackPhone: String = currentUser.phoneNumber
                            ?: throw NullPointerException()
                        // replace removes every '+' sign, so "+71234567890" is sent as
                        // "71234567890".
                        if (feedbackPhone[0] == '+') {
                            feedbackPhone = feedbackPhone.replace("+", "")
                        }
                        params["feedback_phone"] = feedbackPhone
                        params["feedback_token"] =
                            MyFirebaseMessagingService.getStoredToken(applicationContext)
                                ?: throw NullPointerException()
                        params["feedback_type"] = feedbackType
                        params["feedback_text"] = feedbackText
                        params["school_number"] = schoolNumber
                        params["pupil_name"] = pupilName
                        params["email"] = email
                        params["class_name"] = className
                        return params
                    }
                }
                // The request is queued before the dialog is shown; the dialog is non-cancelable,
                // so the user cannot press send again while waiting.
                RequestQueueManager.getInstance(this@FeedbackActivity)
                    .addToRequestQueue(strRequest)
                progressDialog.setTitle("Идет отправка")
                progressDialog.setMessage("Ожидайте..")
                progressDialog.setCancelable(false)
                progressDialog.show()
                }})
        // Pressing the keyboard's Done action in the feedback text field hides the soft keyboard.
        val feedbackTextView: EditText? = findViewById<EditText>(R.id.feedback_text)
        feedbackTextView?.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val activity: Activity = this@FeedbackActivity
                val imm = activity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // hideSoftInputFromWindow needs a window token, taken from the focused view; with
                // no focused view the action is reported as unhandled, so default handling
                // applies.
                if (activity.getCurrentFocus() == null) {
                    return@OnEditorActionListener false
                } else {
                    val currentFocus = activity.getCurrentFocus()!!
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0)
                    return@OnEditorActionListener true
                }
            }
            false
        })
    }

    /**
     * ArrayAdapter item ids equal positions, so id is the selected index. With three entries:
     * index 0 hides the send button and every input; index 1 shows school number, pupil name,
     * class name and email; the last index (2) shows school number, the free-text field and its
     * label.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val spinner = findViewById<Spinner>(R.id.spinner)
        val _text: EditText? = findViewById<EditText>(R.id.feedback_text)
        val _schoolNumber: EditText? = findViewById<EditText>(R.id.schoolNumber)
        val _pupilName: EditText? = findViewById<EditText>(R.id.pupilName)
        val _className: EditText? = findViewById<EditText>(R.id.className)
        val _email: EditText? = findViewById<EditText>(R.id.emailText)
        val otherText: TextView? = findViewById<TextView>(R.id.otherLabel)
        val button: Button? = findViewById<Button>(R.id.send_feedback)
        _text?.visibility = if (id == (spinner.count - 1).toLong()) View.VISIBLE else View.GONE
        otherText?.visibility = if (id == (spinner.count - 1).toLong()) View.VISIBLE else View.GONE
        button?.visibility = if (id != 0L) View.VISIBLE else View.GONE
        _pupilName?.visibility = if (id == 1L) View.VISIBLE else View.GONE
        _className?.visibility = if (id == 1L) View.VISIBLE else View.GONE
        _email?.visibility = if (id == 1L) View.VISIBLE else View.GONE

        _schoolNumber?.visibility = if (id > 0) View.VISIBLE else View.GONE
    }

    companion object FeedbackCompanion {
        /**
         * Returns false for null, otherwise whether the whole sequence matches Android's built-in
         * email address pattern.
         */
        fun isValidEmail(target: CharSequence?): Boolean {
            return if (target == null) {
                false
            } else {
                Patterns.EMAIL_ADDRESS.matcher(target).matches()
            }
        }
    }

    /**
     * Only logs; the visibility set by the last selection stays unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        Log.d("Winter_FeedbackActivity", "Nothing selected")
    }


}

/*
 * Fetches the server's feedback entries with a GET and shows each one as a one-line label in a
 * ListView. onCreate binds the list view and onResume calls loadFeedbacks, which queues the
 * request. Volley hands the answer to one of two inner listeners on the main thread. The success
 * listener rebuilds the shared feedbackLabels list and sets a new adapter over it. The error
 * listener only logs and shows a toast, so the previous list stays on screen.
 */
package com.solrolor.reports;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity listing the feedback the server holds, for school support. The list reloads on every
 * resume.
 */
public class FeedbackProcessingActivity extends AppCompatActivity {

    /**
     * Bound in onCreate, which runs before the first onResume, so the success listener always
     * finds it set.
     */
    ListView listView;
    /**
     * The same list object backs every adapter this screen creates; the success listener clears
     * and refills it before each new adapter.
     */
    List<String> feedbackLabels = new ArrayList<String>();

    /**
     * Nothing is requested without a signed-in user, since ReportUrlBuilder reads the user's phone.
     */
    void loadFeedbacks() {
        // Without a user there is no request and no toast, and whatever list was shown stays.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Log.d("Winter_FeedbackProcessing", "Try to fetch feedbacks");
            // The body is null because this is a GET; the URL is ReportUrlBuilder's result for the
            // feedback/ path.
            JsonObjectRequest request =
                    new JsonObjectRequest(
                            JsonObjectRequest.Method.GET,
                            new ReportUrlBuilder(getApplicationContext()).buildUrl("feedback/"),
                            null,
                            new FetchSuccessListener(),
                            new FetchErrorListener());
            // The shared queue delivers both listeners' calls on the main thread, so they may
            // touch the views directly.
            RequestQueueManager.getInstance(this).addToRequestQueue(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_processing);
        listView = findViewById(R.id.feedbackListView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadFeedbacks();
    }

    /**
     * Shows each feedback as "school_number - feedback_type". Entries lacking either field are
     * skipped.
     */
    class FetchSuccessListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Winter_FeedbackProcessing", "Successfully fetch feedbacks");
            try {
                // A missing or non-array feedbacks field throws before the clear below, so the old
                // labels and adapter are left untouched.
                JSONArray feedbacks = response.getJSONArray("feedbacks");
                // Clearing first keeps repeated resumes from stacking duplicate labels.
                feedbackLabels.clear();
                for (int i = 0; i < feedbacks.length(); ++i) {
                    try {
                        // The per-entry catch drops only the bad entry, including one that is not
                        // an object. For example, [{"school_number":"17","feedback_type":"X"}]
                        // yields the single label "17 - X".
                        JSONObject o = feedbacks.getJSONObject(i);
                        feedbackLabels.add(
                                String.format("%1$s - %2$s", o.getString("school_number"), o.getString("feedback_type")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A fresh adapter is set each time over the same refilled list.
                listView.setAdapter(new ArrayAdapter<String>(
                        FeedbackProcessingActivity.this,
                        android.R.layout.simple_list_item_1,
                        feedbackLabels));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A network or HTTP failure lands here; the list keeps its previous contents.
     */
    class FetchErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Winter_FeedbackProcessing", "Error in fetch feedbacks");
            Log.d("Winter_FeedbackProcessing", error.toString());
            Toast.makeText(FeedbackProcessingActivity.this,
                    "Ошибка получения обратной связи",
                    Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Lists the signed-in user's reports and opens one in ReportView when tapped. onResume calls
 * loadReports, and FetchSuccessListener stores the server's "reports" array in the shared field
 * reports before calling refreshList, which builds the row labels. The clean and query menu
 * actions each send a request, and on success their listeners call loadReports again, so the list
 * only changes after a fresh fetch. The click handler reads reports by row position, so it relies
 * on refreshList keeping rows and entries aligned.
 */
package com.solrolor.reports;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportList extends AppCompatActivity {

    /**
     * Latest "reports" array from the server. It stays null until the first answer that has that
     * key, and the list view has no adapter until then.
     */
    JSONArray reports;
    ListView listView;
    /**
     * Row labels for listView, rebuilt from scratch on every refreshList call.
     */
    List<String> reportLabels = new ArrayList<String>();

    /**
     * Sends the request to the report/clean/ URL. The list refreshes only in CleanSuccessListener,
     * after the server has answered.
     */
    private void cleanReports() {
        Log.d("Winter_ReportList", "Try to clean reports");
        ReportUrlBuilder urlBuilder = new ReportUrlBuilder(getApplicationContext());
        JsonObjectRequest deleteRequest =
                new JsonObjectRequest(
                        JsonObjectRequest.Method.GET,
                        urlBuilder.cleanUrl(),
                        null,
                        new CleanSuccessListener(),
                        new CleanErrorListener());
        RequestQueueManager.getInstance(this).addToRequestQueue(deleteRequest);
    }

    /**
     * Asks for a new report through report/new/. The list is fetched again only when the answer's
     * success flag is true.
     */
    private void queryReports() {
        Log.d("Winter_ReportList", "Try to fetch reports");
        ReportUrlBuilder urlBuilder = new ReportUrlBuilder(getApplicationContext());
        JsonObjectRequest newRequest =
                new JsonObjectRequest(
                        JsonObjectRequest.Method.GET,
                        urlBuilder.newUrl(),
                        null,
                        new QuerySuccessListener(),
                        new QueryErrorListener());
        RequestQueueManager.getInstance(this).addToRequestQueue(newRequest);
    }

    /**
     * Rebuilds the labels from reports as "school_number - receive_datetime", e.g. "17 -
     * <receive_datetime>". Entries lacking either field are skipped and dropped from reports.
     * Needs reports to be set first.
     */
    void refreshList() {
        reportLabels.clear();
        for (int i = 0; i < reports.length(); ++i) {
            try {
                JSONObject o = reports.getJSONObject(i);
                reportLabels.add(
                        String.format("%1$s - %2$s", o.getString("school_number"), o.getString("receive_datetime")));
            } catch (JSONException e) {
                e.printStackTrace();
                reports.remove(i--); // so that row i stays entry i of reports
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                reportLabels);
        listView.setAdapter(adapter);
    }

    /**
     * Does nothing without a signed-in user, because ReportUrlBuilder reads the current user's
     * phone number.
     */
    void loadReports() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Log.d("Winter_ReportList", "Try to fetch reports");

            ReportUrlBuilder urlBuilder = new ReportUrlBuilder(getApplicationContext());
            JsonObjectRequest newRequest =
                    new JsonObjectRequest(
                            JsonObjectRequest.Method.GET,
                            urlBuilder.reportUrl(),
                            null,
                            new FetchSuccessListener(),
                            new FetchErrorListener());
            RequestQueueManager.getInstance(this).addToRequestQueue(newRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        listView = findViewById(R.id.ReportListView);
        // Add listener for go to report view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent reportViewActivity = new Intent(ReportList.this, ReportView.class);
                Bundle reportDescription = new Bundle();
                try {
                    // A missing uuid throws a JSONException, which is caught below, and then no
                    // activity starts.
                    reportDescription.putString("report_uuid", reports.getJSONObject(i).getString("uuid"));
                    reportViewActivity.putExtras(reportDescription);
                    startActivity(reportViewActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both handled actions return true so the menu event stops here. Other items go to the
        // superclass.
        if (id == R.id.report_clean) {
            cleanReports();
            return true;
        } else if (id == R.id.report_query) {
            queryReports();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show and on every return, for example after going back from
        // ReportView, so the list is fetched again each time.
        loadReports();
    }

    class FetchSuccessListener implements Response.Listener<JSONObject>
    {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Winter_ReportList", "Successfully fetch reports");
            try {
                // An answer without "reports" leaves both the field and the displayed list
                // unchanged.
                if (response.has("reports")) {
                    Log.d("Winter_ReportList", "Has reports");
                    reports = response.getJSONArray("reports");
                    refreshList();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class FetchErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Winter_ReportList", "Error in fetch reports");
            Log.d("Winter_ReportList", error.toString());
        }
    }

    class QuerySuccessListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Winter_ReportList", "Successfully request report");
            try {
                // getBoolean throws when "success" is missing or not a boolean. The catch below
                // shows the same toast as an explicit false.
                if (response.getBoolean("success")) {
                    loadReports();
                }
                else {
                    Toast.makeText(ReportList.this,
                            "Ошибка получения отчета",
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(ReportList.this,
                        "Ошибка получения отчета",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    class QueryErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Winter_ReportList", "Error in request report");
            Log.d("Winter_ReportList", error.toString());
            Toast.makeText(ReportList.this,
                    "Ошибка получения отчета",
                    Toast.LENGTH_SHORT).show();
        }
    }

    class CleanSuccessListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Winter_ReportList", "Successfully clean report");
            // Reloads whatever the body contains. Only a transport or HTTP error reaches
            // CleanErrorListener.
            loadReports();
        }
    }

    class CleanErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Winter_ReportList", "Error in request report");
            Log.d("Winter_ReportList", error.toString());
            Toast.makeText(ReportList.this,
                    "Ошибка удаления отчетов",
                    Toast.LENGTH_SHORT).show();
        }
    }
}

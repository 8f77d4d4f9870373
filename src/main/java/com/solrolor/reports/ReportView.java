/*
 * Shows one report as an expandable tree. onCreate reads report_uuid and shows a progress dialog
 * that the user cannot dismiss, then fetchReport requests the report. ReportFetchSuccessListener
 * stores the flat "report" array, and buildTree links its entries by parent_id, starting from id
 * "0". getChildren sorts each set of siblings with NameComparator. The dialog is dismissed when
 * the tree is shown and on each failure path.
 */
package com.solrolor.reports;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportView extends AppCompatActivity {

    /**
     * One shared comparator instance that getChildren uses for every sort.
     */
    public static Comparator<JSONObject> nameComparator = new NameComparator();

    ProgressDialog progressDialog;
    /**
     * Flat node list. Each entry is read for id, parent_id, name, number, deep_lvl and is_dir.
     */
    JSONArray report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_view);
        // Get bundle with report uuid and fetch that message
        Bundle extras = getIntent().getExtras();
        // Without extras there is no uuid, so the activity closes before the dialog exists.
        if (extras == null) {
            finish();
            return;
        }
        // Initialize progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Идет загрузка...");
        // The user cannot dismiss the dialog. It closes in buildTree, on a fetch or processing
        // failure, on an answer without a report, or at once without a signed-in user.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Fetch report
        String uuid = extras.getString("report_uuid");
        fetchReport(uuid);
    }

    void fetchReport(String uuid) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            Log.d("Winter_ReportView", "Try to fetch report");
            // reportUrl() already ends in a query string, so the uuid is appended with "&".
            // String.format then fills in %1$s.
            String url = new ReportUrlBuilder(getApplicationContext()).reportUrl() + "&uuid=%1$s";
            JsonObjectRequest newRequest =
                    new JsonObjectRequest(
                            JsonObjectRequest.Method.GET,
                            String.format(url, uuid),
                            null,
                            new ReportFetchSuccessListener(),
                            new ReportFetchErrorListener());
            RequestQueueManager.getInstance(this).addToRequestQueue(newRequest);
        } else {
            // No request is sent, so the dialog closes here and the screen stays empty.
            progressDialog.dismiss();
        }
    }

    // Builds the report tree from the flat list of nodes
    void buildTree() {
        Map<String, TreeNode> idToNode  = new HashMap<String, TreeNode>();
        Queue<String> idQueue  = new ArrayDeque<String>();
        // Create root node
        TreeNode root = TreeNode.root();
        // Entries whose parent_id is "0" become top-level nodes under the root.
        idToNode.put("0", root);
        idQueue.add("0");
        // Add all nodes one-by-one
        while (idQueue.size() > 0) {
            String parentId = idQueue.poll();
            List<JSONObject> children = getChildren(parentId);
            // Process children
            for (int i = 0; i < children.size(); ++i) {
                try {
                    String name = children.get(i).getString("name");
                    String id = children.get(i).getString("id");
                    int number = children.get(i).getInt("number");
                    // deep_lvl is passed to TreeNodeBinder, which uses it to indent the row.
                    int depth = children.get(i).getInt("deep_lvl");
                    // If children is directory - additionally display number of children
                    if (children.get(i).getBoolean("is_dir")) {
                        // For example, a directory named "Docs" with number 4 is shown as "Docs
                        // (4)".
                        name = String.format("%1$s (%2$d)", name, number);
                    }
                    // Add node
                    TreeNode node = new TreeNode(new TreeNodeValue(name));
                    node.setViewHolder(new TreeNodeBinder(getApplicationContext(), depth));
                    idToNode.put(id, node);
                    // Add node to its parent
                    TreeNode parentNode = idToNode.get(parentId);
                    parentNode.addChild(node);
                    // If node has children - add it to queue
                    if (number != 0) {
                        idQueue.add(id);
                    }
                } catch (JSONException ex) {
                    Log.d("Winter_ReportView", ex.getMessage());
                    continue;
                }
            }
        }
        // Add tree to view
        AndroidTreeView treeView = new AndroidTreeView(getApplicationContext(), root);
        ((LinearLayout)findViewById(R.id.reportViewLayout)).addView(treeView.getView());
        progressDialog.dismiss();
    }

    /**
     * Scans the whole report for every parent, so buildTree makes one full pass per queued id.
     * Entries without parent_id are skipped.
     */
    private List<JSONObject> getChildren(String id) {
        List<JSONObject> children = new ArrayList<JSONObject>();
        for (int j = 0; j < report.length(); ++j) {
            try {
                JSONObject candidate = report.getJSONObject(j);
                if (candidate.getString("parent_id").equals(id)) {
                    children.add(candidate);
                }
            } catch (Exception e) {
                Log.d("Winter_ReportView", e.getMessage());
                continue;
            }
        }
        // Sort children
        Collections.sort(children, nameComparator);
        return children;
    }

    /**
     * Compares names case-insensitively in descending order, so "beta" comes before "Alpha". A
     * missing name counts as empty and sorts last.
     */
    static class NameComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            String name1 = "";
            String name2 = "";
            try {
                name2 = o2.optString("name");
                name1 = o1.getString("name");
            } catch (JSONException e) {
                Log.d("Winter_ReportView", e.getMessage());
            }
            return name2.compareToIgnoreCase(name1);
        }
    }

    class ReportFetchSuccessListener implements Response.Listener<JSONObject> {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("Winter_ReportView", "Successfully fetch report");
            try {
                if (response.has("report")) {
                    Log.d("Winter_ReportView", "Has report");
                    report = response.getJSONArray("report");
                    buildTree();
                } else {
                    // An answer without "report" goes to the error listener, so the dialog closes
                    // and the error toast shows.
                    new ReportFetchErrorListener().onErrorResponse(new VolleyError(response.toString()));
                }
            } catch (Exception e) {
                Log.e("Winter_ReportView", "Error on process report", e);
                e.printStackTrace();
                // Exceptions thrown in buildTree also land here. The dialog closes, but no toast
                // is shown.
                progressDialog.dismiss();
            }
        }
    }

    class ReportFetchErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d("Winter_ReportView", "Error in fetch reports");
            Log.d("Winter_ReportView", error.toString());
            progressDialog.dismiss();
            Toast.makeText(ReportView.this,
                    "Ошибка получения отчета",
                    Toast.LENGTH_SHORT).show();
        }
    }
}

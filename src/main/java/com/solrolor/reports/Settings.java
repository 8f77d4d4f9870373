/*
 * Shows a spinner of day counts taken from the storage_days array resource and preselects the
 * stored count. Each pick is saved under PREF_STORAGE_DAYS in the preferences file named by
 * MyFirebaseMessagingService.PREFS_NAME. getStorageDays is the read side and needs no created
 * activity.
 */
package com.solrolor.reports;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user choose how many days events are kept. MainActivity prunes older rows and asks the
 * server for that many days.
 */
public class Settings extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Tests write the same key literally as "storage_days".
     */
    static final String PREF_STORAGE_DAYS = "storage_days";

    /**
     * Reads only its argument, so it serves a plain new Settings(). 7 when nothing is chosen yet.
     */
    int getStorageDays(Context context) {
        // For example, after the first spinner item is picked, which FeedbackTest shows is 1, this
        // returns 1 instead of the default.
        return context.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_STORAGE_DAYS, 7);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Spinner spinner = findViewById(R.id.storage_days);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.storage_days, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored number is looked up by its text, so the array items must be the plain decimal
        // strings of the counts; a stored 30 is matched against the item "30".
        spinner.setSelection(adapter.getPosition(String.valueOf(getStorageDays(this))));
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The item's text is parsed, so every array item must be an integer string or this throws
        // NumberFormatException. Position 0 gives 1.
        int days = Integer.parseInt(parent.getItemAtPosition(position).toString());
        // apply() writes to disk later but updates the in-memory preferences at once, so a
        // getStorageDays call right after sees the new value.
        getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, MODE_PRIVATE).edit().putInt(PREF_STORAGE_DAYS, days).apply();
    }

    /**
     * With nothing selected, the stored value stays as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

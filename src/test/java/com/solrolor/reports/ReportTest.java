/*
 * Tests the report screens. ReportList queries, lists, opens and cleans reports. ReportView
 * fetches a report by report_uuid and buildTree turns its report JSONArray into an expandable
 * tree. rows walks the view hierarchy depth first, collecting node_value labels; labels turns them
 * into text, and tap clicks a row's container as a user opens a dir. Some tests set report or
 * reports directly and rebuild the screen, checking sorting and skipping without a server answer.
 */
package com.solrolor.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends AppTestBase {

    /** The tree's rows as shown, depth first: their label TextViews. */
    static List<TextView> rows(View v, List<TextView> out) {
        // node_value marks each row's label, so the list comes out in on-screen order.
        if (v.getId() == R.id.node_value) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> labels(ReportView view) {
        List<String> out = new ArrayList<>();
        for (TextView t : rows(view.findViewById(R.id.reportViewLayout), new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /** Taps a row, as the user does to open a dir. */
    static void tap(TextView row) {
        ((View) row.getParent().getParent().getParent()).performClick();
    }

    ReportView viewOf(String uuid) {
        // The uuid travels as the report_uuid extra, which ReportView reads.
        return Robolectric.buildActivity(ReportView.class,
                new Intent(context, ReportView.class).putExtra("report_uuid", uuid)).setup().get();
    }

    @Test
    public void reportMenuListsQueriesOpensAndCleansReports() throws Exception {
        signIn();
        // Only the report flag is on.
        server.setMenuFlags(PHONE, false, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.menu != null && main.menu.findItem(R.id.report_processing).isVisible());
        shadowOf(main).clickMenuItem(R.id.report_processing);
        ReportList list = next(main, ReportList.class);
        ListView listView = list.findViewById(R.id.ReportListView);
        waitFor(() -> listView.getAdapter() != null);
        // The event gives the next query something to report.
        server.addEvent(PHONE, "17", "Иван вошёл в школу", LocalDateTime.now());
        shadowOf(list).clickMenuItem(R.id.report_query);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        // The label is the school number, a dash, then day.month.year and the time.
        assertTrue(((String) listView.getAdapter().getItem(0)).matches("17 - \\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8}"));
        shadowOf(listView).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ReportView.class.getName(), open.getComponent().getClassName());
        // The extra is the uuid of the tapped entry in list.reports.
        assertEquals(list.reports.getJSONObject(0).getString("uuid"), open.getStringExtra("report_uuid"));
        shadowOf(list).clickMenuItem(R.id.report_clean);
        // Cleaning empties the list once the server answers.
        waitFor(() -> listView.getAdapter().getCount() == 0);
    }

    @Test
    public void reportViewShowsTheReportAsATree() throws Exception {
        signIn();
        // Two events fall on the later day and one on the earlier day.
        server.addEvent(PHONE, "17", "вошёл", LocalDateTime.of(2026, 1, 5, 8, 0));
        server.addEvent(PHONE, "17", "вошёл", LocalDateTime.of(2026, 1, 6, 8, 0));
        server.addEvent(PHONE, "17", "вышел", LocalDateTime.of(2026, 1, 6, 15, 0));
        ReportList list = Robolectric.buildActivity(ReportList.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.report_query);
        ListView listView = list.findViewById(R.id.ReportListView);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        shadowOf(listView).performItemClick(0);
        ReportView view = next(list, ReportView.class);
        waitFor(() -> !labels(view).isEmpty());
        // The progress dialog closes once the report arrives.
        assertFalse(view.progressDialog.isShowing());
        // The top level has one dir per day, newest day first, each showing its event count.
        assertEquals(List.of("06.01.2026 (2)", "05.01.2026 (1)"), labels(view));
        tap(rows(view.getWindow().getDecorView(), new ArrayList<>()).get(0));
        // Expanding the newer day inserts its events under it, later time first.
        assertEquals(List.of("06.01.2026 (2)", "15:00:00 вышел", "08:00:00 вошёл", "05.01.2026 (1)"), labels(view));
        List<TextView> rows = rows(view.getWindow().getDecorView(), new ArrayList<>());
        for (int i = 0; i < 2; i++) {
            View row = (View) rows.get(i).getParent();
            // Only dirs show the arrow; an event row keeps its space with INVISIBLE.
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.arrow_icon).getVisibility());
            // The left margin is 10 per depth level: 0 for the day, 10 for its event.
            assertEquals(i * 10, ((RelativeLayout.LayoutParams) row.getLayoutParams()).leftMargin);
        }
    }

    @Test
    public void siblingsSortDescendingIgnoringCaseAndDirsShowTheirCount() throws Exception {
        ReportView view = viewOf("x");
        view.report = new JSONArray("[{id:1,parent_id:0,name:'a',number:0,deep_lvl:0,is_dir:false},"
                + "{id:2,parent_id:0,name:'B',number:2,deep_lvl:0,is_dir:true},"
                + "{id:3,parent_id:0,name:'c',number:0,deep_lvl:0,is_dir:false}]");
        view.buildTree();
        // Descending while ignoring case gives c, B, a, whereas case-sensitive order would put B
        // last. The dir B shows its number field as the count.
        assertEquals(List.of("c", "B (2)", "a"), labels(view));
    }

    @Test
    public void entryMissingAFieldIsDroppedWithItsSubtree() throws Exception {
        ReportView view = viewOf("x");
        // Entry 2 lacks deep_lvl.
        view.report = new JSONArray("[{id:1,parent_id:0,name:'D',number:2,deep_lvl:0,is_dir:true},"
                + "{id:2,parent_id:1,name:'x',number:1,is_dir:true},"
                + "{id:3,parent_id:2,name:'g',number:0,deep_lvl:2,is_dir:false},"
                + "{id:4,parent_id:1,name:'y',number:0,deep_lvl:1,is_dir:false}]");
        view.buildTree();
        tap(rows(view.getWindow().getDecorView(), new ArrayList<>()).get(0));
        // Entry 2 and its child 3 are gone, yet D still shows (2), because the count comes from
        // number and not from the children shown.
        assertEquals(List.of("D (2)", "y"), labels(view));
    }

    @Test
    public void queryWithoutEventsGivesToastAndNoReport() throws Exception {
        signIn();
        ReportList list = Robolectric.buildActivity(ReportList.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.report_query);
        // With nothing to report, the query answer produces the error toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Ошибка получения отчета", ShadowToast.getTextOfLatestToast());
        // The adapter exists but holds no rows.
        assertEquals(0, ((ListView) list.findViewById(R.id.ReportListView)).getAdapter().getCount());
    }

    @Test
    public void failedFetchOrAnswerWithoutReportGivesToastAndClosesDialog() throws Exception {
        assertFalse(viewOf("x").progressDialog.isShowing()); // no user: nothing to fetch
        signIn();
        ReportView missing = viewOf("x");
        // shownToastCount is cumulative, so reaching 1 and then 2 marks each new toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Ошибка получения отчета", ShadowToast.getTextOfLatestToast());
        assertFalse(missing.progressDialog.isShowing());
        server.stop();
        // With the server down, the error path gives the same toast and also closes the dialog.
        ReportView failed = viewOf("x");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Ошибка получения отчета", ShadowToast.getTextOfLatestToast());
        assertFalse(failed.progressDialog.isShowing());
    }

    @Test
    public void tapAfterASkippedEntryOpensItsOwnReport() throws Exception {
        ReportList list = Robolectric.buildActivity(ReportList.class).setup().get();
        // u1 lacks receive_datetime and is skipped.
        list.reports = new JSONArray("[{uuid:'u1',school_number:'17'},{uuid:'u2',school_number:'18',receive_datetime:'d'}]");
        list.refreshList();
        ListView listView = list.findViewById(R.id.ReportListView);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("18 - d", listView.getAdapter().getItem(0));
        shadowOf(listView).performItemClick(0);
        // The row's position maps to u2, not to the skipped entry at index 0.
        assertEquals("u2", shadowOf(list).getNextStartedActivity().getStringExtra("report_uuid"));
    }
}

/*
 * Holds the text of one list row that ItemAdapter.getView displays.
 */
package com.solrolor.reports;

public class ListItem {
    String text;

    ListItem(String text, String time) {
        this.text = text;
    }
}

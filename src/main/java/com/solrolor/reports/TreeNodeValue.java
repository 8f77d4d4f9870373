/*
 * Carries the label text that TreeNodeBinder shows for each report tree node.
 */
package com.solrolor.reports;

public class TreeNodeValue {

    public String text;

    public TreeNodeValue(String nodeText) {
        text = nodeText;
    }
}

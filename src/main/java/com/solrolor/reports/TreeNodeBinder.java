package com.solrolor.reports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;

import com.unnamed.b.atv.model.TreeNode;

/**
 * Renders a TreeNodeValue's text into layout_header_node, indented by the node's depth.
 */
public class TreeNodeBinder extends TreeNode.BaseNodeViewHolder<TreeNodeValue> {

    private PrintView arrowIcon;
    private int depth;

    TreeNodeBinder(Context context, int depth) {
        super(context);
        this.depth = depth;
    }

    @Override
    public void toggle(boolean expanded) {
        // Requires createNodeView(...) to have run, since arrowIcon is assigned only there. It refers to the
        // most recently built view.
        arrowIcon.setIconText(context.getResources().getString(
                expanded ? R.string.ic_keyboard_arrow_down : R.string.ic_keyboard_arrow_right));
    }

    @Override
    public View createNodeView(TreeNode node, TreeNodeValue nodeValue) {
        // Layout
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_header_node, null, false);
        // Set value to node
        TextView textView = view.findViewById(R.id.node_value);
        textView.setText(nodeValue.text);
        // Configure node elements
        arrowIcon = view.findViewById(R.id.arrow_icon);
        if (node.isLeaf()) {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        // Indent is depth times 10 pixels, e.g. deep_lvl 3 gives a 30 px left margin. node.getViewHolder()
        // must return a TreeNodeBinder for the cast to hold.
        applyMargins(view, ((TreeNodeBinder)node.getViewHolder()).depth * 10, 0, 0, 0);
        return view;
    }

    private void applyMargins(View view, int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(layoutParams);
    }
}

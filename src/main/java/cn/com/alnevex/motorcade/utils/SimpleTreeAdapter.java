/*
 * Fills each tree row that TreeListViewAdapter picks and indents: a marker that shows whether the
 * node is open, and the node's label.
 */
package cn.com.alnevex.motorcade.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import cn.com.alnevex.kaicheng.R;

/**
 * Tree rows of layout list_item_tree: a marker (open or closed; none on a leaf) and the label.
 */
public class SimpleTreeAdapter<T> extends TreeListViewAdapter<T> {

    public SimpleTreeAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        super(tree, context, datas, defaultExpandLevel);
    }

    @Override
    public View getConvertView(Node node, int position, View convertView, ViewGroup parent) {
        // Inflates only when the list has no recycled row to reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_tree, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.id_treenode_icon);
        TextView label = (TextView) convertView.findViewById(R.id.id_treenode_label);
        // INVISIBLE rather than GONE keeps a leaf's label in line with the labels that have a
        // marker beside them.
        if (node.isLeaf()) {
            icon.setVisibility(View.INVISIBLE);
        } else {
            icon.setVisibility(View.VISIBLE);
            // Every reused row gets its marker and visibility set again, because a recycled view
            // keeps the last row's state.
            icon.setImageResource(node.isExpand() ? R.drawable.tree_ex : R.drawable.tree_ec);
        }
        label.setText(node.getName());
        return convertView;
    }
}

/*
 * Builds a tree of Node objects from a flat list of beans and serves its visible rows to a
 * ListView. The constructor reads each bean, links parents in a second pass, opens the upper
 * levels and then filters. Every toggle rebuilds mNodes from mAllNodes, and list positions always
 * index mNodes. Subclasses draw rows through getConvertView, and getView adds the indent.
 */
package cn.com.alnevex.motorcade.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListView adapter over a tree built from beans whose fields id, pId (parent id; a parent not
 * in the data makes a root) and label are read by reflection. Nodes above defaultExpandLevel start
 * open; only the rows whose parents are all open are shown. A tap on a row opens or closes that
 * row's node, then tells the listener.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {

    public interface OnTreeNodeClickListener {
        void onClick(Node node, int position);
    }

    protected Context mContext;
    protected LayoutInflater mInflater;
    /** Every node, in the order of the data. */
    protected List<Node> mAllNodes = new ArrayList<Node>();
    /** The rows shown. */
    protected List<Node> mNodes = new ArrayList<Node>();
    private OnTreeNodeClickListener onTreeNodeClickListener;

    /**
     * Each bean needs the fields id, pId and label, else IllegalArgumentException; id and pId must
     * hold numbers, and a null label shows as the text "null".
     */
    public TreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        Map<Integer, Node> byId = new LinkedHashMap<Integer, Node>();
        for (T data : datas) {
            Node node = new Node(readInt(data, "id"), readInt(data, "pId"), String.valueOf(read(data, "label")));
            // With duplicate ids the later bean wins the map, so children join the last node with
            // that id.
            byId.put(node.getId(), node);
            mAllNodes.add(node);
        }
        // A second pass lets a child come before its parent in the data; a node that names itself
        // as parent stays a root.
        for (Node node : mAllNodes) {
            Node parent = byId.get(node.getpId());
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.getChildren().add(node);
            }
        }
        // This step needs the links, since getLevel walks up the parents: with defaultExpandLevel
        // 1 only roots open, and with 0 none do and only roots show.
        for (Node node : mAllNodes) {
            if (node.getLevel() < defaultExpandLevel) {
                node.setExpand(true);
            }
        }
        filterVisibleNodes();

        tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The node is taken before toggling, since expandOrCollapse rebuilds mNodes and
                // the row at position may then change.
                Node node = mNodes.get(position);
                expandOrCollapse(position);
                if (onTreeNodeClickListener != null) {
                    onTreeNodeClickListener.onClick(node, position);
                }
            }
        });
    }

    private static Object read(Object bean, String name) throws IllegalAccessException {
        // Looks in the bean's class and then in each superclass, so inherited fields are found;
        // the nearest declaration wins.
        for (Class<?> type = bean.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(bean);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(bean.getClass().getName() + " has no field " + name);
    }

    private static int readInt(Object bean, String name) throws IllegalAccessException {
        return ((Number) read(bean, name)).intValue();
    }

    /**
     * Keeps data order, so a child listed before its parent in the data also shows above it.
     */
    private void filterVisibleNodes() {
        mNodes.clear();
        for (Node node : mAllNodes) {
            if (node.isParentExpand()) {
                mNodes.add(node);
            }
        }
    }

    /**
     * Only nodes with children toggle; closing one closes its whole subtree, so reopening it shows
     * just its direct children.
     */
    public void expandOrCollapse(int position) {
        Node node = mNodes.get(position);
        if (node != null && !node.isLeaf()) {
            node.setExpand(!node.isExpand());
            filterVisibleNodes();
            notifyDataSetChanged();
        }
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener onTreeNodeClickListener) {
        this.onTreeNodeClickListener = onTreeNodeClickListener;
    }

    @Override
    public int getCount() {
        return mNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = mNodes.get(position);
        convertView = getConvertView(node, position, convertView, parent);
        // Each level is indented by 30px.
        convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
        return convertView;
    }

    public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}

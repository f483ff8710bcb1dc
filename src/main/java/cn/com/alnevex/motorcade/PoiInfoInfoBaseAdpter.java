package cn.com.alnevex.motorcade;

import android.widget.BaseAdapter;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/** A list of places; subclasses draw the rows. */
public abstract class PoiInfoInfoBaseAdpter extends BaseAdapter {
    private final List<PoiItem> items = new ArrayList<PoiItem>();

    /** Shows these places in place of the ones before. */
    public void addData(List<PoiItem> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

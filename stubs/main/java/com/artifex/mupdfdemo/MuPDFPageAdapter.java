package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Stand-in for MuPDF's page adapter (see MuPDFCore): one plain view per page, showing the page
 * number and the page's text instead of a rendered page. No document, no pages.
 */
public class MuPDFPageAdapter extends BaseAdapter {
    private final Context mContext;
    private final MuPDFCore mCore;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        mContext = context;
        mCore = core;
    }

    @Override
    public int getCount() {
        return mCore == null ? 0 : mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView pageView = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        pageView.setPadding(24, 24, 24, 24);
        pageView.setText("— " + (position + 1) + " —\n" + mCore.getPageText(position));
        return pageView;
    }
}

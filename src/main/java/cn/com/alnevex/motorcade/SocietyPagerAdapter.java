/*
 * Serves a pager its pages from a fixed list of fragments: getCount is the list's size, and
 * getItem gives back the list's fragment at that position.
 */
package cn.com.alnevex.motorcade;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One pager page per fragment, in the list's order.
 */
public class SocietyPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public SocietyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}

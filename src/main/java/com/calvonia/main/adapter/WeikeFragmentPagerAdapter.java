/*
 * Pages a list of fragments with matching titles, and both lists can be swapped at runtime.
 * Because getItemPosition always reports POSITION_NONE, each notifyDataSetChanged makes the pager
 * rebuild every page. FragmentPagerAdapter looks up existing fragments by item id, so
 * setUseItemIds and setItemIds let a caller give replaced pages new ids instead of reusing the
 * fragment cached at the same position.
 */
package com.calvonia.main.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class WeikeFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;

    private FragmentManager fragmentManager;
    private List<Long> itemIds;
    private boolean useItemIds = false;

    public WeikeFragmentPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        this.titles = titles;
    }

    public void updateData(List<Fragment> fragments, List<String> titles) {
        this.fragments = fragments;
        this.titles = titles;
        notifyDataSetChanged();
    }

    public void setUseItemIds(boolean useItemIds) {
        this.useItemIds = useItemIds;
    }

    public void setItemIds(List<Long> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * Falls back to the position when no id list is set or the list is too short: with ids [100,
     * 200], position 1 gives 200 and position 2 gives 2.
     */
    private long itemIdAt(int position) {
        if (this.itemIds != null && this.itemIds.size() > position)
            return itemIds.get(position);

        return position;
    }

    @Override
    public long getItemId(int position) {
        if (useItemIds)
            return itemIdAt(position);

        return super.getItemId(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least as many entries as fragments, because getCount is taken from
        // fragments only.
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}

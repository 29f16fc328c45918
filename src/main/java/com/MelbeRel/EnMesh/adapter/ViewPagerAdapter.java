/*
 * Pages through a fixed list of prebuilt views, adding a page's view to the pager when it is
 * instantiated and removing it when destroyed, with the view itself serving as the page key.
 */
package com.MelbeRel.EnMesh.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> views;
    public ViewPagerAdapter(List<View> views) {
        super();
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container,final int position){
        ViewPager viewPager = (ViewPager) container;
        View view = views.get(position);
        // The same View instance comes back whenever its page is recreated, so destroyItem must
        // have removed it first; adding a view that still has a parent throws
        // IllegalStateException.
        viewPager.addView(view);
        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        viewPager.removeView(views.get(position));
    }
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return (view == o);
    }
}

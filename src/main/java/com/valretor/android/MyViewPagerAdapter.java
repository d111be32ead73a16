/*
 * Pages a fixed list of views: the count is the list size and each page's key object is the view
 * itself, so isViewFromObject compares by identity.
 */
package com.valretor.android;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyViewPagerAdapter extends PagerAdapter {

	private List<View> views;

	public MyViewPagerAdapter(List<View> views, MainActivity activity) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// destroyItem removes nothing, so a page shown before still has its parent, and adding it
		// a second time would throw.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
}

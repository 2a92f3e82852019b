/*
 * Ties a ViewPager of fragment pages to the tabs of the object returned by activity.getSupportActionBar(), keeping
 * one TabInfo per tab in tabInfos. addTab stores that info as the tab's tag and appends it to the
 * list, so list index equals tab order. getItem(int) builds each page from its stored class name and
 * arguments, and getCount() reports the count. onPageSelected(int) and onTabSelected(...) keep the pager position and the selected
 * tab in step.
 */
package com.seldetra.serversultimate.classes;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter implements androidx.appcompat.app.ActionBar.TabListener, ViewPager.OnPageChangeListener{



	private final Context context;
	private final androidx.appcompat.app.ActionBar actionBar;
	private final ViewPager viewPager;
	/**
	 * Entries follow the order of addTab calls, and page positions index into this list.
	 */
	private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();

	final static class TabInfo {
		private final Class<?> fragmentClass;
		private final Bundle fragmentArgs;
	    
		TabInfo(Class<?> fragmentClass, Bundle fragmentArgs) {
	        this.fragmentClass = fragmentClass;
	        this.fragmentArgs = fragmentArgs;
	    }
		
	}

	/**
	 * Registers itself on the pager as both adapter and page-change listener, so swipes and tab
	 * events reach this object from the start.
	 */
	public TabPagerAdapter(androidx.appcompat.app.AppCompatActivity activity, ViewPager viewPager) {
	    super( activity.getSupportFragmentManager());
	    this.context = activity;
	    this.actionBar = activity.getSupportActionBar();
	    this.viewPager = viewPager;
	    this.viewPager.setAdapter(this);
	    this.viewPager.setOnPageChangeListener(this);
	}

	public void addTab(androidx.appcompat.app.ActionBar.Tab tab, Class<?> fragmentClass, Bundle fragmentArgs) {
		TabInfo tabInfo = new TabInfo(fragmentClass, fragmentArgs);
	    // The TabInfo becomes the tab's tag, which onTabSelected(...) later matches by identity.
	    tab.setTag(tabInfo);
	    tab.setTabListener(this);
	    tabInfos.add(tabInfo);
	    actionBar.addTab(tab);
	    notifyDataSetChanged();
	}
	
	@Override
	public void onPageSelected(final int position) {    
	    // needed for when swiped to switch tab to match
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onTabSelected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
		// needed for when tab is clicked
		viewPager.setCurrentItem(tab.getPosition());
		Object tag = tab.getTag();
		// Finds the tab's page by comparing its tag with each stored TabInfo using ==, so each tab
		// needs its own TabInfo instance.
		for (int i=0; i<tabInfos.size(); i++) {      
			if (tabInfos.get(i) == tag) {
				viewPager.setCurrentItem(i);
			}
		}
	}

	@Override
	public void onTabUnselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(androidx.appcompat.app.ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
	}
    
	@Override
	public Fragment getItem(int p1) {

	    TabInfo info = tabInfos.get(p1);
	    // Builds the page from the class name and arguments stored for that position; a position
	    // past the list size throws from the list.
	    return Fragment.instantiate(context, info.fragmentClass.getName(), info.fragmentArgs);
		
	}

	@Override
	public int getCount() {
		return tabInfos.size();
	}
 
    
}

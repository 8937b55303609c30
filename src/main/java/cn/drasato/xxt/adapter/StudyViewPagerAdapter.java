/*
 * Serves a list of fragments as pager pages, one page per list entry in list order.
 */
package cn.drasato.xxt.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class StudyViewPagerAdapter extends FragmentPagerAdapter{
	ArrayList<Fragment> fragmentList;

	public StudyViewPagerAdapter(FragmentManager fm,List<Fragment> fragmentList) {
		super(fm);
		// The cast needs an ArrayList; any other List type throws ClassCastException here. The
		// reference is kept, not copied.
		this.fragmentList = (ArrayList<Fragment>) fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		// position is the page index and must be below the list size.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
	

	

}

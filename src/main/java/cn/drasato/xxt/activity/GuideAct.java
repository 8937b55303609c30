/*
 * Shows a three-page introduction in a ViewPager, with three indicator images that track the
 * current page. The button appears only on the last page. Pressing it records that the guide was
 * seen, along with the current version code, and opens login. Any key press ends the whole
 * process.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cn.drasato.xxt.Config;
import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * <br>
 * 引导页Activity
 * </p>
 */
@SuppressLint("InflateParams")
public class GuideAct extends BaseActivity implements View.OnClickListener {

	private View view1, view2, view3;
	private ViewPager view_pager;
	private ImageView guide_iv_1, guide_iv_2, guide_iv_3;

	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, since window features cannot be requested once content
		// is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		guide_iv_1 = (ImageView) findViewById(R.id.guide_iv_1);
		guide_iv_2 = (ImageView) findViewById(R.id.guide_iv_2);
		guide_iv_3 = (ImageView) findViewById(R.id.guide_iv_3);
		view_pager = (ViewPager) findViewById(R.id.view_pager);
		loginButton = (Button) findViewById(R.id.guide_button);
		loginButton.setOnClickListener(this);

		// 监听滑动到最后一个显示ok按钮，滑动前不显示ok按钮
		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Position 2 is the last of the three pages, so the button is visible only there.
				if (position == 2) {
					loginButton.setVisibility(View.VISIBLE);
				} else {

					loginButton.setVisibility(View.INVISIBLE);
				}
				// onPageSelected fires only when the page changes, so page 0's button and
				// indicators start from the layout.
				if (position == 0) {
					guide_iv_1.setBackgroundResource(R.drawable.guide_on);
					guide_iv_2.setBackgroundResource(R.drawable.guide_off);
					guide_iv_3.setBackgroundResource(R.drawable.guide_off);
				} else if (position == 1) {
					guide_iv_1.setBackgroundResource(R.drawable.guide_off);
					guide_iv_2.setBackgroundResource(R.drawable.guide_on);
					guide_iv_3.setBackgroundResource(R.drawable.guide_off);
				} else {
					guide_iv_1.setBackgroundResource(R.drawable.guide_off);
					guide_iv_2.setBackgroundResource(R.drawable.guide_off);
					guide_iv_3.setBackgroundResource(R.drawable.guide_on);
				}
			}
		});

		// The order of this list sets the page order and matches positions 0 to 2 above.
		List<View> guideList = new ArrayList<View>();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		view1 = layoutInflater.inflate(R.layout.guideview_1, null);
		view2 = layoutInflater.inflate(R.layout.guideview_2, null);
		view3 = layoutInflater.inflate(R.layout.guideview_3, null);
		guideList.add(view1);
		guideList.add(view2);
		guideList.add(view3);

		ViewPagerAdapter adapter = new ViewPagerAdapter(guideList);
		view_pager.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		// Both settings are written before leaving, which marks the guide as seen for this version
		// code.
		Config.getInstance(this).setShowIntroductoryPage(false);
		Config.getInstance(this).setShowIntroductoryVersion(CommonUtils.getVersionCode(this.getApplicationContext()));

		toLoginActivity();
	}

	/**
	 * 任意按键都结束进程
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key, including back, kills the process at once, so the return value is never used.
		android.os.Process.killProcess(android.os.Process.myPid());
		return false;
	}

	/**
	 * 跳转下一步
	 */
	private void toLoginActivity() {
		// Finishing here keeps the guide out of the back stack behind login.
		startActivity(new Intent(GuideAct.this, UserLoginActivity.class));
		finish();
	}

	/**
	 * 自定义PagerAdapter
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		private List<View> pages = null;

		public ViewPagerAdapter(List<View> lists) {
			this.pages = lists;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position), 0);
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}

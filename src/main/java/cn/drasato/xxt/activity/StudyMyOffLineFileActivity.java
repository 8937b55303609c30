/*
 * Hosts two fragments of offline files in a ViewPager, with a sliding cursor image under the two
 * tab titles. onCreate wires the header, places the cursor and builds the pager. If the
 * offline-file table holds no rows, the pager container is swapped for an empty view. Title taps
 * and swipes both end in changer, which recolors the titles, and each page selection slides the
 * cursor from the previous tab to the new one. Resume and pause report page start and end to
 * MobclickAgent.
 */
package cn.drasato.xxt.activity;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.StudyViewPagerAdapter;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.fragment.StudyPerformFrament;
import cn.drasato.xxt.fragment.studyOnlineFrament;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的离线文件(有2个子Fragment)
 */
public class StudyMyOffLineFileActivity extends FragmentActivity{
	private List<Fragment> fragmentList;
	private ViewPager tabpager;
	private TextView tv_perform;
	private TextView tv_online;
    private ImageView imageView;// 动画图片
    /** 动画图片偏移量 */
    private int offset = 0;
    /** 当前页卡编号 */
    private int currIndex = 0;
    /** 移动条图片的长度 */
    private int bmpW;
	private View iv_goback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_my_offline_file);
		init();
		// Must run before initViewPager: MyOnPageChangeListener reads offset and bmpW in its field
		// initializers when it is constructed there.
		initImageView();
		initViewPager();
		// Counts the rows of the offline-file table; zero hides the whole pager and shows the
		// empty container.
		if (DBUtils.getOffLineFileEntityDao(this).queryBuilder().buildCount().count() == 0) {
			findViewById(R.id.container).setVisibility(View.GONE);
			findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
		}
	}
	
	private void initViewPager() {
		tabpager = (ViewPager) findViewById(R.id.tabpager);
		fragmentList = new ArrayList<Fragment>();
		
		Fragment studyPerformFrament = new StudyPerformFrament();
		Fragment studyOnlineFragment = new studyOnlineFrament();
		
		// List order sets page order: page 0 is studyOnlineFrament and page 1 is
		// StudyPerformFrament.
		fragmentList.add(studyOnlineFragment);
		fragmentList.add(studyPerformFrament);

		//页面适配器
		tabpager.setAdapter(new StudyViewPagerAdapter(getSupportFragmentManager(),fragmentList));
		tabpager.setCurrentItem(0);
		tabpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	private void initImageView(){
		imageView = (ImageView) findViewById(R.id.cursor);
	    bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.cursor).getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        // Centers the cursor inside half the screen width; a 720px screen with a 120px cursor
        // gives (360 - 120) / 2 = 120.
        offset = (screenW / 2 - bmpW) / 2;	// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        imageView.setImageMatrix(matrix);// 设置动画初始位置
	}
	
	private void init() {
		((TextView) findViewById(R.id.name)).setText(R.string.my_offLine_file);
		iv_goback = findViewById(R.id.lv_goback);
		iv_goback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_perform = (TextView) findViewById(R.id.tv_study_course);
		tv_online = (TextView) findViewById(R.id.tv_study_educate);
		// Each listener carries the page index it selects; tv_perform maps to page 0 and tv_online
		// to page 1.
		tv_perform.setOnClickListener(new MyOnClickListener(0));// 点击列表1
		tv_online.setOnClickListener(new MyOnClickListener(1));// 点击列表2
	}
	
	/***
	 * 标题切换
	 * @param index
	 */
	public void changer(int index){
	    // Index 0 darkens tv_perform and grays tv_online; any other index does the reverse.
	    if(index==0){//表演
	    	tv_perform.setTextColor(getApplication().getResources().getColor(R.color.study_black_color));
	    	tv_online.setTextColor(getApplication().getResources().getColor(R.color.study_gray_color));
	    }else{//在线学习
	    	tv_perform.setTextColor(getApplication().getResources().getColor(R.color.study_gray_color));
	    	tv_online.setTextColor(getApplication().getResources().getColor(R.color.study_black_color));
	    }
	}

	/**
	 * 头标点击监听
	 */
	private class MyOnClickListener implements View.OnClickListener{
		private int index=0;
		public MyOnClickListener(int i) {
			index = i;
		}
		@Override
		public void onClick(View v) {
			changer(index);// 切换题目
			// Changing the page also fires onPageSelected, which calls changer again and moves the
			// cursor.
			tabpager.setCurrentItem(index);
		}
		
	};
	
	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		/**
		 * One tab step is the cursor width plus its margin on both sides; with offset 120 and bmpW
		 * 120, one is 360, exactly half a 720px screen.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
	    int two = one * 2;// 页卡1 -> 页卡3 偏移量
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		
		@Override
		public void onPageSelected(int position) {
		    // 标题切换
			changer(position);
			// Slides from the old tab's x to the new one; going from 0 to 1 with one = 360 moves 0
			// to 360. currIndex is then updated, so the next slide starts from here.
			Animation animation = new TranslateAnimation(one * currIndex, one*position, 0, 0);
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(500);//动画持续时间，以ms为单位
			imageView.startAnimation(animation);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent calls are paired: onResume and onPageStart here, onPause and onPageEnd in
		// onPause, under the same page name.
		MobclickAgent.onResume(this);
		MobclickAgent
				.onPageStart("SplashScreen"); // 统计页面("SplashScreen"为页面名称)
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("SplashScreen");
	}

}

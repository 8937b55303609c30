/*
 * Plays a chained entry animation on the personal center screen and sends taps on its rows to
 * other screens. The back button slides in first. When it ends, the back button is shown and the
 * user-info animation starts; its end shows the info block and fades in the background image. When
 * the fade ends, the background is shown and every menu row starts its own fade-in in the same
 * loop pass. init collects the rows, wires the clicks and loads the user's avatar in the
 * background.
 */
package cn.drasato.xxt.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.StringUtils;
import cn.drasato.xxt.utils.SystemUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 个人中心Activity
 */
public class StudyPersonCenterActivity extends BaseActivity implements
		View.OnClickListener {

	private Animation[] anims;// 各种动画
	/**
	 * Parallel to anims: anims[i] always plays on views[i].
	 */
	private View[] views;// Item布局的动画

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_person_center);
		init();
		// init must run first, because anims is sized from views.length.
		anims = new Animation[views.length];
		for (int i = 0; i < views.length; i++) {
			anims[i] = AnimationUtils.loadAnimation(this,
					R.anim.setting_button_fade_in);
			// Row animations have no next step; their end only makes the row visible.
			setAnimationListener(anims[i], views[i], null, null);
		}
		// 背景
		Animation ivbganim = AnimationUtils.loadAnimation(this,
				R.anim.fade_in);
		ivbganim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.iv_cy).setVisibility(View.VISIBLE);
				// 依次开始各个Item的动画
				for (int i = 0; i < views.length; i++) {
					views[i].startAnimation(anims[i]);
				}
			}
		});
		// 信息展示
		Animation useranim = AnimationUtils.loadAnimation(this,
				R.anim.person_center);
		setAnimationListener(useranim, findViewById(R.id.rl_my_info),
				findViewById(R.id.iv_cy), ivbganim);
		// 返回按钮
		Animation bottomanim = AnimationUtils.loadAnimation(
				this, R.anim.setting_center_bottom_in);
		setAnimationListener(bottomanim, findViewById(R.id.lv_goback),
				findViewById(R.id.rl_my_info), useranim);
		// Starting this one animation sets off the whole chain through the listeners above.
		findViewById(R.id.lv_goback).startAnimation(bottomanim);
	}

	/**
	 * Links one animation to the next: when anim ends, showView is made visible, then nextAnim
	 * starts on view. A null showView skips the first step, and a null view or nextAnim skips the
	 * second.
	 */
	private void setAnimationListener(Animation anim, final View showView,
			final View view, final Animation nextAnim) {
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				if (showView != null) {
					showView.setVisibility(View.VISIBLE);
				}
				if (view != null && nextAnim != null) {
					view.startAnimation(nextAnim);
				}
			}
		});
	}

	private void init() {
		views = new View[] { findViewById(R.id.rl_my_comment_container),
				findViewById(R.id.rl_my_reply_container),
				findViewById(R.id.rl_my_collect_container),
				findViewById(R.id.rl_offLine_file_container),
				findViewById(R.id.rl_setting_container) };
		// 点击
		findViewById(R.id.lv_goback).setOnClickListener(this);
		findViewById(R.id.rl_my_comment).setOnClickListener(this);
		findViewById(R.id.rl_my_reply).setOnClickListener(this);
		findViewById(R.id.rl_my_collect).setOnClickListener(this);
		findViewById(R.id.rl_offLine_file).setOnClickListener(this);
		findViewById(R.id.rl_setting).setOnClickListener(this);
		findViewById(R.id.rl_my_info).setOnClickListener(this);
		// 显示头像
		final ImageView headIcon = (ImageView) findViewById(R.id.iv_usericon);
		XXTUser xxtUser = UserStoreUtil.getXXTUser(this);
		// The avatar is requested only when a user is stored and its icon is non-blank, with
		// memory and disk caching; otherwise the layout's default image stays.
		if (xxtUser != null && !StringUtils.isBlank(xxtUser.getIcon())) {
			ImageLoader.getInstance().loadImage(
					xxtUser.getIcon(),
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).build(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							// The bitmap is set by hand in the callback, because loadImage is not
							// bound to a view.
							headIcon.setImageBitmap(loadedImage);
						}
					});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back presses fade out the same way the on-screen back button does.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_my_comment:// 我的评论
			// Each entry opens its target screen and finishes this one, so going back from the
			// target does not return here.
			SystemUtil.startActivitySafely(this, new Intent(
					this, MyCommentActivity.class));
			finish();
			break;
		case R.id.rl_offLine_file:// 我的离线文件
			SystemUtil.startActivitySafely(this, new Intent(
					this, StudyMyOffLineFileActivity.class));
			finish();
			break;
		case R.id.rl_setting:// 设置
			SystemUtil.startActivitySafely(this, new Intent(
					this, SettingActivity.class));
			finish();
			break;
		case R.id.rl_my_collect:// 我的收藏
			SystemUtil.startActivitySafely(this, new Intent(
					this, StudyMyCollectActivity.class));
			finish();
			break;
		case R.id.rl_my_reply:// 我的回复
			SystemUtil.startActivitySafely(this, new Intent(
					this, MyReplyActivity.class));
			finish();
			break;
		case R.id.rl_my_info:// 个人信息
			SystemUtil.startActivitySafely(this, new Intent(this,
					PersonInformationActivity.class));
			finish();
			break;
		case R.id.lv_goback:// 返回
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		default:
			break;
		}
	}
}

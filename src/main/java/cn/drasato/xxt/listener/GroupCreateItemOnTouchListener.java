/*
 * Handles touches on one selected-group icon inside a LinearLayout strip. Touch events are fed to
 * a GestureDetector. onDown records the starting Y, and the first upward scroll starts a 500 ms
 * fade-and-slide animation. When the animation ends, the position key is dropped from groupChilds.
 * A posted task then detaches the icon, removes the group from groupSelected, and disables the
 * create button once no contact or group remains selected. The lists, map, layout and button are
 * passed in by the caller and changed in place here.
 */
package cn.drasato.xxt.listener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Group;

import java.util.List;
import java.util.Map;

public class GroupCreateItemOnTouchListener implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	/**
	 * Created with this listener as its callback, so onTouch's events come back through onDown and
	 * onScroll.
	 */
	private GestureDetector mGestureDetector;

	/**
	 * One set per listener; the first qualifying onScroll adds both animations to it and starts it.
	 */
	private AnimationSet animationSet = new AnimationSet(true);

	/**
	 * Fades the icon from fully opaque to fully transparent.
	 */
	private AlphaAnimation alpha = new AlphaAnimation(1, 0);

	/**
	 * Slides the icon from Y 0.1 to Y -100 in absolute pixels, i.e. about 100 px upward, with no
	 * horizontal movement.
	 */
	private TranslateAnimation translateAnimationUp = new TranslateAnimation(0,
			0, 0.1f, -100);

	/**
	 * Y of the latest down event, compared against in onScroll; reset to 0 on ACTION_UP.
	 */
	private float downY;

	/**
	 * Index into grouptList, also used as the groupChilds key.
	 */
	private int position;

	private List<Group> grouptList = null;
	private List<Group> groupSelected = null;
	private Map<Integer, View> groupChilds = null;

	private LinearLayout parent = null;

	private ImageView view = null;
	private Button con_group_create = null;
	private List<Contact> contactSelected = null;

	public class GroupIconAnimationListener implements Animation.AnimationListener {

		private LinearLayout parent = null;
		private ImageView view;
		private int position;

		public GroupIconAnimationListener(LinearLayout linearLayout,
				ImageView imageView, int position) {
			this.parent = linearLayout;
			this.view = imageView;
			this.position = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// position is boxed to an Integer, so this removes the map entry keyed by position
			// rather than an element at an index.
			groupChilds.remove(position);
			view.invalidate();
			// The view removal and list update are posted to run after this animation callback has
			// returned instead of inside it.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					parent.removeView(view);
					// Removes the group by equality, taking it from grouptList at this listener's
					// position.
					groupSelected.remove(grouptList.get(position));

					// The create button is disabled only when both the contact and group
					// selections are empty.
					if (contactSelected.size() == 0
							&& groupSelected.size() == 0) {
						con_group_create.setEnabled(false);
						con_group_create
								.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
					}
				}
			});
		}

	}

	public GroupCreateItemOnTouchListener(Activity activity) {
		// This constructor sets up only the gesture detector; every other field stays null.
		mGestureDetector = new GestureDetector(activity, this);
	}

	public GroupCreateItemOnTouchListener(Activity activity,
			List<Contact> contactSelected, List<Group> grouptList,
			List<Group> groupSelected, Map<Integer, View> groupChilds,
			LinearLayout parent, ImageView view, Button con_group_create,
			int position) {
		this(activity);
		this.parent = parent;
		this.view = view;
		this.position = position;
		this.grouptList = grouptList;
		this.groupSelected = groupSelected;
		this.groupChilds = groupChilds;
		this.parent = parent;
		this.view = view;
		this.con_group_create = con_group_create;
		this.position = position;
		this.contactSelected = contactSelected;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downY = e.getY();
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// swiping upwards fades the icon out and removes it afterwards; later scroll events of the
		// swipe leave the running animation alone
		if (e2.getY() < downY && animationSet.getAnimations().isEmpty()) {
			alpha.setDuration(500);
			translateAnimationUp.setDuration(500);
			animationSet.addAnimation(alpha);
			animationSet.addAnimation(translateAnimationUp);
			animationSet.setFillAfter(true);
			view.startAnimation(animationSet);
			animationSet.setAnimationListener(new GroupIconAnimationListener(
					parent, view, position));
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Clears the recorded Y before the up event reaches the detector.
			this.downY = 0;
			break;

		}

		return mGestureDetector.onTouchEvent(event);
	}
}

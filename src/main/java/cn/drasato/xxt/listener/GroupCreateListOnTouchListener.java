/*
 * Handles touches on one selected-contact icon inside a LinearLayout strip, mirroring the group
 * variant but for contacts. Events go through a GestureDetector. The first upward scroll fades the
 * icon and slides it up over 500 ms. When the animation ends, the contact's checkbox in the
 * contact list is set to unchecked, and the contact's okayId entries are removed from listItems
 * and childs. A posted task then detaches the icon, drops the contact from contactSelected, and
 * disables the create button when both selections are empty. The caller owns the shared maps and
 * lists.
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
import cn.drasato.xxt.view.ContactsListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupCreateListOnTouchListener implements View.OnTouchListener,
		GestureDetector.OnGestureListener {

	private GestureDetector mGestureDetector;

	private AnimationSet animationSet = new AnimationSet(true);

	private AlphaAnimation alpha = new AlphaAnimation(1, 0);

	private TranslateAnimation translateAnimationUp = new TranslateAnimation(0,
			0, 0.1f, -100);

	private float downY;

	private int position;

	/**
	 * Maps a contact's okayId to its checkbox image in the contact list.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Long, ImageView> listItems = null;

	private List<Contact> contactList = null;

	private ContactsListView listview = null;

	private ArrayList<Contact> contactSelected = null;

	/**
	 * Maps a contact's okayId to its selected-icon view.
	 */
	private Map<Long, View> childs = null;

	private LinearLayout parent = null;

	private ImageView view = null;

	private Button con_group_create = null;

	/**
	 * position runs one ahead of contactList indexes, e.g. position 3 reads contactList.get(2).
	 */
	private int offsetPosition = 1;
	private List<Group> groupSelected = null;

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
			// Unchecks the row before its map entry is removed; the maps are keyed by okayId.
			Long okayId = contactList.get(position - offsetPosition).getOkayId();
			// The checkbox is reset before the map entry is removed, because the lookup needs the
			// entry.
			listItems.get(okayId).setImageResource(
					R.drawable.contact_checkbox_unchecked);
			listItems.remove(okayId);
			childs.remove(okayId);
			// Redraws the contact list so the unchecked checkbox shows.
			listview.invalidate();
			view.invalidate();
			// Posted, so the icon is detached and the selection updated after the animation
			// callback returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					parent.removeView(view);
					// Removes the contact by equality, using the same offset index as the okayId
					// lookup above.
					contactSelected.remove(contactList
							.get(position - offsetPosition));

					// The create button is disabled only when no contact and no group remain
					// selected.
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

	public GroupCreateListOnTouchListener(Activity activity) {
		// Leaves the maps, lists and views null; only the gesture detector is set.
		mGestureDetector = new GestureDetector(activity, this);
	}

	public GroupCreateListOnTouchListener(final Activity activity,
			Map<Long, ImageView> listItems, List<Contact> contactList,
			ContactsListView listview, ArrayList<Contact> contactSelected,
			List<Group> groupSelected, Map<Long, View> childs,
			LinearLayout parent, ImageView view, Button con_group_create,
			int position) {
		this(activity);
		this.parent = parent;
		this.view = view;
		this.position = position;
		this.listItems = listItems;
		this.contactList = contactList;
		this.listview = listview;
		this.contactSelected = contactSelected;
		this.childs = childs;
		this.parent = parent;
		this.view = view;
		this.con_group_create = con_group_create;
		this.position = position;
		this.groupSelected = groupSelected;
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
			// Resets the recorded Y on ACTION_UP before the event reaches the detector.
			this.downY = 0;
			break;

		}

		return mGestureDetector.onTouchEvent(event);
	}
}

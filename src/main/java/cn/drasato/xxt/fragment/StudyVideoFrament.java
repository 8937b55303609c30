/*
 * Shows one learning video's details and its comments, and handles the user's actions on that
 * video. When online, a Volley GET loads the video detail into a StudyCenter and fills the header,
 * the teacher info and a collapsible description. A second paged GET fills the comment list, and
 * the list loads further pages when the user pulls up at the footer. Like, report, play and
 * download states live in flags that are sent in one statistics POST on every pause, while
 * collect, comment and reply requests are posted straight away. Sharing goes through a contact
 * picker activity and then through Easemob chat messages. The hosting activity must implement
 * VideoInfoFragmentCallBack, which onAttach enforces, and it receives the parsed StudyCenter.
 */
package cn.drasato.xxt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.ContactGroupHomeActivity;
import cn.drasato.xxt.adapter.StudyCommentitemAdapter;
import cn.drasato.xxt.domain.CommentUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.utils.DownloadUtils;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.AlertDialog;
import cn.drasato.xxt.view.CircleImageView;
import cn.drasato.xxt.view.PullToRefreshView;
import cn.drasato.xxt.view.PullToRefreshView.OnFooterRefreshListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyVideoFrament extends Fragment implements OnClickListener, OnFooterRefreshListener {
	protected static final String TAG = "StudyVideoFrament";
	private PullToRefreshView mPullToRefreshView;
	private ImageView iv_more, study_iv_report;
	private TextView study_tv_reporttext;
	private FrameLayout fl_desc;
	private TextView tv_desc_short, tv_desc_long;
	private StudyCenter videoInfo;
	/**
	 * isInit makes the description measurement in the pre-draw listener run only once.
	 * isShowShortText records whether the collapsed description is showing, and each toggle click
	 * flips it.
	 */
	private boolean isInit = false, isShowShortText = true;
	private RelativeLayout rl_report_more, rl_Off_line_down, study_more_comment, rl_praise, rl_collect;
	private View view_line;
	private TextView mTvPraise, mTvCollect;
	private ImageView mIvPraise, mIvCollect, mIvOffline;
	/**
	 * isZan, isReport and isCollect are true while the action is still open to the user. Each
	 * turns false when the user acts or when the detail response says the server already records
	 * the action, and this class never sets them back to true.
	 */
	private Boolean isZan = true;;
	private boolean isReport = true;
	/**
	 * isOffline blocks a second download once the video is queued or found already downloaded.
	 * isOfflineOut turns false only when a download is queued from this screen, and it drives the
	 * dnd field sent on pause.
	 */
	private Boolean isCollect = true, isOffline = true, isOfflineOut = true;
	/**
	 * True while the next send is a reply to mCommentItem. A comment list item click sets it, and
	 * sending the reply clears it.
	 */
	private boolean isUserComment = false;
	private Button study_btn_review, study_btn_share, study_iv_back;
	private EditText edit_review;
	private TextView mCommentSum;
	private CircleImageView mTeacherImage;
	private TextView mTeacherName, mTeacherIntro;
	private TextView mTeacherSubjects;
	private TextView videoTitle, videoPlayNum;
	LinearLayout study_edittext_state;
	ScrollView sv_content;
	/**
	 * Stops the first comment page from being requested again if onActivityCreated runs again on
	 * this instance.
	 */
	private boolean isFirstLoad = false;
	/**
	 * Shared by every instance: the default avatar shows while loading, for an empty URI and on
	 * failure, and images are cached in memory and on disk.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar).showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

	private ListView commentListView;
	private int totalCount;
	private StudyCommentitemAdapter commentitemAdapter;
	/**
	 * Holds every fetched comment page in arrival order, plus comments posted locally, which go in
	 * at index 0. Each adapter built by listViewInit wraps this same list.
	 */
	private ArrayList<CommentUser> marrayList = new ArrayList<CommentUser>();
	private int videoId;
	/**
	 * The next comment page to request, counting from 1. totalPage stays 0 until the first comment
	 * response arrives, so a pull-up before that loads nothing.
	 */
	private int current = 1;
	private int totalPage = 0;
	private String mVideoReview;
	CommentUser mCommentUser, mCommentItem;
	/**
	 * Number of comments posted in this session plus one. It is added to totalCount for the count
	 * shown after each send.
	 */
	int commontNum = 1;

	/**
	 * Online, this inflates the full layout and binds the views. Offline, it inflates the
	 * no-network layout and skips initView, so every view field stays null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		boolean connected = CommonUtils.isNetWorkConnected(getActivity());
		if (connected) {
			rootView = inflater.inflate(R.layout.study_video_frament, container, false);
			initView(rootView);
		} else {
			rootView = inflater.inflate(R.layout.study_isnetwork, container, false);
		}
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Gives the praise row its already-liked look when the detail response reports liked. The like
	 * count text is set separately by initDate.
	 */
	private void mChangeStatePraise() {
		mIvPraise.setBackgroundResource(R.drawable.study_ico_zan_selected);
		mTvPraise.setTextColor(getActivity().getResources().getColor(R.color.red));

	}

	private void mChangeStateCollect() {
		mIvCollect.setBackgroundResource(R.drawable.study_ico_collection_selected);
		mTvCollect.setText(getResources().getString(R.string.already_collect));
	}

	private void mChangeStateReport() {
		study_tv_reporttext.setText(getResources().getString(R.string.already_report_video));
		study_tv_reporttext.setTextColor(getActivity().getResources().getColor(R.color.red));
		study_iv_report.setBackgroundResource(R.drawable.study_ico_yijubao);

	}

	private void mChangeOffLine() {

		mIvOffline.setBackgroundResource(R.drawable.study_ico_download_pressdown);

	}

	/**
	 * The hosting activity receives the StudyCenter through this, either once it is parsed online
	 * or as read from the arguments offline.
	 */
	public interface VideoInfoFragmentCallBack {
		public void videoInfoCallBack(StudyCenter videoInfo);
	}

	private VideoInfoFragmentCallBack mVideoInfoFragmentCallBack;

	/**
	 * Connectivity is checked again here, separately from onCreateView. Online, the arguments hold
	 * a boolean "isLoad" and an int video id under "key". Offline, "key" holds a serialized
	 * StudyCenter, which is passed straight to the activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean connected = CommonUtils.isNetWorkConnected(getActivity());
		if (connected) {
			boolean isLoad = getArguments().getBoolean("isLoad");
			videoId = getArguments().getInt("key");
			analysisVideoJson(videoId, isLoad);
			if (!isFirstLoad) {
				// Page 1 is requested once, and current then points at page 2, so footer refreshes
				// go on from there.
				analysisCommentJSon(videoId, current);
				current += 1;
				isFirstLoad = true;
			}

		} else {

			videoInfo = (StudyCenter) this.getArguments().getSerializable("key");
			mVideoInfoFragmentCallBack.videoInfoCallBack(videoInfo);
		}

	}

	private void initView(View view) {
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.study_video_middle);
		mTvPraise = (TextView) view.findViewById(R.id.tv_praise);
		mTvCollect = (TextView) view.findViewById(R.id.tv_collect);
		mIvPraise = (ImageView) view.findViewById(R.id.iv_praise);
		mIvCollect = (ImageView) view.findViewById(R.id.iv_collect);
		mIvOffline = (ImageView) view.findViewById(R.id.iv_offline);
		sv_content = (ScrollView) view.findViewById(R.id.sv_content);
		study_edittext_state = (LinearLayout) view.findViewById(R.id.study_edittext_state);

		study_edittext_state.requestFocus();

		fl_desc = (FrameLayout) view.findViewById(R.id.fl_desc);
		tv_desc_short = (TextView) view.findViewById(R.id.tv_desc_short);
		tv_desc_long = (TextView) view.findViewById(R.id.tv_desc_long);

		iv_more = (ImageView) view.findViewById(R.id.iv_more);
		study_iv_report = (ImageView) view.findViewById(R.id.study_iv_report);
		study_tv_reporttext = (TextView) view.findViewById(R.id.study_tv_reporttext);
		rl_report_more = (RelativeLayout) view.findViewById(R.id.rl_report_more);
		view_line = view.findViewById(R.id.view_line);
		study_more_comment = (RelativeLayout) view.findViewById(R.id.study_more_comment);

		commentListView = (ListView) view.findViewById(R.id.commentListView);
		mCommentSum = (TextView) view.findViewById(R.id.study_tv_comment_number);

		study_iv_back = (Button) view.findViewById(R.id.study_iv_back);
		edit_review = (EditText) view.findViewById(R.id.edit_review);
		study_btn_review = (Button) view.findViewById(R.id.study_btn_review);
		study_btn_share = (Button) view.findViewById(R.id.study_btn_share);

		mTeacherImage = (CircleImageView) view.findViewById(R.id.study_teacther_image);
		mTeacherName = (TextView) view.findViewById(R.id.study_tv_teacher);
		mTeacherIntro = (TextView) view.findViewById(R.id.study_tv_intro);
		mTeacherSubjects = (TextView) view.findViewById(R.id.study_iv_subjects);

		rl_praise = (RelativeLayout) view.findViewById(R.id.rl_praise);
		rl_collect = (RelativeLayout) view.findViewById(R.id.rl_collect);
		rl_Off_line_down = (RelativeLayout) view.findViewById(R.id.rl_Off_line_down);
		videoTitle = (TextView) view.findViewById(R.id.videoTitle);
		videoPlayNum = (TextView) view.findViewById(R.id.videoPlayNum);
		initViewLister();
	}

	// 初始化控件的点击事件
	private void initViewLister() {
		mPullToRefreshView.setOnFooterRefreshListener(this);
		view_line.setOnClickListener(this);
		iv_more.setOnClickListener(this);
		study_iv_report.setOnClickListener(this);
		study_tv_reporttext.setOnClickListener(this);
		study_more_comment.setOnClickListener(this);
		mIvPraise.setOnClickListener(this);
		mIvCollect.setOnClickListener(this);
		mIvOffline.setOnClickListener(this);
		study_iv_back.setOnClickListener(this);
		edit_review.setOnClickListener(this);
		study_btn_review.setOnClickListener(this);
		study_btn_share.setOnClickListener(this);
		rl_praise.setOnClickListener(this);
		rl_collect.setOnClickListener(this);
		rl_Off_line_down.setOnClickListener(this);
		edit_review.addTextChangedListener(new EditChangedListener());
	}

	/**
	 * Must run only after videoInfo has been parsed. The subject shows just its first character,
	 * so "Math" shows "M", and an empty subject shows empty text. The play line is a prefix
	 * resource, then the play count, then a suffix resource.
	 */
	private void initDate() {

		mTvPraise.setText(videoInfo.like + "");
		ImageLoader.getInstance().displayImage(videoInfo.getAvatar(), mTeacherImage, options);
		mTeacherName.setText(videoInfo.teacherName);
		mTeacherIntro.setText(Html.fromHtml(videoInfo.teacherIntro));
		mTeacherSubjects.setText(videoInfo.teacherSubject.isEmpty() ? "" : videoInfo.teacherSubject.subSequence(0, 1).toString());
		videoPlayNum.setText(getResources().getString(R.string.videoplaynum) + videoInfo.play.toString() + getResources().getString(R.string.next));
		videoTitle.setText(videoInfo.getVideoName());

	}

	private void analysisVideoJson(int id, final boolean isLoad) {
		XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
		String uid = xxtUser.getUid();
		final String url = URL.ViDEO_LIST_DETAILS + "?id=" + id + "&okay=" + uid;
		LogUtils.d(TAG, "视频详情的 " + url);
		RequestQueue queue = Volley.newRequestQueue(getActivity());
		JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject result) {
				try {
					LogUtils.d(TAG, "视频详情的json" + result.toString());
					String http = "http://" + result.optString("http") + "/";
					String hd = "http://" + result.optString("hd") + "/";
					boolean faved = result.optBoolean("faved", false);
					boolean liked = result.optBoolean("liked", false);
					boolean reported = result.optBoolean("reported", false);
					String teacherName = result.optString("teacherName", "");
					String teacherSubject = result.optString("teacherSubject", "");
					String teacherIntro = result.optString("teacherIntro", "");
					String avatar = result.optString("avatar", "");
					// get throws JSONException when "object" is absent, which lands in the catch
					// below with a failure toast and leaves videoInfo unset.
					JSONObject temp = (JSONObject) result.get("object");
					temp.put("http", http);
					temp.put("hd", hd);
					temp.put("teacherName", teacherName);
					temp.put("teacherSubject", teacherSubject);
					temp.put("teacherIntro", teacherIntro);
					temp.put("avatar", avatar);
					temp.put("faved", faved);
					temp.put("liked", liked);
					temp.put("reported", reported);
					videoInfo = new StudyCenter(temp);
					// Each flag the server reports applies the matching look and closes that
					// action, so like, collect and report cannot be sent again on a later visit.
					if (videoInfo.isLiked()) {
						mChangeStatePraise();
						isZan = false;
					}
					if (videoInfo.isFaved()) {
						mChangeStateCollect();
						isCollect = false;
					}
					if (videoInfo.isReported()) {
						mChangeStateReport();
						isReport = false;
					}
					// An already downloaded video disables the offline button but leaves
					// isOfflineOut true, so dnd stays 0 on pause.
					if (NavigationUtil.isVideoDownladed(videoInfo, StudyVideoFrament.this.getActivity())) {
						mChangeOffLine();
						isOffline = false;

					}
					// The activity is notified only when isLoad is false.
					if (!isLoad) {
						mVideoInfoFragmentCallBack.videoInfoCallBack(videoInfo);
					}
					initDate();
					initMoreView();
				} catch (JSONException e) {
					e.printStackTrace();
					LogUtils.d(TAG, "获取数据失败" + e);
					Toast.makeText(getActivity(), getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT).show();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.loading_fail), Toast.LENGTH_SHORT).show();
			}

		});

		queue.add(request);
	}

	/**
	 * After a one second delay this loads the next page, but only while current <= totalPage, and
	 * it always closes the footer. With totalPage 3, the first load takes page 1, the next two
	 * pulls fetch pages 2 and 3, and current then reaches 4, so later pulls only close the footer.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (current <= totalPage) {
					analysisCommentJSon(videoId, current);
					current += 1;
				}

				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * 解析视频的评论的list
	 */

	private void analysisCommentJSon(final int id, final int pageNo) {
		// Requests page pageNo, and a response without "success" counts as successful. Each page's
		// items are appended to marrayList, and every response overwrites totalCount and
		// totalPage.
		final String url = URL.ViDEO_LIST_SERACH + "?objectId=" + id + "&pageNo=" + pageNo;
		LogUtils.d(TAG, "视频评论列表的url " + url);
		final RequestQueue queue = Volley.newRequestQueue(getActivity());

		JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				if (result != null && result.optBoolean("success", true)) {
					try {
						LogUtils.d(TAG, " 视频评论列表的信息" + result.toString());
						totalCount = result.optInt("totalCount", 0);
						totalPage = result.optInt("totalPage", 0);
						JSONArray jsonArray = result.getJSONArray("list");
						for (int i = 0; i < jsonArray.length(); i++) {
							CommentUser commentUser = null;
							JSONObject commentItem = (JSONObject) jsonArray.get(i);
							commentUser = new CommentUser(commentItem);
							marrayList.add(commentUser);
						}
						// Rebuilds the adapter for every page and resets the shown count to
						// totalCount, which replaces any count raised by local comments.
						listViewInit();
						// 数据变化了某位置后可以自动刷新
						if (isFirstLoad) {
							commentitemAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError result) {
				LogUtils.d(TAG, result.toString());
			}

		});
		queue.add(request);
	}

	/**
	 * Both description views get the same HTML intro, and their heights are compared in pre-draw,
	 * once layout has sized them. isInit limits the comparison to the first pass, and the listener
	 * stays registered and returns true so drawing goes ahead.
	 */
	private void initMoreView() {

		tv_desc_short.setText(Html.fromHtml(videoInfo.intro));
		tv_desc_long.setText(Html.fromHtml(videoInfo.intro));

		ViewTreeObserver vto = fl_desc.getViewTreeObserver();
		vto.addOnPreDrawListener(new OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (!isInit) {
					if (mesureDescription(tv_desc_short, tv_desc_long)) {
						iv_more.setVisibility(View.VISIBLE);
					}
					isInit = true;
				}
				return true;
			}
		});

	}

	/**
	 * Reads the short view as the height-limited version, so a taller long view means the text is
	 * cut off. With a short view of 60 px and a long view of 180 px, the short view shows and the
	 * method returns true, which reveals the expand arrow. Equal heights show the long view and
	 * return false.
	 */
	private boolean mesureDescription(TextView shortDesc, TextView longDesc) {

		boolean hasMore = false;
		int shortHeight = shortDesc.getHeight();
		int longHeight = longDesc.getHeight();
		if (longHeight > shortHeight) {
			// 显示小
			shortDesc.setVisibility(View.VISIBLE);
			longDesc.setVisibility(View.GONE);
			hasMore = true;
		} else {
			// 显示大的
			shortDesc.setVisibility(View.GONE);
			longDesc.setVisibility(View.VISIBLE);
		}
		return hasMore;
	}

	/**
	 * On Wi-Fi the download is queued at once. On mobile data a dialog asks first and queues only
	 * on the positive button. With neither network it shows a toast and leaves the flags open, so
	 * the user can try again. Both queue paths close isOffline and isOfflineOut.
	 */
	private void initNetWork() {
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo vifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (vifiInfo.isConnected()) {
			mIvOffline.setBackgroundResource(R.drawable.study_ico_download_pressdown);
			CommonUtils.commontToast(getActivity(), getResources().getString(R.string.already_download), R.drawable.study_ico_successinfor);
			DownloadUtils.AddDownload(getActivity(), videoInfo);
			isOffline = false;
			isOfflineOut = false;
			return;
		} else if (mobileInfo != null && mobileInfo.isConnected()) {
			AlertDialog alertDlg = null;
			alertDlg = new AlertDialog.Builder(getActivity()).setMessage(getActivity().getString(R.string.sure_to_exit_offline))
					.setPositiveButton(getActivity().getString(R.string.heart_offline), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mIvOffline.setBackgroundResource(R.drawable.study_ico_download_pressdown);
							CommonUtils.commontToast(getActivity(), getResources().getString(R.string.already_download), R.drawable.study_ico_successinfor);
							DownloadUtils.AddDownload(getActivity(), videoInfo);
							isOffline = false;
							isOfflineOut = false;
						}
					}).setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create();
			alertDlg.show();
		} else {
			Toast.makeText(this.getActivity().getApplicationContext(), getResources().getString(R.string.no_networks), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Handles every click registered in initViewLister. Several ids share a case, so an icon and
	 * the row around it behave alike.
	 */
	@Override
	public void onClick(View v) {
		// Without the video's details (not yet arrived, or failed) only the back button works.
		if (videoInfo == null && v.getId() != R.id.study_iv_back) {
			return;
		}
		switch (v.getId()) {
		case R.id.view_line:
		case R.id.study_more_comment:
		case R.id.iv_more:
			// Expanding shows the long text and the report row. Collapsing hides both and resets
			// the report label from isReport.
			if (isShowShortText) {
				tv_desc_short.setVisibility(View.GONE);
				tv_desc_long.setVisibility(View.VISIBLE);
				rl_report_more.setVisibility(View.VISIBLE);
				iv_more.setBackgroundResource(R.drawable.study_ico_shouqi);
			} else {
				tv_desc_short.setVisibility(View.VISIBLE);
				tv_desc_long.setVisibility(View.GONE);
				rl_report_more.setVisibility(View.GONE);
				study_tv_reporttext.setText(getResources().getString(isReport ? R.string.report_video : R.string.already_report_video));
				iv_more.setBackgroundResource(R.drawable.study_ico_zhankai);
			}
			isShowShortText = !isShowShortText;
			break;

		case R.id.study_btn_review:
			// A reply is prefixed with "回复", three spaces, the target name and three spaces, and
			// mComment strips this prefix before posting. In the count, totalCount + commontNum is
			// added as ints before becoming a string: with totalCount 10 and commontNum 1 it shows
			// "11", and the next send shows "12".
			mVideoReview = edit_review.getText().toString();
			if (isUserComment) {
				String reply = "回复   " + mCommentItem.getUserName() + "   " + mVideoReview;
				mComment(reply, mCommentItem.getId(), mCommentItem.getUserName(), isUserComment);
				mCommentSum.setText(totalCount + commontNum + "");
				isUserComment = false;
				commontNum++;
			} else {
				mComment(mVideoReview, null, null, isUserComment);
				mCommentSum.setText(totalCount + commontNum + "");
				commontNum++;
			}
			// Clears the input and restores the back and share buttons that EditChangedListener
			// swapped for the send button.
			edit_review.setText("");
			edit_review.setHint(getResources().getString(R.string.my_talk));
			study_iv_back.setVisibility(View.VISIBLE);
			study_btn_share.setVisibility(View.VISIBLE);
			study_btn_review.setVisibility(View.INVISIBLE);
			CommonUtils.hideKeyKoard(v, getActivity());
			break;

		case R.id.study_iv_back:
			getActivity().finish();
			break;

		// The picker opens with tag "share", and the chosen contacts and groups come back through
		// onActivityResult with result code 1.
		case R.id.study_btn_share:
			Bundle bundle = new Bundle();
			bundle.putString("tag", "share");
			Intent intent = new Intent(getActivity(), ContactGroupHomeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
			break;

		// Liking changes only local state here: the count rises by one and isZan closes. The
		// server learns of it through sendPraiseReportPlay on pause.
		case R.id.iv_praise:
		case R.id.rl_praise:
			if (isZan) {
				mIvPraise.setBackgroundResource(R.drawable.study_ico_zan_selected);
				mTvPraise.setTextColor(getActivity().getResources().getColor(R.color.red));
				videoInfo.like += 1;
				mTvPraise.setText(videoInfo.like + "");
				isZan = false;
				CommonUtils.commontToast(getActivity(), getResources().getString(R.string.my_praise), R.drawable.study_ico_successinfor);
			}
			break;

		// Collecting posts to the server straight away, unlike liking and reporting. The collected
		// look is set before any response arrives.
		case R.id.iv_collect:
		case R.id.rl_collect:
			if (isCollect) {
				mIvCollect.setBackgroundResource(R.drawable.study_ico_collection_selected);
				mTvCollect.setText(getResources().getString(R.string.already_collect));
				sendCollectionJson(createCollectionJson());
				isCollect = false;
			}
			break;

		case R.id.iv_offline:
		case R.id.rl_Off_line_down:
			if (isOffline) {
				initNetWork();

			}
			break;

		// Reporting marks only local state here; the report is sent on pause.
		case R.id.study_iv_report:
		case R.id.study_tv_reporttext:
			if (isReport) {
				CommonUtils.commontToast(getActivity(), getResources().getString(R.string.already_report_video), R.drawable.study_ico_successinfor);
				study_tv_reporttext.setText(getResources().getString(R.string.already_report_video));
				study_tv_reporttext.setTextColor(getActivity().getResources().getColor(R.color.red));
				study_iv_report.setBackgroundResource(R.drawable.study_ico_yijubao);
				isReport = false;
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Sends the statistics on every pause once the details have loaded, and each send counts one
	 * more play.
	 */
	@Override
	public void onPause() {
		if (videoInfo != null) {
			sendPraiseReportPlay();
		}
		super.onPause();
	}

	/**
	 * Only result code 1 is handled. Its extras carry contacts under "list" and groups under
	 * "groupList", and the share dialog opens when at least one of them is present.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 1:
			Bundle extras = data.getExtras();
			ArrayList<Contact> groups = (ArrayList<Contact>) extras.getSerializable("list");
			ArrayList<Group> groupList = (ArrayList<Group>) extras.getSerializable("groupList");
			LogUtils.d(TAG, "得到群组信息" + groupList);
			if (groups != null || groupList != null) {
				shareVideoDialg(groups, groupList);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 离开页面时把点赞、播放、举报、下载状态发送到服务端
	 */

	private void sendPraiseReportPlay() {

		// like and report are 1 only when the user acted in this session, meaning the local flag
		// is closed but the server flag is false. With server liked false, tapping like gives like
		// 1. With server liked true, isZan was closed at load, so like stays 0. dnd is 1 only when
		// a download was queued here.
		int report;
		if (!isReport) {
			if (videoInfo.isReported()) {
				report = 0;
			} else {
				report = 1;
			}
		} else {
			report = 0;
		}

		int like;
		if (!isZan) {
			if (videoInfo.isLiked()) {
				like = 0;
			} else {
				like = 1;
				isZan = false;
			}
		} else {
			like = 0;
			isZan = true;
		}

		int dnd;
		if (!isOfflineOut) {
			dnd = 1;
		} else {
			dnd = 0;
		}
		// played is always 1.
		JSONObject param=creatPraiseJson( like, 1, report, dnd);
		if (param !=null) {
			
		sendPraiseJson(param);
		}
	}

	/***
	 * 
	 * 分享这视频的代码
	 * 
	 */
	public void shareVideoDialg(final List<Contact> groups, final ArrayList<Group> groupList) {

		// Opens a dialog that cannot be cancelled, previewing the title, the plain intro and the
		// cover. OK sends one message to each picked contact and one to each picked group, then
		// closes. Cancel only closes.
		RelativeLayout sharelayout = (RelativeLayout) LayoutInflater.from(this.getActivity()).inflate(R.layout.study_share_dialg, null);
		final Dialog dialog = new android.app.AlertDialog.Builder(this.getActivity()).create();
		dialog.setCancelable(false);
		TextView videoTitle = (TextView) sharelayout.findViewById(R.id.video_title);
		TextView videoIntro = (TextView) sharelayout.findViewById(R.id.video_info);
		ImageView videoImage = (ImageView) sharelayout.findViewById(R.id.video_image);
		videoTitle.setText(videoInfo.getVideoName());
		videoIntro.setText(Html.fromHtml(videoInfo.intro));
		ImageLoader.getInstance().displayImage(videoInfo.getCoverMd5(), videoImage, options);
		dialog.show();
		// The custom content is set after show. Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog
		// window take soft keyboard input.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setContentView(sharelayout);
		TextView btnCancel = (TextView) sharelayout.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.hideKeyKoard(v, StudyVideoFrament.this.getActivity());
				dialog.dismiss();
			}
		});

		TextView btnOK = (TextView) sharelayout.findViewById(R.id.dialog_ok);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groups != null) {
					for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
						Contact contact = (Contact) iterator.next();
						// A single-chat recipient is addressed as "okay" plus the contact's
						// Easemob id, while groups use their Easemob group id as is.
						sendShareMessage("okay" + contact.getEasemobId(), EMMessage.ChatType.Chat);
					}
				}
				if (groupList != null) {
					for (Iterator iterator = groupList.iterator(); iterator.hasNext();) {
						Group group = (Group) iterator.next();
						sendShareMessage(group.getEasemobGroupId(), EMMessage.ChatType.GroupChat);
					}
				}
				CommonUtils.hideKeyKoard(v, StudyVideoFrament.this.getActivity());
				dialog.dismiss();
			}
		});
	}

	/***
	 * 发送分享视频的消息
	 * 
	 * @param id
	 *            接收方的会话 id
	 * @param Chat
	 *            单聊或群聊
	 * 
	 */
	private void sendShareMessage(String id, EMMessage.ChatType Chat) {

		// The text body is empty, and the video data travels in custom attributes tagged
		// SHARE_VIDEO_MESSAGE. The subtitle is the intro HTML reduced to trimmed plain text. The
		// message is added to the local conversation before sending, and progress and errors are
		// ignored.
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(Chat);
		TextMessageBody txtBody = new TextMessageBody("");
		message.addBody(txtBody);
		message.setAttribute("CustomMsgType", "SHARE_VIDEO_MESSAGE");
		message.setAttribute("shareId", videoInfo.id + "");
		message.setAttribute("shareVideoUrl", videoInfo.getVideoMd5());
		message.setAttribute("shareTitle", videoInfo.getVideoName());
		message.setAttribute("shareSubtitle", Html.fromHtml(videoInfo.intro).toString().trim());
		message.setAttribute("shareImage", videoInfo.getCoverMd5());

		EMConversation conversation = EMChatManager.getInstance().getConversation(id);
		message.setReceipt(id);
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				// runOnUiThread shows the toast on the main thread, whatever thread runs the
				// callback.
				StudyVideoFrament.this.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(StudyVideoFrament.this.getActivity(), getResources().getString(R.string.share_successful), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
			}
		});
	}

	/**
	 * Each call builds a new adapter over the shared list. Clicking one of the current user's own
	 * comments only shows a toast. Clicking any other comment enters reply mode: the hint names
	 * the author, the input takes focus, the keyboard opens, and mCommentItem keeps the target.
	 * The uid is parsed as a long and throws NumberFormatException if it is not numeric.
	 */
	private void listViewInit() {
		mCommentSum.setText(totalCount + "");
		commentitemAdapter = new StudyCommentitemAdapter(getActivity(), marrayList);
		commentListView.setAdapter(commentitemAdapter);
		commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
				long userId = Long.parseLong(xxtUser.getUid());
				mCommentItem = marrayList.get(position);
				if (userId == mCommentItem.getUserId()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.replyMySelf), Toast.LENGTH_SHORT).show();
				} else {
					edit_review.setHint(getResources().getString(R.string.replyto) + mCommentItem.getUserName());
					edit_review.setFocusable(true);
					edit_review.requestFocus();
					isUserComment = true;
					CommonUtils.getSystemkeyboard(getActivity());
				}
			}
		});
	}

	/**
	 * Picks the video id with the same connectivity test that creatPraiseJson uses. The response
	 * and any error are only logged, with no retry.
	 */
	private void sendPraiseJson(JSONObject param) {
		String url;
		boolean connected = CommonUtils.isNetWorkConnected(getActivity());
		if (connected) {
			url = URL.ViDEO_STATISTICS + videoId;
		} else {
			url = URL.ViDEO_STATISTICS + videoInfo.id;
		}
		LogUtils.d(TAG, "发送点赞   播放   举报  到服务端 " + url + param.toString());
		RequestQueue newRequestQueue = Volley.newRequestQueue(getActivity());
		newRequestQueue.add(new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtils.d(TAG, " 发送点赞   播放   举报  到服务端 " + response.toString());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.d(TAG, "失败 的结果" + error.toString());
			}
		}));
	}

	/**
	 * 
	 * @return 创建点赞，播放，举报，下载的 json 参数
	 */
	private JSONObject creatPraiseJson(int like, int played, int report, int dnd) {
		// systemId and userId both carry the user's uid. On JSONException it shows a toast and
		// returns null, and sendPraiseReportPlay then skips the send.
		XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
		try {
			JSONObject object = new JSONObject();
			object.putOpt("dnd", dnd);
			object.putOpt("like", like);
			object.putOpt("played", played);
			object.putOpt("report", report);
			boolean connected = CommonUtils.isNetWorkConnected(getActivity());
			if (connected) {
				object.putOpt("videoId", videoId);

			} else {
				object.putOpt("videoId", videoInfo.id);
			}
			object.putOpt("systemId", xxtUser.getUid());
			object.putOpt("userId", xxtUser.getUid());
			LogUtils.d(TAG, "创建点赞  播放 举报的 参数Json" + object.toString());
			return object;
		} catch (JSONException e) {
			Toast.makeText(getActivity(), getResources().getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The video id is nested under videoCourse, and userName carries the teacher's name. Returns
	 * null on JSONException.
	 */
	private JSONObject createCollectionJson() {
		XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
		JSONObject param = new JSONObject();
		try {
			param.putOpt("okay", xxtUser.getUid());
			param.putOpt("orgId", xxtUser.getOrgId());
			param.putOpt("orgType", xxtUser.getOrgType());
			JSONObject videoCourse = new JSONObject();
			videoCourse.putOpt("id", videoInfo.id);
			param.putOpt("videoCourse", videoCourse);
			param.putOpt("userName", videoInfo.teacherName);
			LogUtils.d(TAG, "收藏的参数" + param.toString());
		} catch (JSONException e) {
			param = null;
		}
		return param;
	}

	/**
	 * A response without "success" counts as success. An explicit false and a network error both
	 * show the out_My_collect toast. The header sets a JSON content type, and the collected look
	 * stays in place whatever the outcome.
	 */
	private void sendCollectionJson(JSONObject param) {
		final String url = URL.FAV_GET_URL;
		LogUtils.d(TAG, "收藏的" + url);
		RequestQueue newRequestQueue = Volley.newRequestQueue(getActivity());
		newRequestQueue.add(new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {

				if (result != null && result.optBoolean("success", true)) {
					CommonUtils.commontToast(getActivity(), getResources().getString(R.string.already_My_collect), R.drawable.study_ico_successinfor);
					LogUtils.d(TAG, "收藏成功" + result.toString());
				} else if (result != null && !result.optBoolean("success", true)) {
					CommonUtils.commontToast(getActivity(), getResources().getString(R.string.out_My_collect), R.drawable.study_ico_successinfor);
					LogUtils.d(TAG, "已经收藏成功" + result.toString());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError result) {
				CommonUtils.commontToast(getActivity(), getResources().getString(R.string.out_My_collect), R.drawable.study_ico_successinfor);
				LogUtils.d(TAG, "收藏失败" + result.toString());
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-type", "application/json");
				return headers;
			}
		});

	}

	/**
	 * Puts a local CommentUser at the front of the list, with the current user's id, icon and name
	 * and the current time, before the server confirms it. A reply is posted only if the review
	 * contains the prefix built from mCommentItem, and the prefix is removed first: target X with
	 * text "ok" gives "回复   X   ok" locally and sends "ok".
	 */
	private void mComment(String review, Long id, String username, boolean isUserComment) {
		XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
		long userId = Long.parseLong(xxtUser.getUid());
		String icon = xxtUser.getIcon();
		String userName = xxtUser.getName();
		long currentTimeMillis = System.currentTimeMillis();
		mCommentUser = new CommentUser(userId, icon, userName, review, currentTimeMillis, id, username);
		marrayList.add(0, mCommentUser);
		if (commentitemAdapter != null) {
			commentitemAdapter.notifyDataSetChanged();
		}
		if (isUserComment) {
			String replyKeyword = "回复";
			String replyPrefix = "回复" + "   " + mCommentItem.getUserName() + "   ";
			if (review.indexOf(replyKeyword) != -1 && review.indexOf(replyPrefix) != -1) {
				String content = review.replace(replyPrefix, "");
				sendCommentJson(creatCommentJson(content, id, username), isUserComment);
			}
		} else {
			sendCommentJson(creatCommentJson(review, id, username), isUserComment);
		}

	}

	/**
	 * referId and replyTo are added only when both the id and the name are non-null, which happens
	 * for replies. Returns null on JSONException.
	 */
	private JSONObject creatCommentJson(String commentContent, Long id, String name) {
		XXTUser xxtUser = UserStoreUtil.getXXTUser(getActivity());
		JSONObject param = new JSONObject();
		try {
			if (id != null && name != null) {
				param.putOpt("referId", id);
				param.putOpt("replyTo", name);
			}
			param.putOpt("orgType", xxtUser.getOrgType());
			param.putOpt("content", commentContent.toString());
			param.putOpt("objectId", videoInfo.id);
			param.putOpt("objectType", 0);
			param.putOpt("title", videoInfo.getVideoName());
			param.putOpt("userId", xxtUser.getUid());
			param.putOpt("userName", xxtUser.getName());
			param.putOpt("userType", 1);
			LogUtils.d(TAG, "发送评论的 的json" + param.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}

	/**
	 * isReply chooses between the comment toasts and the reply toasts. A missing "success" counts
	 * as success, while an explicit false shows nothing.
	 */
	private void sendCommentJson(JSONObject param, final boolean isReply) {
		final String url = URL.ViDEO_REPLY;
		RequestQueue newRequestQueue = Volley.newRequestQueue(getActivity());
		newRequestQueue.add(new JsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response != null && response.optBoolean("success", true)) {
					LogUtils.d(TAG, "评论发送成功" + response.toString());
					if (isReply) {
						CommonUtils.commontToast(getActivity(), getResources().getString(R.string.my_comment_reply_succefful), R.drawable.study_ico_successinfor);
					} else {
						CommonUtils.commontToast(getActivity(), getResources().getString(R.string.my_comment_succefful), R.drawable.study_ico_successinfor);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (isReply) {
					CommonUtils.commontToast(getActivity(), getResources().getString(R.string.my_comment_replay_failure), R.drawable.study_ico_successinfor);
				} else {
					CommonUtils.commontToast(getActivity(), getResources().getString(R.string.my_comment_failure), R.drawable.study_ico_successinfor);
				}
				LogUtils.d(TAG, "评论发送失败" + error.toString());
			}
		}));
	}

	/**
	 * Throws IllegalStateException unless the activity implements VideoInfoFragmentCallBack, which
	 * other methods of this class call.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof VideoInfoFragmentCallBack) {
			mVideoInfoFragmentCallBack = (VideoInfoFragmentCallBack) activity;
		} else {
			throw new IllegalStateException("TitlesListFragment所在的Activity必须实现TitlesListFragmentCallBack接口");
		}
	}

	/**
	 * Drops the activity reference once the fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mVideoInfoFragmentCallBack = null;
	}

	/**
	 * Switches the bottom bar to send mode before any text change: the send button shows, back is
	 * removed and share is hidden. Sending from onClick switches it back.
	 */
	class EditChangedListener implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			study_btn_review.setVisibility(View.VISIBLE);
			study_iv_back.setVisibility(View.GONE);
			study_btn_share.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}
}

/*
 * Manages contacts and friend requests by combining local database reads and writes through
 * ContactDao and RequestDao with HTTP calls sent through HttpExecuteService on a Volley queue.
 * Results reach the caller in one of two ways: as a Message posted to the handler, whose Bundle
 * holds an int "code" (0 for success, 2 plus a "message" string when the server replies with
 * another code) and often a serializable "data" list, or through an HttpResultInterface the caller
 * passes in. Several local reads run on a new Thread and then post to the handler. HTTP replies go
 * through the inner result classes, which parse the "data" array into Contact or Request objects
 * and write them locally before posting. Only the four-argument constructor sets the handler, so
 * methods that post messages need that constructor.
 */
package cn.drasato.xxt.service.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.db.ContactDao;
import cn.drasato.xxt.db.RequestDao;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Request;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.HttpExecuteService.HttpResultInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactServiceImpl implements ContactService {

	/**
	 * Handed to HttpExecuteService as its log tag and used by addFriend's reply logging.
	 */
	private static final String LOG_TAG = "ContactServiceImpl";
	private Context context;
	private ContactDao contactDao = null;
	private RequestDao requestDao;
	private RequestQueue mQueue;
	/**
	 * Set only by the four-argument constructor; every method that posts a Message reads it.
	 */
	private Handler handler;
	/**
	 * Stays null after the one-argument constructor, so any method that goes through it then needs
	 * one of the other constructors.
	 */
	private HttpExecuteService execute;
	/**
	 * Tag passed to HttpExecuteService; cancel(Object) cancels by its own argument, which need not
	 * be this value.
	 */
	private Object TAG;

	/**
	 * Creates only the two DAOs, leaving handler, queue and executor null, so this form suits the
	 * purely local methods such as findById, insertContact or updateRequest.
	 */
	public ContactServiceImpl(Context context) {
		super();
		this.context = context;
		contactDao = new ContactDao(context);
		requestDao = new RequestDao(context);
	}

	/**
	 * Shares the caller's queue and handler, and the executor gets the same handler, the tag and
	 * LOG_TAG.
	 */
	public ContactServiceImpl(Context context, Handler handler,
			RequestQueue mQueue, Object TAG) {
		super();
		this.context = context;
		this.handler = handler;
		this.mQueue = mQueue;
		this.TAG = TAG;
		contactDao = new ContactDao(context);
		requestDao = new RequestDao(context);
		this.execute = new HttpExecuteService(this.context, this.handler,
				this.mQueue, this.TAG, this.LOG_TAG);
	}

	/**
	 * Runs this(context) first so the DAOs exist. Then it builds its own Volley queue; the handler
	 * is null, so replies go only to the callbacks passed in.
	 */
	public ContactServiceImpl(Context context, Object TAG) {
		this(context);
		this.TAG = TAG;
		this.mQueue = Volley.newRequestQueue(context);
		this.execute = new HttpExecuteService(this.context, null, this.mQueue,
				this.TAG, this.LOG_TAG);
	}

	/**
	 * 获取好友列表
	 * 
	 * @param okayId
	 * @description 先查询本地数据库，如果存在好友则直接返回本地好友列表，同时通过url请求服务端的好友列表
	 */
	@Override
	public void getSelfContacets(Long okayId) {
		// The number of local friend rows decides whether a cached list is posted before the
		// server is asked.
		int count = contactDao
				.count(" select count(*) from contact where is_friend = ? ",
						new String[] { "1" });
		String url = URL.CONTACT_BASE_URL + "self/" + okayId;

		// When local friends exist, the handler can receive two code-0 messages: the cached friend
		// list from the thread and the server list posted by HttpResultExecuteForList. Both
		// branches send the same request.
		if (count > 0) {
			new Thread() {
				public void run() {
					ArrayList<Contact> lists = (ArrayList<Contact>) ContactServiceImpl.this.contactDao
							.findAll(
									" select * from contact where is_friend = ? ",
									new String[] { "1" });
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putSerializable("data", lists);
					data.putInt("code", 0);
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);
				};
			}.start();
			// Type 1 marks every returned contact as a friend and stamps type 1 on the contacts
			// newly inserted.
			this.execute.httpClient(JsonObjectRequest.Method.GET, url, null,
					new HttpResultExecuteForList(1));
		} else {
			this.execute.httpClient(JsonObjectRequest.Method.GET, url, null,
					new HttpResultExecuteForList(1));
		}

	}

	/**
	 * 根据传递进来的okayId集合过滤本地好友列表，返回不在集合中的好友
	 * 
	 * @param ids
	 */
	@Override
	public void findAll(final List<String> ids) {
		// Nothing is posted when there are no local friends, so the caller gets no message in that
		// case.
		int count = contactDao
				.count(" select count(*) from contact where is_friend = ? ",
						new String[] { "1" });
		if (count > 0) {
			new Thread() {

				public void run() {
					ArrayList<Contact> lists = null;
					// 如果集合中的条目大于0
					if (ids != null && ids.size() > 0) {
						// 把列表的第一个id生成sql
						String[] args = new String[ids.size() + 1];
						// Slot 0 carries the is_friend value and slots 1..n the ids, one "?" each;
						// for ids ["7","9"] the SQL ends "not in (?,?)" with args ["1","7","9"].
						args[0] = "1";
						args[1] = ids.get(0);
						String sql = " select * from contact where is_friend = ?  and okay_id not in (?";
						for (int i = 1; i < ids.size(); i++) {
							sql += ",?";
							args[i + 1] = ids.get(i);
						}
						sql += ")";
						lists = (ArrayList<Contact>) ContactServiceImpl.this.contactDao
								.findAll(sql, args);
					} else {
						// 如果集合没有条目，那么返回所有好友
						lists = (ArrayList<Contact>) ContactServiceImpl.this.contactDao
								.findAll(
										" select * from contact where is_friend = ? ",
										new String[] { "1" });
					}

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putSerializable("data", lists);
					data.putInt("code", 0);
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * 获取学校通讯录
	 * 
	 * @param role 1 全校教师，2 班级（classId），3 全体家长
	 */
	@Override
	public void getSchoolContacts(Long okayId, Long schoolId, int role, Long classId) {
		// A null classId leaves the parameter empty; okayId 3, schoolId 5, role 1 gives
		// SCHOOL_CONTACTS + "5?okayId=3&role=1&classId=".
		String url = URL.SCHOOL_CONTACTS + schoolId + "?okayId=" + okayId + "&role=" + role
				+ "&classId=" + (classId == null ? "" : classId);
		// The no-argument handler uses type 0, so the parsed type and friend flag are kept as the
		// server sent them.
		this.execute.httpClient(JsonObjectRequest.Method.GET, url, null, new HttpResultExecuteForList());
	}

	@Override
	public void getNotice(Long okayId) {
	}

	/*
	 * 
	 * 获取联系人请求列表
	 */
	@Override
	public void getRequestFriendList(Long okayId) {
		// 开启子线程查询
		new Thread() {
			public void run() {
				// Reads every request whose state is not 2, newest id first; args are null because
				// the query has no placeholders.
				ArrayList<Request> lists = (ArrayList<Request>) ContactServiceImpl.this.requestDao
						.findAll(" select * from request where state != 2 order by id desc",
								null);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putSerializable("data", lists);
				data.putInt("code", 0);
				msg.setData(data);
				ContactServiceImpl.this.handler.sendMessage(msg);
			};
		}.start();

	}

	@Override
	public void addSearchFriend(String key, boolean flag) {

		// With flag true, an exact okay_id match is posted at once on the calling thread, and only
		// a miss falls back to a server search by key.
		if (flag) {
			ArrayList<Contact> lists = (ArrayList<Contact>) this.contactDao
					.findAll(" select * from contact where okay_id = ?",
							new String[] { key });
			if (lists.size() > 0) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putSerializable("data", lists);
				data.putInt("code", 0);
				msg.setData(data);
				this.handler.sendMessage(msg);
			} else {
				String url = URL.CONTACT_BASE_URL + "contact?key=" + key;
				this.execute.httpClient(JsonObjectRequest.Method.GET, url, null,
						new HttpResultExecuteForList());
			}

		} else {
			// With flag false, the DAO's findLike result is posted even when it is empty.
			ArrayList<Contact> lists = (ArrayList<Contact>) this.contactDao
					.findLike(key);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("data", lists);
			data.putInt("code", 0);
			msg.setData(data);
			this.handler.sendMessage(msg);
		}
	}

	@Override
	public void selfSearchFriend(String key, boolean flag) {
	}

	@Override
	public void schoolSearchFriend(Long schoolId, String key, boolean flag) {
	}

	/**
	 * 添加一个朋友
	 */
	@Override
	public void addFriend(String msg, Long from, Contact to,
			String src, String easemobFrom, String easemobTo, String name,
			String avatar

	) {
		// Only the okay id is taken from the target Contact. A JSONException while building the
		// body is caught, and the request is then not sent.
		String url = URL.CONTACT_BASE_URL + "add";
		JSONObject param = new JSONObject();
		try {
			param.put("msg", msg);
			param.put("from", from);
			param.put("to", to.getOkayId());
			param.put("src", src);
			param.put("easemobFrom", easemobFrom);
			param.put("easemobTo", easemobTo);
			param.put("name", name);
			param.put("avatar", avatar);
			this.execute.httpClient(JsonObjectRequest.Method.POST, url, param,
					new HttpResultInterface() {

						@Override
						public void execute(JSONObject obj) {
							Log.i(LOG_TAG, obj.toString());
							try {
								// A reply with code "0" posts code 0 without data; any other code
								// posts code 2 with the server_error text.
								String code = obj.getString("code");
								if ("0".equals(code)) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putInt("code", 0);
									msg.setData(data);
									ContactServiceImpl.this.handler
											.sendMessage(msg);
								} else {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putInt("code", 2);
									data.putString(
											"message",
											ContactServiceImpl.this.context
													.getResources().getString(
															R.string.server_error));
									msg.setData(data);
									ContactServiceImpl.this.handler
											.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

						// Transport failures post nothing to the handler.
						@Override
						public void error(String errMsg) { }
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 接受联系人 请求
	 */
	@Override
	public void Accept(Long id, int state, Long toId,
			HttpExecuteService.HttpResultInterface ex) {
		// Sends a PUT whose body is just {"state": state}, and the reply goes straight to ex.
		String url = URL.CONTACT_BASE_URL + "accept/" + id;
		JSONObject param = new JSONObject();
		try {
			param.put("state", state);
			this.execute.httpClient(JsonObjectRequest.Method.PUT, url, param, ex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找联系人信息
	 */
	@Override
	public void searchContactInfo(Long okayId, Long version,
			final HttpResultInterface ex) {
		// The version travels as a query parameter; addRequest sends -1 here.
		String url = URL.CONTACT_BASE_URL + "contact/" + okayId
				+ "?version=" + version;
		this.execute.httpClient(JsonObjectRequest.Method.GET, url, null, ex);
	}

	/**
	 * 删除联系人信息
	 */
	@Override
	public void contactDeleteById(Long okayId, Long to,
			final HttpResultInterface ex) {
		String url = URL.CONTACT_BASE_URL + "contact/" + okayId + "?to="
				+ to;
		this.execute.httpClient(JsonObjectRequest.Method.DELETE, url, null, ex);
	}

	/**
	 * 解析联系人信息JSON
	 */
	private ArrayList<Contact> parseJson(JSONObject result) {
		// Each element must carry every key read below. A missing "data" key gives an empty list,
		// and a bad element ends parsing, leaving only the contacts read before it.
		ArrayList<Contact> list = new ArrayList<Contact>();
		try {
			JSONArray array = result.getJSONArray("data");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {

					JSONObject obj = (JSONObject) array.get(i);
					Contact con = new Contact();
					con.setOkayId(obj.getLong("okayId"));
					con.setRole(obj.getInt("role"));
					con.setEasemobId(obj.getString("easemobId"));
					con.setHeader(obj.getString("header"));
					con.setAvatar(obj.getString("avatar"));
					con.setName(obj.getString("name"));
					con.setMobile(obj.getString("mobile"));
					con.setGender(obj.getInt("gender"));
					con.setType(obj.getInt("type"));
					con.setRemark(obj.getString("remark"));
					con.setVersion(obj.getLong("version"));
					list.add(con);
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析查询联系人的信息
	 * 
	 * @param result
	 * @return
	 */
	public static ArrayList<Contact> parseJsonForContact(JSONObject result) {
		// Same parsing as parseJson, but static so it can be called without an instance, as
		// LoginService does.
		ArrayList<Contact> list = new ArrayList<Contact>();
		try {
			JSONArray array = result.getJSONArray("data");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = (JSONObject) array.get(i);
					Contact con = new Contact();
					con.setOkayId(obj.getLong("okayId"));
					con.setRole(obj.getInt("role"));
					con.setEasemobId(obj.getString("easemobId"));
					con.setHeader(obj.getString("header"));
					con.setAvatar(obj.getString("avatar"));
					con.setName(obj.getString("name"));
					con.setMobile(obj.getString("mobile"));
					con.setGender(obj.getInt("gender"));
					con.setType(obj.getInt("type"));
					con.setRemark(obj.getString("remark"));
					con.setVersion(obj.getLong("version"));
					list.add(con);
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 解析请求好友信息
	 * 
	 * @param result
	 * @return
	 */
	private ArrayList<Request> parseJsonRequest(JSONObject result) {
		// The request's easemob id is read from "easemobTo", and its id from the key "okyId". As
		// in parseJson, an exception keeps the requests read so far.
		ArrayList<Request> list = new ArrayList<Request>();
		try {
			JSONArray array = result.getJSONArray("data");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					Request request = new Request();
					JSONObject obj = (JSONObject) array.get(i);
					request.setAvatar(obj.getString("avatar"));
					request.setEasemobId(obj.getString("easemobTo"));
					request.setId(obj.getLong("id"));
					request.setName(obj.getString("name"));
					request.setRemark(obj.getString("remark"));
					request.setState(obj.getInt("state"));
					request.setOkyId(obj.getLong("okyId"));
					list.add(request);
				}
				return list;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 根据easemobId 获取对应的联系人对象
	 * 
	 * @param easemobId
	 * @return
	 */
	@Override
	public Contact getContact(String easemobId) {
		// The class-wide lock serialises getContact across every instance, not just this one.
		synchronized (ContactServiceImpl.class) {
			Log.i(this.getClass().getName(), "getContact parames is :"
					+ easemobId);
			String emid = null;
			// Ids shorter than four characters return null before substring(0, 4) could throw.
			if (easemobId == null || easemobId.length() < 4) {
				return null;
			}
			// A leading "okay" is removed before the lookup, so "okay1001" searches easemob_id
			// "1001", while "1001" is used unchanged.
			if ("okay".equals(easemobId.substring(0, 4))) {
				emid = easemobId.substring(4);
			} else {
				emid = easemobId;
			}
			return this.contactDao.findById("select * from contact "
					+ "where easemob_id = ?", new String[] { emid });
		}
	}

	@Override
	public void addRequest(Request request) {
		// Upserts by request id: an existing row is updated, otherwise the request is inserted.
		Request storedRequest = this.requestDao.findById(
				" select  * from request where id = ? ",
				new String[] { request.getId() + "" });
		if (storedRequest != null) {
			this.requestDao.update(request);
		} else {
			this.requestDao.insert(request);
		}

		String url = URL.CONTACT_BASE_URL + "contact/"
				+ request.getOkyId() + "?version=-1";

		int count = this.contactDao.count(
				" select count(*) from contact where okay_id = ?",
				new String[] { request.getOkyId() + "" });

		// The requester's contact is fetched only when no local row has its okay id, which keeps
		// each requester stored once.
		if (count == 0) {
			this.execute.httpClient(JsonObjectRequest.Method.GET, url, null,
					new HttpExecuteService.HttpResultInterface() {

						@Override
						public void execute(JSONObject obj) {
							try {
								String code = obj.getString("code");
								if ("0".equals(code)) {
									// Only the first returned contact is stored, with its friend
									// flag left as parsed. Without a handler, a non-zero reply
									// code is dropped silently.
									ArrayList<Contact> list = parseJson(obj);
									// 如果返回了联系人，取第一个存入本地
									if (list.size() > 0) {
										Contact contact = list.get(0);
										if (contact != null) {
											ContactServiceImpl.this.contactDao
													.insert(contact);
										}
									}
								} else if (ContactServiceImpl.this.handler != null) {
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putInt("code", 2);
									data.putString(
											"message",
											ContactServiceImpl.this.context
													.getResources().getString(
															R.string.server_error));
									msg.setData(data);
									ContactServiceImpl.this.handler
											.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void error(String errMsg) {
						}
					});
		}
	}

	/**
	 * 更新联系人为好友
	 * 
	 * @param okayId
	 */
	@Override
	public void updateContact(Long okayId, int state) {
		Log.i(this.getClass().getName(), "updateContact parames is :" + okayId
				+ "," + state);
		// Only state 1 changes anything, through the same contactDao.update(Long) that
		// updateContact(Long) calls; other states only log.
		if (1 == state) {
			this.contactDao.update(okayId);
		}

	}

	/**
	 * 更新联系人
	 * 
	 * @param contact
	 */
	@Override
	public boolean updateContact(Contact contact) {
		return this.contactDao.update(contact);
	}

	/**
	 * 根据ID查询联系人信息
	 */
	@Override
	public Contact findById(Long okayId) {
		Log.i(this.getClass().getName(), "findById parames is :" + okayId);
		return this.contactDao.findById(
				" select * from contact where okay_id = ?",
				new String[] { okayId + "" });
	}

	/**
	 * 根据Id删除联系人
	 */
	@Override
	public boolean deleteById(Long okayId) {
		Log.i(this.getClass().getName(), "deleteById parames is :" + okayId);
		return this.contactDao.delete(okayId);
	}

	/**
	 * 更新请求状态
	 */
	@Override
	public boolean updateRequest(Long id, int state) {
		Log.i(this.getClass().getName(),
				"updateRequest parames is :" + id + "," + state);
		return this.requestDao.update(id, state);
	}

	/**
	 * 更新联系人状态
	 */
	@Override
	public boolean updateContact(Long id) {
		Log.i(this.getClass().getName(), "updateContact parames is :" + id);
		return this.contactDao.update(id);
	}

	/**
	 * 查询联系人
	 * 
	 * @param okayId
	 * @param ex
	 */
	@Override
	public void initContact(Long okayId,
			final HttpResultInterface ex) {
		String url = URL.CONTACT_BASE_URL + "self/" + okayId;
		this.execute.httpClient(JsonObjectRequest.Method.GET, url, null,
				ex);
	}

	/**
	 * 取消请求队列中带有指定标记的请求
	 * 
	 * @param Tag
	 */
	@Override
	public void cancel(Object Tag) {
		// Needs mQueue, which the one-argument constructor leaves null; it cancels every queued
		// request carrying Tag.
		this.mQueue.cancelAll(Tag);
	}

	// 处理联系人列表的请求结果，存入本地并通过handler返回
	public class HttpResultExecuteForList implements HttpResultInterface {

		/**
		 * 0 keeps the parsed type and friend flag; any other value overwrites the type on newly
		 * inserted rows, and 1 also marks every contact as a friend.
		 */
		int type = 0;

		public HttpResultExecuteForList() {
			super();
		}

		public HttpResultExecuteForList(int type) {
			super();
			this.type = type;
		}

		@Override
		public void execute(JSONObject obj) {
			try {
				String code = obj.getString("code");
				if ("0".equals(code)) {
					ArrayList<Contact> list = parseJson(obj);
					for (int i = 0; i < list.size(); i++) {
						int storedCount = ContactServiceImpl.this.contactDao
								.count(" select count(*) from contact where okay_id = ?",
										new String[] { list.get(i).getOkayId()
												+ "" });
						// The friend flag is set even on contacts already stored, but those rows
						// are not rewritten, so only the posted list carries the change.
						if (this.type == 1) {
							list.get(i).setIsFriend(Constant.Contact.ISFRIEND_YES);
						}
						// Contacts already stored by okay id are skipped rather than updated. With
						// type 1 and a reply holding ids 5 (stored) and 6 (new), both are posted
						// as friends, but only 6 is inserted, with type 1.
						if (storedCount <= 0) {

							if (this.type != 0) {
								list.get(i).setType(this.type);

							}
							ContactServiceImpl.this.contactDao.insert(list
									.get(i));
						}

					}

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putSerializable("data", list);
					data.putInt("code", 0);
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("code", 2);
					data.putString(
							"message",
							ContactServiceImpl.this.context.getResources()
									.getString(R.string.server_error));
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void error(String errMsg) {
		}
	}

	// 根据okayId获取联系人实体
	public class HttpResultExecuteForObject implements HttpResultInterface {

		@Override
		public void execute(JSONObject obj) {
			try {
				String code = obj.getString("code");
				if ("0".equals(code)) {

					// Only the first contact is used: it is posted on its own as "data" and then
					// written over its stored row. An empty list posts nothing.
					ArrayList<Contact> list = parseJson(obj);
					if (list.size() > 0) {
						Contact contact = list.get(0);

						Message msg = new Message();
						Bundle data = new Bundle();
						data.putSerializable("data", contact);
						data.putInt("code", 0);
						msg.setData(data);
						ContactServiceImpl.this.handler.sendMessage(msg);
						if (contact != null) {
							ContactServiceImpl.this.contactDao.update(contact);
						}
					}

				} else {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("code", 2);
					data.putString(
							"message",
							ContactServiceImpl.this.context.getResources()
									.getString(R.string.server_error));
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void error(String errMsg) {
		}

	}

	public class HttpResultExecuteForRequest implements HttpResultInterface {

		@Override
		public void execute(JSONObject obj) {
			try {
				String code = obj.getString("code");
				if ("0".equals(code)) {

					// Inserts every parsed request without checking for existing ids, unlike
					// addRequest's upsert. Success posts code 0 with no data.
					ArrayList<Request> list = parseJsonRequest(obj);
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							ContactServiceImpl.this.requestDao
									.insert(list.get(i));
						}
					}
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("code", 0);
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);

				} else {

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("code", 2);
					data.putString(
							"message",
							ContactServiceImpl.this.context.getResources()
									.getString(R.string.server_error));
					msg.setData(data);
					ContactServiceImpl.this.handler.sendMessage(msg);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void error(String errMsg) {
		}

	}

	@Override
	public boolean insertContact(Contact contact) {
		return this.contactDao.insert(contact);
	}

	@Override
	public boolean deleteAll() {
		return this.contactDao.delete(1);
	}

	@Override
	public void filterContactSearchForAddUserToGroup(final String key, List<String> param) {
		// Stripping runs on the calling thread before the query thread starts; param must not be
		// null.
		final List<String> ids = new ArrayList<String>();
		for(int i = 0; i < param.size(); i++){
			// The "okay" prefix is stripped just as in getContact; shorter ids are kept as they are.
			if(param.get(i).startsWith("okay")){
				String okayId = param.get(i).substring(4);
				ids.add(okayId);
			}else{
				ids.add(param.get(i));
			}
		}
		new Thread() {
			public void run() {
				ArrayList<Contact> lists = new ArrayList<Contact>() ;
				// 如果集合中的条目大于0
				if (ids != null && ids.size() > 0) {
					// 把列表的第一个id生成sql
					String[] args = new String[ids.size() + 1];
					// The key is wrapped in % for a substring LIKE on okay_id: key "12" with param
					// ["okay5"] gives args ["%12%","5"].
					args[0] = "%" + key + "%";
					args[1] = ids.get(0);
					String sql = "select * from contact where okay_id like ?  and okay_id not in (?";
					for (int i = 1; i < ids.size(); i++) {
						sql += ",?";
						args[i + 1] = ids.get(i);
					}
					sql += ")";
					lists = (ArrayList<Contact>) ContactServiceImpl.this.contactDao
							.findAll(sql, args);
				} else {
					// An empty param skips the exclusion and returns every contact whose okay_id
					// contains the key.
					lists = (ArrayList<Contact>) ContactServiceImpl.this.contactDao.findAll(
							"select * from contact where okay_id like ?", new String[] { "%" + key + "%" });
				}

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putSerializable("data", lists);
				data.putInt("code", 0);
				msg.setData(data);
				ContactServiceImpl.this.handler.sendMessage(msg);
			};
		}.start();
		
		
		
	}

}

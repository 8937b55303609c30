/*
 * Manages chat groups both on the server and in the local database. Network methods build a URL on
 * URL.CONTACT_BASE_URL, hand it to an HttpExecuteService and pass replies to the caller's
 * callback; some of them also cache or save the result. The DB methods keep contact_group rows and
 * their contact_group_link member rows in step, rewriting a group's links as a whole. Static
 * parsers turn the server's data field into Group objects with their links. The constructor used
 * decides whether network calls work and where their errors are reported.
 */
package cn.drasato.xxt.service.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.drasato.xxt.URL;
import cn.drasato.xxt.db.ContactGroupLinkDao;
import cn.drasato.xxt.db.GroupDao;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.utils.GroupCache;
import cn.drasato.xxt.utils.LogUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupServiceImpl implements ContactGroupService {

    private static final String LOG_TAG = ContactGroupServiceImpl.class.getName();

    /**
     * Holds member rows keyed by the group's numeric id. Writes here come after the matching
     * groupDao write, and deletes come before it.
     */
    private ContactGroupLinkDao contactGroupLinkDao;

    private GroupDao groupDao;

    private Context context;

    /**
     * Stays null with the two shorter constructors, which makes HttpExecuteService show toasts and
     * call the callback's error method.
     */
    private Handler handler;

    private HttpExecuteService execute;

    private RequestQueue mQueue;

    /**
     * Put on every request from this instance. cancel takes its own tag argument, so pass this one
     * to drop them.
     */
    private Object TAG;

    /**
     * Uses its own Volley queue and no handler, so network failures appear as toasts and reach the
     * callback's error method.
     */
    public ContactGroupServiceImpl(Context context, Object TAG) {
        this(context);
        this.TAG = TAG;
        mQueue = Volley.newRequestQueue(context);
        this.execute = new HttpExecuteService(this.context,null,mQueue,this.TAG,ContactGroupServiceImpl.LOG_TAG);

    }

    /**
     * Sets up only the DAOs. execute and mQueue stay null, so only the local database methods can
     * be used on an instance built this way.
     */
    public ContactGroupServiceImpl(Context context) {
        this.context = context;
        this.groupDao = new GroupDao(context);
        this.contactGroupLinkDao = new ContactGroupLinkDao(context);
    }

    /**
     * Shares the caller's queue and handler. With a non-null handler, failures go to it as a
     * message with code 1 or 2, and the callback's error method is not called.
     */
    public ContactGroupServiceImpl(Context context, Handler handler, RequestQueue mQueue, Object TAG) {
        this.context = context;
        this.handler = handler;
        this.mQueue = mQueue;
        this.TAG = TAG;
        this.execute = new HttpExecuteService(this.context,this.handler,this.mQueue,this.TAG,ContactGroupServiceImpl.LOG_TAG);
        this.groupDao = new GroupDao(context);
        this.contactGroupLinkDao = new ContactGroupLinkDao(context);
    }

    @Override
    public void createGroup(String easemobGroupId, String name, Long ownerOkayId, String ownerEasemobId, List<ContactGroupLink> links, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // POSTs easemobGroupId, name, ownerOkayId, ownerEasemobId and the member list, and the
        // reply goes to the callback unchanged. links must not be null. If building the body
        // throws, nothing is sent and the callback is never called.
        String url = URL.CONTACT_BASE_URL + "group";
        try {
            JSONObject param = new JSONObject();
            param.put("easemobGroupId",easemobGroupId);
            param.put("name", name);
            param.put("ownerOkayId", ownerOkayId);
            param.put("ownerEasemobId",ownerEasemobId);
            param.put("links",linksToJson(links));
            Log.i(LOG_TAG, param.toString());
            execute.httpClient(JsonObjectRequest.Method.POST, url, param, httpResultInterface);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void editGroup(Long id, String name, List<ContactGroupLink> links, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // Uses the same body shape as createGroup without the ids, POSTed to group/{id}. links is
        // the full member list and must not be null.
        String url = URL.CONTACT_BASE_URL + "group/" + id;

        try {
            JSONObject param = new JSONObject();
            param.put("name",name);
            param.put("links",linksToJson(links));
            execute.httpClient(JsonObjectRequest.Method.POST, url, param, httpResultInterface);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 成员转为请求体里的 links 数组 [{okayId, name, avatar}] */
    private static JSONArray linksToJson(List<ContactGroupLink> links) throws JSONException {
        // Example: one member with okayId 7, name A and avatar a.png gives
        // [{"okayId":7,"name":"A","avatar":"a.png"}]. org.json drops a key whose value is null, so
        // a missing name or avatar is simply left out.
        JSONArray array = new JSONArray();
        for (ContactGroupLink link : links) {
            array.put(new JSONObject().put("okayId", link.getOkayId()).put("name", link.getName())
                    .put("avatar", link.getAvatar()));
        }
        return array;
    }

    @Override
    public void groupDelete(Long id, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // Sends a DELETE with no body; the group's numeric id is the last path segment.
        String url = URL.CONTACT_BASE_URL + "group/" + id;
        execute.httpClient(JsonObjectRequest.Method.DELETE, url, null, httpResultInterface);
    }

    @Override
    public void groupDeleteById(Long groupId, Long okayId, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // The ids travel in the query string and the request carries no body; for example, groupId
        // 5 and okayId 9 give group?groupId=5&okayId=9.
        String url = URL.CONTACT_BASE_URL + "group?groupId=" + groupId + "&okayId=" + okayId;

        Log.i(LOG_TAG, ";groupId :" + groupId + ";okayId" + okayId);

        try {
            JSONObject param = new JSONObject();
            param.put("groupId",groupId);
            param.put("okayId",okayId);
            execute.httpClient(JsonObjectRequest.Method.DELETE, url, null, httpResultInterface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void searchGroupInfo(Long id,Long version, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // Queries the base URL itself; for example, id 3 and version 0 append ?id=3&version=0 to
        // CONTACT_BASE_URL.
        String url = URL.CONTACT_BASE_URL + "?id=" + id + "&version=" + version;
        execute.httpClient(JsonObjectRequest.Method.GET, url, null, httpResultInterface);

    }

    @Override
    public void getGroupList(Long okayId, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // The callback runs twice: first right here with the locally stored groups, then again
        // when the server answers. The local envelope has code "0" as a string and local set to
        // true, so a callback can tell the two apart by the local key.
        try {
            JSONArray array = new JSONArray();
            // Reads every row of contact_group, not only those belonging to okayId, and attaches
            // each group's links before serialising it.
            List<Group> list = groupDao.findAll("select * from contact_group",null);
            if(list != null && list.size() > 0){
                for(int i = 0; i < list.size(); i++){
                    Group group = list.get(i);
                    group.setLinks(contactGroupLinkDao.findByGroupId("select * from contact_group_link where group_id = ?",new String[]{group.getId().toString()}));
                    array.put(group.toJson());
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("code","0");
            obj.put("local",true);
            obj.put("data",array);

            // Runs even when the table is empty, passing an empty data array. If anything above
            // throws, the local call is skipped, but the server request below still goes out.
            httpResultInterface.execute(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url = URL.CONTACT_BASE_URL + "group/" + okayId;
        execute.httpClient(JsonObjectRequest.Method.GET, url, null, httpResultInterface);
    }

    @Override
    public void getGroupByEasemobId(String easemobId,final HttpExecuteService.HttpResultInterface callback) {
        try {
            String url = URL.CONTACT_BASE_URL + "group?groupId=" + easemobId + "&version=0";
            // The caller sees the raw reply first. After that, a parsed group is put in GroupCache
            // under its easemob id and upserted into the database.
            execute.httpClient(JsonObjectRequest.Method.GET, url, null, new HttpExecuteService.HttpResultInterface() {
                @Override
                public void execute(JSONObject obj) {
                    callback.execute(obj);
                    Group result = parseJsonForObject(obj);
                    // parseJsonForObject returns null when data is missing or not an object, and
                    // then nothing is cached or saved.
                    if(result != null){
                        GroupCache.getInstance().getOkGroup().put(result.getEasemobGroupId(),result);
                        saveGroupDB(result);
                    }
                }

                @Override
                public void error(String message) {
                    callback.error(message);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initGroupList(Long okayId) {
        String url = URL.CONTACT_BASE_URL + "group/" + okayId;
        // Fills the local database from the server and returns nothing to the caller. A failure or
        // a non-zero code leaves the tables unchanged.
        execute.httpClient(JsonObjectRequest.Method.GET, url, null, new HttpExecuteService.HttpResultInterface() {
            @Override
            public void execute(JSONObject obj) {
                try {
                    // getInt also accepts a numeric string, so a code sent as "0" passes too.
                    if (obj.getInt("code") == 0) {
                        List<Group> groups = ContactGroupServiceImpl.parseJsonForList(obj);
                        if (groups.size() > 0) {
                            for (int i = 0; i < groups.size(); i++) {
                                saveGroupDB(groups.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String message) {

            }
        });
    }

    /**
     * Reads the data array of a list reply, giving each link the parsed group's id as its groupId;
     * saveGroupDB relies on this because it inserts links as given. A JSONException stops parsing
     * and returns the groups finished so far. For example, with three entries where the second
     * lacks links, only the first comes back.
     */
    public static List<Group> parseJsonForList(JSONObject result) {
        List<Group> list = new ArrayList<Group>();
        try {
            JSONArray array = result.getJSONArray("data");

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = (JSONObject) array.get(i);
                    Group group = new Group();
                    group.setEasemobGroupId(obj.getString("easemobGroupId"));
                    group.setId(obj.getLong("id"));
                    group.setName(obj.getString("name"));
                    group.setOwnerEasemobId(obj.getString("ownerEasemobId"));
                    group.setOwnerOkayId(obj.getLong("ownerOkayId"));
                    group.setVersion(obj.getLong("version"));

                    JSONArray objlinks = obj.getJSONArray("links");

                    List<ContactGroupLink> links = new ArrayList<ContactGroupLink>();
                    for (int j = 0; j < objlinks.length(); j++) {
                        ContactGroupLink grouplink = new ContactGroupLink();
                        JSONObject item = objlinks.getJSONObject(j);
                        grouplink.setGroupId(group.getId());
                        grouplink.setAvatar(item.getString("avatar"));
                        grouplink.setName(item.getString("name"));
                        grouplink.setOkayId(item.getLong("okayId"));

                        links.add(grouplink);
                    }
                    group.setLinks(links);
                    list.add(group);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Applies the same field mapping as parseJsonForList to the single object under data, and
     * returns null if data is missing or not an object.
     */
    public static Group parseJsonForObject(JSONObject result) {
        Group group =  null;
        try {
            JSONObject obj = result.getJSONObject("data");
            if (obj != null) {
                group = new Group();
                group.setEasemobGroupId(obj.getString("easemobGroupId"));
                group.setId(obj.getLong("id"));
                group.setName(obj.getString("name"));
                group.setOwnerEasemobId(obj.getString("ownerEasemobId"));
                group.setOwnerOkayId(obj.getLong("ownerOkayId"));
                group.setVersion(obj.getLong("version"));

                JSONArray objlinks = obj.getJSONArray("links");

                List<ContactGroupLink> links = new ArrayList<ContactGroupLink>();
                for (int j = 0; j < objlinks.length(); j++) {
                    ContactGroupLink grouplink = new ContactGroupLink();
                    JSONObject item = objlinks.getJSONObject(j);
                    grouplink.setGroupId(group.getId());
                    grouplink.setAvatar(item.getString("avatar"));
                    grouplink.setName(item.getString("name"));
                    grouplink.setOkayId(item.getLong("okayId"));
                    links.add(grouplink);
                }
                group.setLinks(links);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return group;
    }


    /**
     * Fills an existing Group in place and returns early when it is null. The handler, if given,
     * gets an empty message with what 0 only after every field and link has been read. On a parse
     * failure it gets nothing, and the group may be partly overwritten.
     */
    public static void parseJsonForObject(JSONObject result,Group group,Handler handler) {
        if(group == null){
            return;
        }
        try {
            JSONObject obj = result.getJSONObject("data");
            if (obj != null) {
                group.setEasemobGroupId(obj.getString("easemobGroupId"));
                group.setId(obj.getLong("id"));
                group.setName(obj.getString("name"));
                group.setOwnerEasemobId(obj.getString("ownerEasemobId"));
                group.setOwnerOkayId(obj.getLong("ownerOkayId"));
                group.setVersion(obj.getLong("version"));

                JSONArray objlinks = obj.getJSONArray("links");

                List<ContactGroupLink> links = new ArrayList<ContactGroupLink>();
                for (int j = 0; j < objlinks.length(); j++) {
                    ContactGroupLink grouplink = new ContactGroupLink();
                    JSONObject item = objlinks.getJSONObject(j);
                    grouplink.setGroupId(group.getId());
                    grouplink.setAvatar(item.getString("avatar"));
                    grouplink.setName(item.getString("name"));
                    grouplink.setOkayId(item.getLong("okayId"));
                    links.add(grouplink);
                }
                group.setLinks(links);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveGroupDB(Group group){
        // Upserts by numeric id. An existing row is updated and its links are deleted and
        // reinserted; a new row is inserted along with its links. Links are stored as they are, so
        // each must already carry this group's id, and getLinks must not be null.
        int count = groupDao.count(" select count(*) from contact_group where id = ? ", new String[]{"" + group.getId()});
        if(count > 0){
            groupDao.update(group);
            contactGroupLinkDao.delete(" group_id = ? ",new String[]{"" + group.getId()});
            List<ContactGroupLink> links = group.getLinks();
            for(int j = 0; j < links.size(); j++){
                contactGroupLinkDao.insert(links.get(j));
            }
        }else{
            groupDao.insert(group);
            List<ContactGroupLink> links = group.getLinks();
            for(int j = 0; j < links.size(); j++){
                contactGroupLinkDao.insert(links.get(j));
            }
        }
    }

    /**
     * Applies the same upsert as saveGroupDB to each group in list order.
     */
    public void saveGroupListDB(List<Group> list){
        for(int i = 0 ; i < list.size(); i ++){
            int count = groupDao.count(" select count(*) from contact_group where id = ? ", new String[]{"" + list.get(i).getId()});
            if(count > 0){
                groupDao.update(list.get(i));
                contactGroupLinkDao.delete(" group_id = ? ",new String[]{"" + list.get(i).getId()});
                List<ContactGroupLink> links = list.get(i).getLinks();
                for(int j = 0; j < links.size(); j++){
                    contactGroupLinkDao.insert(links.get(j));
                }
            }else{
                groupDao.insert(list.get(i));
                List<ContactGroupLink> links = list.get(i).getLinks();
                for(int j = 0; j < links.size(); j++){
                    contactGroupLinkDao.insert(links.get(j));
                }
            }
        }
    }

    /**
     * Assumes the row exists, since only update is called. Unlike saveGroupDB, it builds fresh
     * link objects with the group's id, so the given links need not carry one. A null group is
     * ignored.
     */
    public void updateGroupDB(Group group){
        if(group != null){
            groupDao.update(group);
            contactGroupLinkDao.delete(" group_id = ? ", new String[]{group.getId().toString()});
            for(int i = 0; i < group.getLinks().size(); i++){
                contactGroupLinkDao.insert(new ContactGroupLink(group.getId(),
                        group.getLinks().get(i).getOkayId() , group.getLinks().get(i).getAvatar(), group.getLinks().get(i).getName()));
            }
        }
    }

    public void deleteGroupDB(Long groupId){
        // Links are deleted first so that no member rows outlive their group.
        contactGroupLinkDao.delete(" group_id = ? ", new String[]{""+groupId});
        groupDao.delete(groupId);
    }

    public void deleteGroupByIdDB(Long groupId, Long okayId){
        contactGroupLinkDao.delete(" group_id = ? ", new String[]{""+groupId});
        groupDao.delete(groupId);
    }

    @Override
    public void cancel(Object TAG) {
        // Drops every pending request on this instance's queue that carries the given tag.
        mQueue.cancelAll(TAG);
    }

    @Override
    public void deleteGroupByEasemobId(String groupId) {
        // findById looks the group up by its easemob id, and the deletes then use the numeric id.
        // An unknown id does nothing.
        Group group = groupDao.findById(groupId);

        if(group != null) {
            contactGroupLinkDao.delete(" group_id = ? ", new String[]{"" + group.getId()});
            groupDao.delete(group.getId());
        }
    }

    /**
     * 从本地获取群组数据。
     * @param groupId
     * @return
     */
    public Group getGroupFromLocal (String groupId) {
        Group group = null;
        LogUtils.i(LOG_TAG, "getGroupFromLocal params:" + groupId);

        // A null or empty id returns null without touching the database.
        if (TextUtils.isEmpty(groupId)) {
            return group;
        }

        group = groupDao.findById(groupId);
        if (null != group) {
            LogUtils.i(LOG_TAG, "getGroupFromLocal return:" + group.toString());
        }

        return group;
    }

    @Override
    public void getGroupForDB(String easemobId, HttpExecuteService.HttpResultInterface httpResultInterface) {
        // Answers only from the database, in the same local envelope as getGroupList. If no row
        // matches or building the reply throws, the callback is never called.
        Group group = groupDao.findById(easemobId);
        if (group != null) {
            try {
                group.setLinks(contactGroupLinkDao.findByGroupId("select * from contact_group_link where group_id = ?", new String[]{group.getId().toString()}));
                JSONObject object = new JSONObject();
                object.put("code", "0");
                object.put("local", true);
                object.put("data", group.toJson());
                httpResultInterface.execute(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}

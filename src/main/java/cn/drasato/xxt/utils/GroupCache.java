/*
 * Keeps one process-wide map of the joined groups, filled asynchronously from the server.
 * setOkGroup asks ContactGroupServiceImpl for the current user's group list. Its callback parses
 * the reply and adds each group while holding the map's lock. getOkGroup hands out that same live
 * map, so readers see entries only after the callback has run.
 */
package cn.drasato.xxt.utils;

import android.text.TextUtils;

import cn.drasato.xxt.ApplicationContext;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家校圈管理组群对象
 *
 */
public class GroupCache {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static GroupCache instance = new GroupCache();
    /**
     * 缓存加入的家校圈列表 (OkGroup)
     */
    private HashMap<String, Group> okGroups = new HashMap<String, Group>();
    
    private GroupCache() {
    }
    
    public synchronized static GroupCache getInstance() {
        return instance;
    }
    
    /**
     * 获取家校圈对象
     */
    public HashMap<String, Group> getOkGroup() {
        // This returns the live map, not a copy; the lock covers only the return itself.
        synchronized (okGroups) {
            return okGroups;
        }
    }
    
    public void updateOkGroup(String okayId,  Group group) {
    	
        if((!TextUtils.isEmpty(okayId)) && (group == null)) {
        }
    }
    
    /**
     * 加载加入的家校圈列表
     */
    public void setOkGroup() {
        XXTUser account = UserStoreUtil.getXXTUser(ApplicationContext.getInstance());
        ContactGroupServiceImpl service = new ContactGroupServiceImpl(ApplicationContext.getInstance(), new Object());
        service.getGroupList(Long.valueOf(account.getUid()), new HttpExecuteService.HttpResultInterface() {
            @Override
            public void execute(JSONObject result) {
                synchronized (okGroups) {
                    try {
                        // Only a response with code 0 is used. Groups are added or replaced by key
                        // and never removed, so entries missing from a later response stay in the
                        // map.
                        if(result.getInt("code") == 0) {
                            List<Group> list = ContactGroupServiceImpl.parseJsonForList(result);
                            if(list != null && list.size() > 0) {
                                for(int i = 0, count = list.size(); i < count; i++) {
                                    okGroups.put(list.get(i).getEasemobGroupId(), list.get(i));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Errors are ignored and leave the map as it was.
            @Override
            public void error(String msg) {
            }
        });
    }
}

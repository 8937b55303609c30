/*
 * Declares contact and friend request operations. Some are local reads and writes that return a
 * boolean or a Contact. Others are server calls, some of which report back through an
 * HttpResultInterface instead of returning a value.
 */
package cn.drasato.xxt.service;

import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Request;

import java.util.List;

public interface ContactService {

    public boolean insertContact(Contact info);

    /**
     * updateContact has three overloads: one takes a Contact, one takes only an id and returns a
     * boolean, and one takes an id plus a status and returns nothing. Check which one a call
     * resolves to.
     */
    public boolean updateContact(Contact info);

    public boolean updateRequest(Long id,int status);

    public boolean updateContact(Long id);

    public void addRequest(Request info);

    public boolean deleteById(Long id);

    public boolean deleteAll();

    public Contact findById(Long Id);

    public Contact getContact(String easemobId);

    /**
     * The outcome arrives only through the callback, not as a return value.
     */
    public void Accept(Long id, int state, Long toId, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void searchContactInfo(Long okayId, Long version, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void selfSearchFriend(String searchStr, boolean searchMobile);

    public void addSearchFriend(String username, boolean searchMobile);

    public void schoolSearchFriend(Long schoolId, String username, boolean searchMobile);

    public void addFriend(String msg, Long from, Contact to, String src, String easemobFrom, String easemobTo, String name, String avatar);

    /**
     * The callback parameter is the only way this call reports back.
     */
    public void initContact(Long okayId,HttpExecuteService.HttpResultInterface getSelfContecetListCallback);

    public void getNotice(Long okayId);

    public void updateContact(Long id, int status);

    public void getRequestFriendList(Long okayId);

    public void contactDeleteById(Long id,Long contactOkayId,HttpExecuteService.HttpResultInterface httpResultInterface);

    public void getSelfContacets(Long okayId);

    public void getSchoolContacts(Long okayId, Long schoolId, int role, Long classId);

    /**
     * Takes the tag whose pending requests are to be dropped.
     */
    public void cancel(Object TAG);

    public void findAll(List<String> perList);

    /**
     * 联系人进行过滤
     * @param filterStr
     * @param members
     */
    public void filterContactSearchForAddUserToGroup(String filterStr, List<String> members);


}

package cn.drasato.xxt.service;

import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Request;

import java.util.List;

public interface ContactService {

    public boolean insertContact(Contact info);

    public boolean updateContact(Contact info);

    public boolean updateRequest(Long id,int status);

    public boolean updateContact(Long id);

    public void addRequest(Request info);

    public boolean deleteById(Long id);

    public boolean deleteAll();

    public Contact findById(Long Id);

    public Contact getContact(String easemobId);

    public void Accept(Long okayId, int contactOkayId, Long requestId, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void searchContactInfo(Long okayId, Long contactOkayId, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void selfSearchFriend(String searchStr, boolean searchMobile);

    public void addSearchFriend(String username, boolean searchMobile);

    public void schoolSearchFriend(Long schoolId, String username, boolean searchMobile);

    public void addFriend(String contactOkayId, Long okayId, Contact info, String groupName, String source, String remark, String requestNote);

    public void initContact(Long okayId,HttpExecuteService.HttpResultInterface getSelfContecetListCallback);

    public void getNotice(Long okayId);

    public void updateContact(Long id, int status);

    public void getRequestFriendList(Long okayId);

    public void contactDeleteById(Long id,Long contactOkayId,HttpExecuteService.HttpResultInterface httpResultInterface);

    public void getSelfContacets(Long okayId);

    public void getSchoolContacts(Long schoolId, Long gradeId, int seq,Long okayId);

    public void cancel(Object TAG);

    public void findAll(List<String> perList);

    /**
     * 联系人进行过滤
     * @param filterStr
     * @param members
     */
    public void filterContactSearchForAddUserToGroup(String filterStr, List<String> members);


}

/*
 * Declares group operations of two kinds. Methods taking an HttpResultInterface report their
 * result through it rather than by a return value. The methods ending in DB work on the locally
 * stored groups and their members.
 */
package cn.drasato.xxt.service;

import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;

import java.util.List;

public interface ContactGroupService {

    public void createGroup(String easemobGroupId, String easemobGroupName, Long ownerOkayId, String ownerEasemobId, List<ContactGroupLink> links, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void editGroup(Long id,String name,List<ContactGroupLink> links,HttpExecuteService.HttpResultInterface httpResultInterface);

    public void groupDelete(Long id,HttpExecuteService.HttpResultInterface httpResultInterface);

    public void groupDeleteById(Long id,Long okayId,HttpExecuteService.HttpResultInterface httpResultInterface);

    public void searchGroupInfo(Long groupId,Long version, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void getGroupList( Long okayId, HttpExecuteService.HttpResultInterface httpResultInterface);

    public void getGroupByEasemobId(String easemobGroupId,HttpExecuteService.HttpResultInterface httpResultInterface);

    /**
     * Has no callback, so the caller gets no result back from it.
     */
    public void initGroupList(Long okayId);


    public void saveGroupDB(Group group);

    public void saveGroupListDB(List<Group> list);

    public void updateGroupDB(Group group);

    public void deleteGroupDB(Long id);

    public void deleteGroupByIdDB(Long id,Long okayId);

    /**
     * Takes the tag whose pending requests should be dropped.
     */
    public void cancel(Object tag);

    public void deleteGroupByEasemobId(String easemobGroupId);

    public void getGroupForDB(String easemobGroupId,HttpExecuteService.HttpResultInterface httpResultInterface);

}

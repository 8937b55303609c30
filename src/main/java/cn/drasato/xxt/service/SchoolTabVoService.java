/*
 * Declares the single query that yields the list of school tabs.
 */
package cn.drasato.xxt.service;

import cn.drasato.xxt.domain.SchoolTabVo;

import java.util.List;

public interface SchoolTabVoService {

	/**
	 * 获取正确的tab列表
	 * @return
	 */
	List<SchoolTabVo> getTabs();
}

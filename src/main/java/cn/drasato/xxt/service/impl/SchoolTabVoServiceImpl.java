/*
 * Returns a new, empty tab list on every call; nothing is ever added to it.
 */
package cn.drasato.xxt.service.impl;

import cn.drasato.xxt.domain.SchoolTabVo;
import cn.drasato.xxt.service.SchoolTabVoService;

import java.util.ArrayList;
import java.util.List;

public class SchoolTabVoServiceImpl implements SchoolTabVoService {

	@Override
	public List<SchoolTabVo> getTabs() {
		List<SchoolTabVo> list = new ArrayList<SchoolTabVo>();
		return list;
	}

}

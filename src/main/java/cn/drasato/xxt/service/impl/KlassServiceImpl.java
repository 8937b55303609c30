/*
 * Builds a KlassDao from the given Context and hands insert straight to it, returning the DAO's
 * boolean result.
 */
package cn.drasato.xxt.service.impl;

import android.content.Context;

import cn.drasato.xxt.db.KlassDao;
import cn.drasato.xxt.domain.Klass;
import cn.drasato.xxt.service.KlassService;

public class KlassServiceImpl implements KlassService {

	Context context;

	KlassDao klassDao;

	public KlassServiceImpl(Context context) {
		super();
		this.context = context;
		this.klassDao = new KlassDao(context);
	}

	@Override
	public boolean insert(Klass klass) {
		return this.klassDao.insert(klass);
	}

}

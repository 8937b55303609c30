package cn.drasato.xxt.service;

import cn.drasato.xxt.domain.Klass;

/**
 * 班级处理
 */
public interface KlassService {

    /**
     * 插入班级数据
     *
     * @param klass
     * @return
     */
    boolean insert(Klass klass);

}

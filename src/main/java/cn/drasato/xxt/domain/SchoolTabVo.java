/*
 * Empty Serializable type carrying only a serialVersionUID and no data.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 学校通讯录的标签页
 */
public class SchoolTabVo implements Serializable {
	private static final long serialVersionUID = 1L;
}

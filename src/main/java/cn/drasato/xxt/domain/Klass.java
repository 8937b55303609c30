package cn.drasato.xxt.domain;

import java.io.Serializable;

/**
 * 班级
 */
public class Klass implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

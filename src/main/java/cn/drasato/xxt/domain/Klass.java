/*
 * Read-only id and name pair; with no setters or constructor arguments, both stay null unless
 * filled some other way.
 */
package cn.drasato.xxt.domain;

/**
 * 班级
 */
public class Klass {

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

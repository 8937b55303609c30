/*
 * Immutable triple of level, code and regionCode fixed by the constructor; changing any of them
 * needs a new instance.
 */
package cn.drasato.xxt.domain;

/**
 * 用户所属的一级地区（directors 中的一项）
 */
public class LevelCode {

	private int level;
	private String code;
	private String regionCode;

	public LevelCode(int level, String code, String regionCode) {
		this.level = level;
		this.code = code;
		this.regionCode = regionCode;
	}

	public int getLevel() {
		return level;
	}

	public String getCode() {
		return code;
	}

	public String getRegionCode() {
		return regionCode;
	}
}

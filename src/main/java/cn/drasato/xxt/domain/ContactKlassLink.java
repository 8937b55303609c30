/*
 * Serializable holder pairing a KlassId with an okayId; neither value is checked, and the no-arg
 * constructor leaves both null.
 */
package cn.drasato.xxt.domain;

import java.io.Serializable;

public class ContactKlassLink implements Serializable{
	private static final long serialVersionUID = 1L;

	public ContactKlassLink() {
	}

	public ContactKlassLink(Long klassId, Long okayId) {
		// KlassId is capitalised, so no this is needed here.
		KlassId = klassId;
		this.okayId = okayId;
	}
	private  Long KlassId;
	private Long okayId;

	public Long getKlassId() {
		return KlassId;
	}

	public void setKlassId(Long klassId) {
		KlassId = klassId;
	}

	public Long getOkayId() {
		return okayId;
	}

	public void setOkayId(Long okayId) {
		this.okayId = okayId;
	}

}

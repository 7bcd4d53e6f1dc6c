/*
 * Serializable holder for two string settings, suid and sad, each null until its setter is called
 * and returned unchanged by its getter.
 */
package net.talterel.sdk.config;

import java.io.Serializable;

public final class AdcConfig implements Serializable {

	private static final long serialVersionUID = -529836442745699768L;
	private String suid = null;
	private String sad = null;

	public String getSad() {
		return sad;
	}

	public String getSuid() {
		return suid;
	}

	public void setSad(String sad) {
		this.sad = sad;
	}

	public void setSuid(String suid) {
		this.suid = suid;
	}
}

/*
 * Holds one conversion record as a mutable, serializable bean: an article id, two flags, a first
 * install time, a price, a package name and a conversion action type. Setters store values
 * unchecked, and toString prints all seven fields.
 */
package net.talterel.sdk.data;

import java.io.Serializable;

/**
 * CV情報
 *
 */
public final class AdcConversionData implements Serializable {
	
	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = -8946983258953744592L;

	/**
	 * articleId and packageName start null, so their getters return null until set.
	 */
	private String articleId = null;
	private boolean isInstalled = false;
	private boolean isConversionSended = false;
	/**
	 * Starts at 0 and is stored as given; the class never reads the clock or checks the value.
	 */
	private long firstInstallTime = 0;
	private int price = 0;
	private String packageName = null;
	/**
	 * Defaults to the string "0", the same default AdcAdData uses for its field of this name.
	 */
	private String conversionActionType = "0";


	public String getArticleId() {
		return articleId;
	}
	public String getConversionActionType() {
		return conversionActionType;
	}
	public long getFirstInstallTime() {
		return firstInstallTime;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public int getPrice() {
		return price;
	}

	public boolean isConversionSended() {
		return isConversionSended;
	}

	public boolean isInstalled() {
		return isInstalled;
	}
	
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	
	public void setConversionActionType(String conversionActionType) {
		this.conversionActionType = conversionActionType;
	}
	
	/**
	 * Setter for isConversionSended; the bean property name drops the is prefix.
	 */
	public void setConversionSended(boolean isConversionSended) {
		this.isConversionSended = isConversionSended;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public void setPrice(int price) {
		this.price = price;
	}
	@Override
	public String toString() {
		return "AdcConversionData [articleId=" + articleId + ", isInstalled="
				+ isInstalled + ", isConversionSended=" + isConversionSended
				+ ", firstInstallTime=" + firstInstallTime + ", price=" + price
				+ ", packageName=" + packageName + ", conversionActionType="
				+ conversionActionType + "]";
	}
}

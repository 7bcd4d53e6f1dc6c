/*
 * Holds the data of one advertisement as a mutable, serializable bean. Each field is written
 * through its setter and read back through its getter, with no checks or conversion on either
 * side. String fields start null, the numeric fields start at 0 apart from oldPrice, and both
 * flags start false. toString renders every field for logging.
 */
package net.talterel.sdk.data;

import java.io.Serializable;

/**
 * 広告情報
 *
 */
public final class AdcAdData implements Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1236134663272621814L;
	
	/**
	 * Every String field except conversionActionType starts null, so a getter called before its
	 * setter returns null and callers must allow for that.
	 */
	private String articleId = null;
	private String appId = null;
	private String marketId = null;
	private String title = null;
	private String description = null;
	private String detail = null;
	private String cvCondition = null;
	private String linkUrl = null;
	private String marketName = null;
	private String type = null;
	private String imageIcon = null;
	private String appSearcher = null;
	/**
	 * price and reward are plain ints that accept any value, negative ones included, since the
	 * setters store what they are given.
	 */
	private int price = 0;
	/**
	 * oldPrice starts at -1 rather than 0 like price, so an instance whose old price was never set
	 * can be told apart from one explicitly set to 0, unless -1 itself is set.
	 */
	private int oldPrice = -1;
	private int reward = 0;
	/**
	 * point is the only float field, and it is stored and returned exactly as passed in.
	 */
	private float point = 0;
	private String category = null;
	private int categoryId = 0;
	private String impUrl = null;
	/**
	 * Both flags start false, and their setters are named setInstalled and setImpSend, dropping
	 * the is prefix of the field names.
	 */
	private boolean isInstalled = false;
	private boolean isImpSend = false;
	/**
	 * Starts as the string "0", not null, so reading it before any set yields "0".
	 */
	private String conversionActionType = "0";

	
	public String getAppId() {
		return appId;
	}
	
	public String getAppSearcher() {
		return appSearcher;
	}
	public String getArticleId() {
		return articleId;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public String getConversionActionType() {
		return conversionActionType;
	}
	
	public String getCvCondition() {
		return cvCondition;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDetail() {
		return detail;
	}
	
	public String getImageIcon() {
		return imageIcon;
	}
	
	public String getImpUrl() {
		return impUrl;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
	public String getMarketId() {
		return marketId;
	}
	
	public String getMarketName() {
		return marketName;
	}
	
	public int getOldPrice() {
		return oldPrice;
	}
	
	public float getPoint() {
		return point;
	}
	
	public int getPrice() {
		return price;
	}
	
	public int getReward() {
		return reward;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}
	public boolean isImpSend() {
		return isImpSend;
	}
	public boolean isInstalled() {
		return isInstalled;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setAppSearcher(String appSearcher) {
		this.appSearcher = appSearcher;
	}
	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	public void setConversionActionType(String conversionActionType) {
		this.conversionActionType = conversionActionType;
	}
	
	public void setCvCondition(String cvCondition) {
		this.cvCondition = cvCondition;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public void setImageIcon(String imageIcon) {
		this.imageIcon = imageIcon;
	}
	
	/**
	 * Bean-style setter for isImpSend; the property name has no is prefix.
	 */
	public void setImpSend(boolean isImpSend) {
		this.isImpSend = isImpSend;
	}
	
	public void setImpUrl(String impUrl) {
		this.impUrl = impUrl;
	}
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}
	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}
	
	public void setMarketName(String marketName) {
		this.marketName = marketName;
	}
	
	public void setOldPrice(int oldPrice) {
		this.oldPrice = oldPrice;
	}
	
	public void setPoint(float point) {
		this.point = point;
	}

	public void setPrice(int price) {
		this.price = price;
	}
	
	public void setReward(int reward) {
		this.reward = reward;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		// Lists all 22 instance fields in declaration order, so a field added to the class appears
		// here only if it is also added by hand.
		return "AdcAdData [articleId=" + articleId + ", appId=" + appId
				+ ", marketId=" + marketId + ", title=" + title + ", description="
				+ description + ", detail=" + detail + ", cvCondition="
				+ cvCondition + ", linkUrl=" + linkUrl + ", marketName="
				+ marketName + ", type=" + type + ", imageIcon=" + imageIcon
				+ ", appSearcher=" + appSearcher + ", price=" + price
				+ ", oldPrice=" + oldPrice + ", reward=" + reward
				+ ", point=" + point + ", category=" + category
				+ ", categoryId=" + categoryId + ", impUrl=" + impUrl 
				+ ", isInstalled=" + isInstalled + ", isImpSend=" + isImpSend
				+ ", conversionActionType=" + conversionActionType + "]";
	}
}

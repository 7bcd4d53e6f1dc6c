package jp.welvivo.frienger.baseclass;

/**
 * A thread category; hasChild tells that it has sub categories to pick from.
 */
public class Category {

	private String categoryId;
	private String categoryName;
	private boolean hasSub;

	public Category(String categoryId, String categoryName, boolean hasSub) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.hasSub = hasSub;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean hasChild() {
		return hasSub;
	}
}

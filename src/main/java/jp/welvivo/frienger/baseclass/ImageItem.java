/*
 * Pairs an image string with a clicked flag; the flag can be changed later through setIsClick, and
 * both fields are also public for direct access.
 */
package jp.welvivo.frienger.baseclass;

public class ImageItem {

	public String img;
	public boolean isclicked;

	public ImageItem(String img, boolean isclicked) {
		this.img = img;
		this.isclicked = isclicked;
	}

	public String getImg() {
		return this.img;
	}
	public boolean isClicked() {
		return this.isclicked;
	}
    public void setIsClick(boolean isclicked) {
        this.isclicked = isclicked;
    }
}

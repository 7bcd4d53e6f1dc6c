/*
 * Holds one picture folder's name, URI, picture count, thumbnail string and list of picture
 * strings, and lets Android pass it between components as a Parcelable. writeToParcel and the
 * Parcel constructor move the five fields in the same fixed order, and CREATOR calls that
 * constructor to rebuild instances.
 */
package jp.welvivo.frienger.baseclass;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Gallery implements Parcelable {

	public String folderName;
	public String folderUri;
	public int numberPictures;
	public String thumb;
    public ArrayList<String> pictures;

	/**
	 * Leaves folderUri and pictures null.
	 */
	public Gallery(String folderName, int numberPictures, String thumb) {
		this.folderName = folderName;
		this.numberPictures = numberPictures;
		this.thumb = thumb;
	}
	/**
	 * Starts the count at 1 rather than 0, so two increasNumberPictures calls make it 3.
	 */
	public Gallery() {
		this.numberPictures = 1;
        pictures = new ArrayList<String>();
	}
	/**
	 * Must read in the order writeToParcel writes; changing one side alone shifts every later
	 * field into the wrong place.
	 */
	public Gallery(Parcel in) {
		this.folderUri = in.readString();
		this.folderName = in.readString();
		this.numberPictures = in.readInt();
		this.thumb = in.readString();
        this.pictures = in.createStringArrayList();
	}
	public String getFolderName() {
		return folderName;
	}

	public String getFolderUri() {
		return folderUri;
	}
	public int getNumberPictures() {
		return numberPictures;
	}
	public String getThumb() {
		return thumb;
	}

	public void increasNumberPictures() {
		this.numberPictures++;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public void setFolderUri(String folderUri) {
		this.folderUri = folderUri;
	}

	public void setThumb(String thumbUri) {
		this.thumb = thumbUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(folderUri);
		dest.writeString(folderName);
		dest.writeInt(numberPictures);
		dest.writeString(thumb);
        dest.writeStringList(pictures);
	}

	public static final Creator<Gallery> CREATOR = new Creator<Gallery>() {
		@Override
		public Gallery createFromParcel(Parcel source) {
			return new Gallery(source);
		}

		@Override
		public Gallery[] newArray(int size) {
			return new Gallery[size];
		}
	};

}

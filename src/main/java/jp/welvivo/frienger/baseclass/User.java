/*
 * Holds one user's ID, name, avatar, follow flag and introduction, and lets the object pass
 * between Android components as a Parcelable. The Parcel constructor, reached through CREATOR,
 * reads the fields in the same order that writeToParcel writes them: ID, avatar, name, follow
 * byte, introduction.
 */
package jp.welvivo.frienger.baseclass;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

	private String userID;
	private String userAvatar;
	private String userName;
	private boolean isFollow;
	private String userIntroduce;

	public User(String userID, String userName, String userAvatar,
			boolean isFollow, String userIntroduce) {
		super();
		this.userID = userID;
		this.userAvatar = userAvatar;
		this.userName = userName;
		this.isFollow = isFollow;
		this.userIntroduce = userIntroduce;
	}

	/**
	 * Leaves isFollow false and userIntroduce null; writeToParcel still writes the null
	 * introduction and the Parcel constructor reads it back as null.
	 */
	public User(String userID, String userName, String userAvatar) {
		super();
		this.userID = userID;
		this.userAvatar = userAvatar;
		this.userName = userName;
	}

	public User(Parcel in) {
		userID = in.readString();
		userAvatar = in.readString();
		userName = in.readString();
		// The follow flag travels as a single byte, 1 for true and 0 for false, and any nonzero
		// byte reads back as true.
		isFollow = in.readByte() != 0;
		userIntroduce = in.readString();
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getUserID() {
		return userID;
	}

	public String getUserIntroduce() {
		return userIntroduce;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isFollow() {
		return isFollow;
	}

	public void setFollow(boolean isFollow) {
		this.isFollow = isFollow;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The write order must match the Parcel constructor exactly, because changing one side alone
	 * would shift every later field to the wrong place.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userID);
		dest.writeString(userAvatar);
		dest.writeString(userName);
		dest.writeByte((byte) (isFollow ? 1 : 0));
		dest.writeString(userIntroduce);
	}
}

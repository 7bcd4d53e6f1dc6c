/*
 * Carries one user's ID, name, avatar and follow flag, plus a ticked flag that starts false, and
 * passes the object between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor share one field order: ID, avatar, name, follow byte, ticked byte. After
 * construction, callers can change the ticked flag with setTicked and the other fields with their
 * setters.
 */
package jp.welvivo.frienger.baseclass;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInvite implements Parcelable{

	private String userID;
	private String userAvatar;
	private String userName;
	private boolean isFollow;	
	/**
	 * Both plain constructors set this to false again; of the constructors, only the Parcel one
	 * can restore a true value.
	 */
	private boolean isTicked = false;

	public UserInvite(String userID, String userName, String userAvatar,
			boolean isFollow) {
		super();
		this.userID = userID;
		this.userAvatar = userAvatar;
		this.userName = userName;
		this.isFollow = isFollow;
		this.isTicked = false;
	}

		
	/**
	 * Leaves isFollow at its default of false.
	 */
	public UserInvite(String userID, String userName, String userAvatar) {
		super();
		this.userID = userID;
		this.userAvatar = userAvatar;
		this.userName = userName;
		this.isTicked = false;
	}
	
	public UserInvite(Parcel in) {
		userID  = in.readString();
		userAvatar = in.readString();
		userName = in.readString();
		isFollow = in.readByte() != 0;
		// The ticked byte comes right after the follow byte, so both ends must keep this order or
		// the two flags swap.
		isTicked = in.readByte() != 0;
	}

	public static final Parcelable.Creator<UserInvite> CREATOR = new Parcelable.Creator<UserInvite>() {
		public UserInvite createFromParcel(Parcel in) {
			return new UserInvite(in);
		}

		public UserInvite[] newArray(int size) {
			return new UserInvite[size];
		}
	};

	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userID);
		dest.writeString(userAvatar);
		dest.writeString(userName);
		dest.writeByte((byte) (isFollow ? 1 : 0));
		dest.writeByte((byte) (isTicked ? 1 : 0));
	}

	public boolean isTicked() {
		return isTicked;
	}

	public void setTicked(boolean isTicked) {
		this.isTicked = isTicked;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getUserID() {
		return userID;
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
	
}

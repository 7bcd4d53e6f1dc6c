/*
 * Represents one discussion thread with name, description, icon and cover strings, member, post,
 * like and dislike counts, flags, an optional author User and a numeric thread type, and lets
 * Android parcel it. Three constructors fill different subsets of fields, leaving the rest at Java
 * defaults, and each of them, like the Parcel constructor, logs the view count through
 * Log.printLog. writeToParcel and Thread(Parcel) must agree field for field, and CREATOR lets
 * Post(Parcel) rebuild a nested Thread. Within this package the name Thread refers to this class,
 * not java.lang.Thread.
 */
package jp.welvivo.frienger.baseclass;

import android.os.Parcel;
import android.os.Parcelable;

import jp.welvivo.frienger.utils.Log;

public class Thread implements Parcelable {

	public String id, threadName, threadDescription, threadCover, threadIcon;
	/**
	 * Only isJoined has an initializer; isNewPost starts false by the Java default, and every
	 * constructor overwrites both.
	 */
	public boolean isNewPost, isJoined = false;
	public int totalPost, totalMember, totalLike, totalDislike, timeUpdate,
			threadType;
	/**
	 * Private, unlike the counters above, so it is reached only through getViewCount and
	 * setViewCount.
	 */
	private int viewCount;

	/**
	 * Only the first constructor, the Parcel constructor and setThreadAuthor set this; otherwise
	 * it is null.
	 */
	private User threadAuthor;
	
	private boolean isLiked, isDisliked;

	public Thread(String id, String threadName, String threadDescription,
			String threadIcon, String threadCover, int totalMember,
			int totalPost, int totalLike, int totalDisLike, int timeUpdate,
			boolean isNewPost, User threadAuthor, int threadType,
			boolean isJoined, boolean isLiked, boolean isDisliked,
			int viewCount) {
		super();
		this.id = id;
		this.threadName = threadName;
		this.threadDescription = threadDescription;
		this.threadIcon = threadIcon;
		this.threadCover = threadCover;
		this.totalMember = totalMember;
		this.totalPost = totalPost;
		this.totalLike = totalLike;
		this.totalDislike = totalDisLike;
		this.timeUpdate = timeUpdate;
		this.isNewPost = isNewPost;
		this.threadAuthor = threadAuthor;
		this.threadType = threadType;
		this.isJoined = isJoined;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.viewCount = viewCount;
		// Logs on every construction at level 2 of the app's Log helper.
		Log.printLog(2, "view Count: " + this.viewCount);
	}

	/**
	 * Same as the constructor above but without an author, so threadAuthor stays null.
	 */
	public Thread(String id, String threadName, String threadDescription,
			String threadIcon, String threadCover, int totalMember,
			int totalPost, int totalLike, int totalDisLike, int timeUpdate,
			boolean isNewPost, int threadType, boolean isJoined,
			boolean isLiked, boolean isDisliked, int viewCount) {
		super();
		this.id = id;
		this.threadName = threadName;
		this.threadDescription = threadDescription;
		this.threadIcon = threadIcon;
		this.threadCover = threadCover;
		this.totalMember = totalMember;
		this.totalPost = totalPost;
		this.totalLike = totalLike;
		this.totalDislike = totalDisLike;
		this.timeUpdate = timeUpdate;
		this.isNewPost = isNewPost;
		this.threadType = threadType;
		this.isJoined = isJoined;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.viewCount = viewCount;
		Log.printLog(2, "view Count: " + this.viewCount);
	}

	/**
	 * Leaves threadDescription and threadAuthor null and totalLike, totalDislike and threadType at
	 * 0.
	 */
	public Thread(String id, String threadName, String threadIcon,
			String threadCover, int totalMember, int totalPost, int timeUpdate,
			boolean isNewPost, boolean isJoined, boolean isLiked,
			boolean isDisliked, int viewCount) {
		super();
		this.id = id;
		this.threadName = threadName;
		this.threadIcon = threadIcon;
		this.threadCover = threadCover;
		this.totalMember = totalMember;
		this.totalPost = totalPost;
		this.timeUpdate = timeUpdate;
		this.isNewPost = isNewPost;
		this.isJoined = isJoined;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.viewCount = viewCount;
		Log.printLog(2, "view Count: " + this.viewCount);
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	public Thread(Parcel in) {
		id = in.readString();
		threadName = in.readString();
		threadDescription = in.readString();
		threadIcon = in.readString();
		threadCover = in.readString();
		totalMember = in.readInt();
		totalPost = in.readInt();
		totalLike = in.readInt();
		totalDislike = in.readInt();
		timeUpdate = in.readInt();
		// Booleans come back as bytes, and any non-zero byte reads as true.
		isJoined = in.readByte() != 0;

		// Uses User's class loader to find its CREATOR; a null written by writeToParcel reads back
		// as null.
		threadAuthor = (User) in.readParcelable(User.class.getClassLoader());
		isLiked = in.readByte() != 0;
		isDisliked = in.readByte() != 0;
		viewCount = in.readInt();
		isNewPost = in.readByte() != 0;
		threadType = in.readInt();
		Log.printLog(2, "view Count: " + viewCount);
	}

	public String getCover() {
		return threadCover;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getIcon() {
		return threadIcon;
	}

	public String getId() {
		return id;
	}

	public User getThreadAuthor() {
		return threadAuthor;
	}

	public String getThreadDescription() {
		return threadDescription;
	}

	public String getThreadName() {
		return threadName;
	}

	public int getThreadType() {
		return threadType;
	}

	public int getTimeUpdate() {
		return timeUpdate;
	}

	public int getTotalDislike() {
		return totalDislike;
	}

	public int getTotalLike() {
		return totalLike;
	}

	public int getTotalMember() {
		return totalMember;
	}

	public int getTotalPost() {
		return totalPost;
	}

	public int getViewCount() {
		return viewCount;
	}

	public boolean isDisliked() {
		return isDisliked;
	}

	public boolean isJoined() {
		return isJoined;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public boolean isNewPost() {
		return isNewPost;
	}

	public void setDisliked(boolean isDisliked) {
		this.isDisliked = isDisliked;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public void setNewPost(boolean isNewPost) {
		this.isNewPost = isNewPost;
	}

	public void setThreadAuthor(User threadAuthor) {
		this.threadAuthor = threadAuthor;
	}

	public void setThreadCover(String threadCover) {
		this.threadCover = threadCover;
	}

	public void setThreadDescription(String threadDescription) {
		this.threadDescription = threadDescription;
	}

	public void setThreadIcon(String threadIcon) {
		this.threadIcon = threadIcon;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public void setThreadType(int threadType) {
		this.threadType = threadType;
	}

	public void setTimeUpdate(int timeUpdate) {
		this.timeUpdate = timeUpdate;
	}

	public void setTotalDislike(int totalDislike) {
		this.totalDislike = totalDislike;
	}

	public void setTotalLike(int totalLike) {
		this.totalLike = totalLike;
	}

	public void setTotalMember(int totalMember) {
		this.totalMember = totalMember;
	}

	public void setTotalPost(int totalPost) {
		this.totalPost = totalPost;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here, not field declaration order, is the wire format: isJoined comes before
		// the author and isNewPost near the end. Adding a field needs a write here and a read at
		// the same position in Thread(Parcel), or every later value is read into the wrong field.
		dest.writeString(id);
		dest.writeString(threadName);
		dest.writeString(threadDescription);
		dest.writeString(threadIcon);
		dest.writeString(threadCover);
		dest.writeInt(totalMember);
		dest.writeInt(totalPost);
		dest.writeInt(totalLike);
		dest.writeInt(totalDislike);
		dest.writeInt(timeUpdate);
		dest.writeByte((byte) (isJoined ? 1 : 0));

		// The author is nested with its class name, so User must itself be Parcelable; null is
		// allowed.
		dest.writeParcelable(threadAuthor, flags);
		dest.writeByte((byte) (isLiked ? 1 : 0));
		dest.writeByte((byte) (isDisliked ? 1 : 0));
		dest.writeInt(viewCount);
		dest.writeByte((byte) (isNewPost ? 1 : 0));
		dest.writeInt(threadType);
	}

	/**
	 * Post(Parcel) reaches this through readParcelable with Thread's class loader when it rebuilds
	 * an owning thread.
	 */
	public static final Creator<Thread> CREATOR = new Creator<Thread>() {
		@Override
		public Thread createFromParcel(Parcel source) {
			return new Thread(source);
		}

		@Override
		public Thread[] newArray(int size) {
			return new Thread[size];
		}
	};

	/**
	 * The numeric values are not in source order: NEW is 2 and MINE is 3.
	 */
	public static final int HOT = 1;
	public static final int MINE = 3;
	public static final int NEW = 2;
	/**
	 * These codes are plain ints; setThreadType and the constructors store whatever value they get
	 * without checking it against them.
	 */
	public static final int FRIENDS = 4;
	public static final int VIDEO = 5;
	public static final int ADMIN = 6;
}

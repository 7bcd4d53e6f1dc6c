/*
 * Holds one notification as plain fields: ids, the user's name and avatar, a creation time string,
 * content, an event string, an optional thread title, a numeric type and a viewed value. The two
 * constructors differ only in thread_title, which the shorter one leaves null. The int constants
 * name type codes, but nothing in this class checks the type field against them.
 */
package jp.welvivo.frienger.baseclass;

public class Notification {

	/**
	 * These fields have package access, so other classes in this package can read or change them
	 * without going through the getters and setters.
	 */
	String id, userAvatar, userName, content, created_time, obj_event,
			thread_title;
	String post_id;
	int type;
	/**
	 * Any int passed is kept as is; no range is enforced.
	 */
	int viewed;
	/**
	 * Not applied here: content is stored at whatever length it is given, so any trimming to this
	 * length is up to callers.
	 */
	public static final int NOTIFICATION_CONTENT_MAX_LENGTH = 20;

	/**
	 * thread_title stays null with this constructor, so getThread_title returns null.
	 */
	public Notification(String id, String post_id, String userAvatar,
			String created_time, String userName, int type, String content,
			String obj_event, int viewed) {
		super();
		this.id = id;
		this.post_id = post_id;
		this.userAvatar = userAvatar;
		this.created_time = created_time;

		this.userName = userName;
		this.type = type;
		this.content = content;
		this.obj_event = obj_event;
		this.viewed = viewed;
	}

	public Notification(String id, String post_id, String userAvatar,
			String created_time, String userName, int type, String content,
			String obj_event, String thread_title, int viewed) {
		super();
		this.id = id;
		this.post_id = post_id;
		this.userAvatar = userAvatar;
		this.created_time = created_time;

		this.userName = userName;
		this.type = type;
		this.content = content;
		this.obj_event = obj_event;
		this.viewed = viewed;
		this.thread_title = thread_title;
	}

	public String getContent() {
		return content;
	}

	public String getCreated_time() {
		return created_time;
	}

	public String getId() {
		return id;
	}

	public String getObj_event() {
		return obj_event;
	}

	public String getPost_id() {
		return post_id;
	}

	public String getThread_title() {
		return thread_title;
	}

	public int getType() {
		return type;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getUserName() {
		return userName;
	}

	public int getViewed() {
		return viewed;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setObj_event(String obj_event) {
		this.obj_event = obj_event;
	}

	public void setPost_id(String post_id) {
		this.post_id = post_id;
	}

	public void setThread_title(String thread_title) {
		this.thread_title = thread_title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}

	/**
	 * Codes jump from 16 to 21, leaving 17 to 20 unnamed, and the admin code is 100; setType and
	 * the constructors accept any int, including ones with no constant.
	 */
	public static final int NOTIFICATION_TYPE_POST_IN_GROUP = 1;
	public static final int NOTIFICATION_TYPE_REPLY_POST = 2;
	public static final int NOTIFICATION_TYPE_INVITED_GROUP = 3;
	public static final int NOTIFICATION_TYPE_ACCEPT_GROUP = 4;
	public static final int NOTIFICATION_TYPE_JOIN_GROUP = 5;
	public static final int NOTIFICATION_TYPE_LIKE_POST = 6;
	public static final int NOTIFICATION_TYPE_LIKE_REPLY = 7;
	public static final int NOTIFICATION_TYPE_DISLIKE_REPLY = 8;
	public static final int NOTIFICATION_TYPE_DISLIKE_POST = 9;
	public static final int NOTIFICATION_TYPE_REQUEST_FRIEND = 10;
	public static final int NOTIFICATION_TYPE_ACCEPT_FRIEND = 11;
	public static final int NOTIFICATION_TYPE_FOLLOW = 12;
	public static final int NOTIFICATION_TYPE_UNFOLLOW = 13;
	public static final int NOTIFICATION_TYPE_RETWEET_POST = 14;
	public static final int NOTIFICATION_TYPE_WELCOME = 15;
	public static final int NOTIFICATION_TYPE_OTHER_REPLY_POST = 16;
	public static final int NOTIFICATION_TYPE_REPLY_POST_IN_THREAD = 21;
	public static final int NOTIFICATION_TYPE_RETWEET_POST_IN_THREAD = 22;
	
	public static final int NOTIFICATION_TYPE_ADMIN = 100;
}

/*
 * Represents one post with its author fields, counters, like and dislike flags, an optional parent
 * Post and an optional owning Thread, and lets Android parcel it. postContent is treated as a JSON
 * object with text, size and bold_indexes keys; every constructor and setPostContent run
 * parsePostContent to copy those into private fields, and getTextContent falls back to the raw
 * postContent when nothing was parsed. The Parcel form nests the owning Thread and the parent
 * Post, so a chain of parents is written and read back recursively. Thread here means this
 * package's class, not java.lang.Thread.
 */
package jp.welvivo.frienger.baseclass;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post implements Parcelable {

	public String id, authorId, authorName, authorAvatar, postImg, parentRt;
	/**
	 * Public, so assigning it directly skips parsing; only the constructors and setPostContent
	 * keep textContent, fontSize and bold_indexes in step with it.
	 */
	public String postContent;
	public int totalLike, totalReply, totalDislike, totalRetweet, timeUpdate;
	public int postPosition, type;
	public boolean isLiked, isDisliked;
	public Thread owerPost;
	public Post parentPost = null;
	/**
	 * Static but not final, so the single value is shared by every Post and can be reassigned.
	 */
	public static int POST_TYPE_AUTO = 4;
	/**
	 * The empty-string defaults matter: getTextContent treats textContent and fontSize both being
	 * empty as a failed parse.
	 */
	private String textContent = "";
	private String fontSize = "";
	/**
	 * Stays null unless the parsed JSON holds a bold_indexes array.
	 */
	private JSONArray bold_indexes = null;
	

	public Post(String id, String authorId, String authorName,
			String authorAvatar, int postPosition, String postContent,
			String postImg, int totalLike, int totalDislike, int totalReply,
			int totalRetweet, int timeUpdate, boolean isLiked,
			boolean isDisliked, String parentRt, int type) {
		super();
		this.id = id;
		this.authorId = authorId;
		this.authorAvatar = authorAvatar;
		this.authorName = authorName;
		this.postPosition = postPosition;
		this.postContent = postContent;
		this.postImg = postImg;
		this.totalLike = totalLike;
		this.totalDislike = totalDislike;
		this.totalReply = totalReply;
		this.totalRetweet = totalRetweet;
		this.timeUpdate = timeUpdate;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.parentRt = parentRt;
		this.type = type;
		parsePostContent();
	}

	/**
	 * parPost must be non-null, since its parsePostContent is called right after this post's own
	 * parse.
	 */
	public Post(String id, String authorId, String authorName,
			String authorAvatar, int postPosition, String postContent,
			String postImg, int totalLike, int totalDislike, int totalReply,
			int totalRetweet, int timeUpdate, boolean isLiked,
			boolean isDisliked, String parentRt, Post parPost, int type) {
		super();
		this.id = id;
		this.authorId = authorId;
		this.authorAvatar = authorAvatar;
		this.authorName = authorName;
		this.postPosition = postPosition;
		this.postContent = postContent;
		this.postImg = postImg;
		this.totalLike = totalLike;
		this.totalDislike = totalDislike;
		this.totalReply = totalReply;
		this.totalRetweet = totalRetweet;
		this.timeUpdate = timeUpdate;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.parentRt = parentRt;
		this.parentPost = parPost;
		this.type = type;
		parsePostContent();
		// Re-parses the parent's current postContent, overwriting its parsed fields for each key
		// found.
		parentPost.parsePostContent();
	}

	public Post(String id, String authorId, String authorName,
			String authorAvatar, int postPosition, String postContent,
			String postImg, int totalLike, int totalDislike, int totalReply,
			int totalRetweet, int timeUpdate, boolean isLiked,
			boolean isDisliked, String parentRt, Thread owerPost, int type) {
		super();
		this.id = id;
		this.authorId = authorId;
		this.authorAvatar = authorAvatar;
		this.authorName = authorName;
		this.postPosition = postPosition;
		this.postContent = postContent;
		this.postImg = postImg;
		this.totalLike = totalLike;
		this.totalDislike = totalDislike;
		this.totalReply = totalReply;
		this.totalRetweet = totalRetweet;
		this.timeUpdate = timeUpdate;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.parentRt = parentRt;
		this.owerPost = owerPost;
		this.type = type;
		parsePostContent();
	}

	public Post(String id, String authorId, String authorName,
			String authorAvatar, int postPosition, String postContent,
			String postImg, int totalLike, int totalDislike, int totalReply,
			int totalRetweet, int timeUpdate, boolean isLiked,
			boolean isDisliked, String parentRt, Thread owerPost,
			Post parPost, int type) {
		super();
		this.id = id;
		this.authorId = authorId;
		this.authorAvatar = authorAvatar;
		this.authorName = authorName;
		this.postPosition = postPosition;
		this.postContent = postContent;
		this.postImg = postImg;
		this.totalLike = totalLike;
		this.totalDislike = totalDislike;
		this.totalReply = totalReply;
		this.totalRetweet = totalRetweet;
		this.timeUpdate = timeUpdate;
		this.isLiked = isLiked;
		this.isDisliked = isDisliked;
		this.parentRt = parentRt;
		this.owerPost = owerPost;
		this.parentPost = parPost;
		this.type = type;
		parsePostContent();
		parentPost.parsePostContent();
	}

	/**
	 * Reads in the order writeToParcel writes; the nested Thread and parent Post are rebuilt
	 * through their own CREATORs, and each nested Post parses its content in its own constructor.
	 */
	public Post(Parcel in) {
		id = in.readString();
		authorId = in.readString();
		authorAvatar = in.readString();
		authorName = in.readString();
		postPosition = in.readInt();
		postContent = in.readString();
		postImg = in.readString();
		totalLike = in.readInt();
		totalDislike = in.readInt();
		totalReply = in.readInt();
		totalRetweet = in.readInt();
		timeUpdate = in.readInt();

		isLiked = in.readByte() != 0;
		isDisliked = in.readByte() != 0;
		parentRt = in.readString();
		owerPost = (Thread) in.readParcelable(Thread.class.getClassLoader());
		parentPost = (Post) in.readParcelable(getClass().getClassLoader());
		type = in.readInt();
		parsePostContent();
	}
	
	/**
	 * Copies text, size and bold_indexes one at a time, so a JSONException stops at the first
	 * missing or mistyped key and keeps the earlier assignments. For example, {"text":"hi"} sets
	 * textContent to "hi" and leaves fontSize and bold_indexes at their prior values; content that
	 * is not JSON, such as plain hello, fails in the JSONObject constructor and changes nothing.
	 */
	private void parsePostContent() {
		try {
			JSONObject json = new JSONObject(postContent);
			textContent = json.getString("text");
			fontSize = json.getString("size");
			bold_indexes = json.getJSONArray("bold_indexes");
		} catch (JSONException e) {
			// The exception is only printed; callers see no failure and must inspect the parsed
			// fields to tell.
			e.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(authorId);
		dest.writeString(authorAvatar);
		dest.writeString(authorName);
		dest.writeInt(postPosition);
		dest.writeString(postContent);
		dest.writeString(postImg);
		dest.writeInt(totalLike);
		dest.writeInt(totalDislike);
		dest.writeInt(totalReply);
		dest.writeInt(totalRetweet);
		dest.writeInt(timeUpdate);
		// Booleans travel as one byte each, 1 or 0; the Parcel constructor reads any non-zero byte
		// as true.
		dest.writeByte((byte) (isLiked ? 1 : 0));
		dest.writeByte((byte) (isDisliked ? 1 : 0));
		dest.writeString(parentRt);
		// writeParcelable accepts null, so a post without an owner or parent still parcels, and
		// the reader gets null back.
		dest.writeParcelable(owerPost, flags);
		dest.writeParcelable(parentPost, flags);
		dest.writeInt(type);
	}

	public static final Creator<Post> CREATOR = new Creator<Post>() {
		@Override
		public Post createFromParcel(Parcel source) {
			return new Post(source);
		}

		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	public String getAuthorAvatar() {
		return authorAvatar;
	}

	public String getAuthorId() {
		return authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getId() {
		return id;
	}

	public Thread getOwner() {
		return owerPost;
	}

	public Post getParent() {
		return parentPost;
	}

	public String getParentRt() {
		return parentRt;
	}

	public String getPostContent() {
		return postContent;
	}

	public String getPostImg() {
		return postImg;
	}

	public int getPostPosition() {
		return postPosition;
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

	public int getTotalReply() {
		return totalReply;
	}

	public int getTotalRetweet() {
		return totalRetweet;
	}

	public int getType() {
		return type;
	}

	public boolean isDisliked() {
		return isDisliked;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.authorAvatar = authorAvatar;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setDisliked(boolean isDisliked) {
		this.isDisliked = isDisliked;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public void setOwerPost(Thread owerPost) {
		this.owerPost = owerPost;
	}

	public void setParentPost(Post parentPost) {
		this.parentPost = parentPost;
	}

	public void setParentRt(String parentRt) {
		this.parentRt = parentRt;
	}

	/**
	 * Re-parses, so textContent, fontSize and bold_indexes reflect the new content.
	 */
	public void setPostContent(String postContent) {
		this.postContent = postContent;
		// Clearing first is needed because parsing only overwrites fields for keys it finds;
		// without it, a size or bold_indexes from the old content could survive a partial parse of
		// the new one.
		textContent = "";
		fontSize = "";
		bold_indexes = null;
		parsePostContent();
	}

	public void setPostImg(String postImg) {
		this.postImg = postImg;
	}

	public void setPostPosition(int postPosition) {
		this.postPosition = postPosition;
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

	public void setTotalReply(int totalReply) {
		this.totalReply = totalReply;
	}

	public void setTotalRetweet(int totalRetweet) {
		this.totalRetweet = totalRetweet;
	}

	public void setType(int type) {
		this.type = type;
	}
	
    /**
     * When both textContent and fontSize are empty, the raw postContent is stored into textContent
     * and returned. So plain hello gives hello, and {"text":"","size":""} returns the whole JSON
     * string; the stored value stays until setPostContent clears it.
     */
    public String getTextContent() {
    	if(textContent.equals("") && fontSize.equals("")) {
    		textContent = postContent;
    	}
		return textContent;
	}

	public String getFontSize() {
		return fontSize;
	}

	/**
	 * Null when the content had no bold_indexes array or failed to parse before reaching it.
	 */
	public JSONArray getBold_indexes() {
		return bold_indexes;
	}
}

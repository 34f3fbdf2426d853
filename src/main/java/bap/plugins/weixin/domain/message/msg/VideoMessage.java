/*
 * Video message: created from a parsed SubMsg, then given the video's media id and thumbnail media
 * id through setters; its reported type is always "video".
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 视频消息
 */
public class VideoMessage extends SubMsg {

	private static final long serialVersionUID = -7514671647565014648L;

	/**
	 * 视频消息媒体id
	 */
	private String mediaId;

	/**
	 * 视频消息缩略图的媒体id
	 */
	private String thumbMediaId;

	/**
	 * After super(m), copies msgId from m, so the video message keeps the generic message's id.
	 */
	public VideoMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getThumbMediaId() {
		return thumbMediaId;
	}

	public void setThumbMediaId(String thumbMediaId) {
		this.thumbMediaId = thumbMediaId;
	}

	/**
	 * Returns "video" from MessageType, not the stored msgType field.
	 */
	@Override
	public String getMsgType() {
		return MessageType.VIDEO.value();
	}

	@Override
	public String toString() {
		// Lists both media ids in quotes, then the parent's string.
		StringBuilder builder = new StringBuilder();
		builder.append("VideoMessage{");
		builder.append("mediaId='").append(mediaId).append('\'');
		builder.append(", thumbMediaId='").append(thumbMediaId).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

/*
 * Image message: created from a parsed SubMsg, then given its media id and picture URL through
 * setters; its reported type is always "image".
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 图片消息
 */
public class ImageMessage extends SubMsg {

	private static final long serialVersionUID = -8085063174142371181L;

	/**
	 * 图片消息媒体id
	 */
	private String mediaId;

	/**
	 * 图片链接
	 */
	private String picUrl;

	/**
	 * After super(m), copies msgId from m, so the specific message keeps the id of the generic one
	 * it came from.
	 */
	public ImageMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	/**
	 * Returns "image" from MessageType regardless of the stored msgType field.
	 */
	@Override
	public String getMsgType() {
		return MessageType.IMAGE.value();
	}

	@Override
	public String toString() {
		// Lists mediaId and picUrl first, then appends the parent's string; null fields print as
		// null.
		StringBuilder builder = new StringBuilder();
		builder.append("ImageMessage{");
		builder.append("mediaId='").append(mediaId).append('\'');
		builder.append(", picUrl='").append(picUrl).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

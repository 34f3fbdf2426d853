/*
 * Link message: created from a parsed SubMsg, then given title, description and URL through
 * setters; its reported type is always "link".
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 链接消息
 */
public class LinkMessage extends SubMsg {

	private static final long serialVersionUID = 5762770715825274489L;

	/**
	 * 消息标题
	 */
	private String title;

	/**
	 * 消息描述
	 */
	private String description;

	/**
	 * 消息链接
	 */
	private String url;

	/**
	 * After super(m), copies msgId from m, so the link message keeps the id of the generic
	 * message.
	 */
	public LinkMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns "link" from MessageType, ignoring whatever the msgType field holds.
	 */
	@Override
	public String getMsgType() {
		return MessageType.LINK.value();
	}

	@Override
	public String toString() {
		// Writes title, description and url in quotes, then appends the parent's string; null
		// values print as null.
		StringBuilder builder = new StringBuilder();
		builder.append("LinkMessage{");
		builder.append("title='").append(title).append('\'');
		builder.append(", description='").append(description).append('\'');
		builder.append(", url='").append(url).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

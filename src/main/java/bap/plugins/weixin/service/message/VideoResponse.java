/*
 * Video reply: the shared header with type "video", then a Video element holding the media id,
 * title and description in that order.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;

import org.dom4j.Element;

/**
 * 回复视频消息
 */
public class VideoResponse extends BaseResponse {

	private final String mediaId;
	private final String title;
	private final String description;

	public VideoResponse(Message recv, String mediaId, String title, String description) {
		super(recv, MessageType.VIDEO.value());
		this.mediaId = mediaId;
		this.title = title;
		this.description = description;
	}

	@Override
	protected void fillBody(Element xml) {
		// All three children are always written; null values become empty elements.
		Element video = xml.addElement("Video");
		add(video, "MediaId", mediaId);
		add(video, "Title", title);
		add(video, "Description", description);
	}
}

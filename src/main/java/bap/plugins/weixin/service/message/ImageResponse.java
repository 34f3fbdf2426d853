/*
 * Image reply: the shared header with type "image", then an Image element holding the media id.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;

import org.dom4j.Element;

/**
 * 回复图片消息
 */
public class ImageResponse extends BaseResponse {

	private final String mediaId;

	public ImageResponse(Message recv, String mediaId) {
		super(recv, MessageType.IMAGE.value());
		this.mediaId = mediaId;
	}

	@Override
	protected void fillBody(Element xml) {
		// MediaId is nested under Image, not written directly at the root.
		add(xml.addElement("Image"), "MediaId", mediaId);
	}
}

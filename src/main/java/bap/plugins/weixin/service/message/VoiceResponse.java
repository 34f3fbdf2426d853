/*
 * Builds a passive voice reply: the base class gets the received message and the voice type, and
 * fillBody nests the media id inside a Voice element.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;

import org.dom4j.Element;

/**
 * 回复语音消息
 */
public class VoiceResponse extends BaseResponse {

	private final String mediaId;

	public VoiceResponse(Message recv, String mediaId) {
		super(recv, MessageType.VOICE.value());
		this.mediaId = mediaId;
	}

	@Override
	protected void fillBody(Element xml) {
		add(xml.addElement("Voice"), "MediaId", mediaId);
	}
}

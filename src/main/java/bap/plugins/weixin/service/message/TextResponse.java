/*
 * Text reply: the shared header with type "text", then a single Content element; null content
 * becomes an empty element.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;

import org.dom4j.Element;

/**
 * 回复文本消息
 */
public class TextResponse extends BaseResponse {

	private final String content;

	public TextResponse(Message recv, String content) {
		super(recv, MessageType.TEXT.value());
		this.content = content;
	}

	@Override
	protected void fillBody(Element xml) {
		add(xml, "Content", content);
	}
}

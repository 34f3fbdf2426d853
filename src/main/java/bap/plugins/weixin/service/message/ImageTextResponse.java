/*
 * Image-text reply: the shared header with type "news", an ArticleCount, and one item element per
 * article inside Articles, each with four children in fixed order.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;
import bap.plugins.weixin.domain.message.msg.ImageTextMessage;

import java.util.List;

import org.dom4j.Element;

/**
 * 回复图文消息
 */
public class ImageTextResponse extends BaseResponse {

	private final List<ImageTextMessage> items;

	public ImageTextResponse(Message recv, List<ImageTextMessage> items) {
		super(recv, MessageType.NEWS.value());
		this.items = items;
	}

	@Override
	protected void fillBody(Element xml) {
		// The count comes from the list size, so it always matches the number of items; an empty
		// list writes 0 and an empty Articles, and a null list throws a NullPointerException.
		add(xml, "ArticleCount", String.valueOf(items.size()));
		Element articles = xml.addElement("Articles");
		for (ImageTextMessage item : items) {
			Element element = articles.addElement("item");
			add(element, "Title", item.getTitle());
			// The article's desc field goes under the Description tag.
			add(element, "Description", item.getDesc());
			add(element, "PicUrl", item.getPicUrl());
			add(element, "Url", item.getUrl());
		}
	}
}

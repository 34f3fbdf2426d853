/*
 * Template for passive reply XML: toResponseResult creates the root xml element, writes four
 * header elements in fixed order, then calls the subclass's fillBody to append the body, and
 * returns the serialized tree. Subclasses supply only the type string and the body, using the
 * shared add helper.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.util.XMLUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 被动回复的公共部分：回给发送方（收发方互换）、创建时间和消息类型，正文由子类填写
 */
abstract class BaseResponse implements WeixinResponse {

	private final Message recv;
	private final String msgType;

	BaseResponse(Message recv, String msgType) {
		this.recv = recv;
		this.msgType = msgType;
	}

	/**
	 * 在根元素xml下填写消息正文
	 */
	protected abstract void fillBody(Element xml);

	/**
	 * 添加文本节点，null写为空串；文本按XML转义
	 */
	protected static Element add(Element parent, String name, String text) {
		Element element = parent.addElement(name);
		// defaultString turns null into "", so each element is always written, even when its value
		// is missing.
		element.addText(StringUtils.defaultString(text));
		return element;
	}

	@Override
	public String toResponseResult() {
		Element xml = XMLUtil.createXml("xml").getRootElement();
		add(xml, "ToUserName", recv.getFromUserName());
		add(xml, "FromUserName", recv.getToUserName());
		// Seconds since the epoch: milliseconds divided by 1000, so 1700000000123 becomes
		// 1700000000.
		add(xml, "CreateTime", String.valueOf(System.currentTimeMillis() / 1000));
		add(xml, "MsgType", msgType);
		// The body is appended after the header, so the header elements always come first in the
		// output.
		fillBody(xml);
		return xml.asXML();
	}
}

/*
 * Text message built from a received SubMsg. It copies msgId but not content, which must be set
 * through setContent, and reports the TEXT type.
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 微信文本消息
 */
public class TextMessage extends SubMsg {

	private static final long serialVersionUID = -1681811664401033351L;

	/**
     * 消息内容
     */
    private String content;

	public TextMessage(SubMsg m) {
		super(m);
		// super(m) goes through SubMsg(Message), which leaves msgId null, so it is copied here.
		this.msgId=m.msgId;
	}

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getMsgType() {
        return MessageType.TEXT.value();
    }
    
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TextMessage{");
		// Prints content, then the SubMsg and Message text from super.toString().
		builder.append("content='").append(content);
		builder.append('\'').append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

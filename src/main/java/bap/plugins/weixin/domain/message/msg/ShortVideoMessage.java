/*
 * Short video message built from a received SubMsg; it copies msgId and reports the SHORT_VIDEO
 * type.
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 小视频消息
 */
public class ShortVideoMessage extends VideoMessage {

	private static final long serialVersionUID = -5171799303618317191L;

	public ShortVideoMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	@Override
    public String getMsgType() {
        return MessageType.SHORT_VIDEO.value();
    }
}

/*
 * Common base for received messages that are not events. It adds a msgId that subclasses copy from
 * the source message.
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.Message;

/**
 * 主要应对收到的Message，如果不是事件，就可能是普通的消息
 */
public class SubMsg extends Message {

	private static final long serialVersionUID = 6229017836957911556L;

	/**
     * 消息id，64位整型
     */
    protected Long msgId;

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
	
	public SubMsg() {
		super();
	}

	/**
	 * Does not set msgId; subclasses such as TextMessage assign it from the source themselves.
	 */
	public SubMsg(Message e) {
		super(e);
	}

	@Override
	public String toString() {
		return "SubMsg{msgId=" + msgId + "} " + super.toString();
	}
}

/*
 * Base record for every incoming message, holding the recipient, sender, creation time, type
 * string and application id. A parsed Message is turned into a specific type by passing it to a
 * subclass's copy constructor, which starts from these five common fields. Subclasses may override
 * getMsgType, and toString goes through that getter rather than the field.
 */
package bap.plugins.weixin.domain.message;

import java.io.Serializable;

/**
 * 微信消息的公共字段，收到的消息先解析为Message，再按类型转为具体的消息或事件
 */
public class Message implements Serializable {

	private static final long serialVersionUID = -3265018212401524437L;

	/**
	 * 接收方：服务号原始ID或企业号CorpID
	 */
	protected String toUserName;
	/**
	 * 发送方：用户的openid或成员的userid
	 */
	protected String fromUserName;
	/**
	 * Integer rather than int, so a missing value stays null instead of becoming 0.
	 */
	protected Integer createTime;
	/**
	 * Holds the raw type string; a subclass overriding getMsgType can report a fixed value
	 * different from this field.
	 */
	protected String msgType;
	/**
	 * 企业号应用id
	 */
	protected Integer agentId;

	public Message() {
		/* do nothing */
	}

	/**
	 * Copies all five common fields one by one; m must not be null, or the first field read throws
	 * a NullPointerException.
	 */
	public Message(Message m) {
		this.toUserName = m.toUserName;
		this.fromUserName = m.fromUserName;
		this.createTime = m.createTime;
		this.msgType = m.msgType;
		this.agentId = m.agentId;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public Integer getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Integer createTime) {
		this.createTime = createTime;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public Integer getAgentId() {
		return agentId;
	}

	public void setAgentId(Integer agentId) {
		this.agentId = agentId;
	}

	@Override
	public String toString() {
		// Uses getMsgType() instead of the field, so a subclass with an override prints its own
		// fixed type here.
		return "Message{toUserName='" + toUserName + "', fromUserName='" + fromUserName + "', createTime="
				+ createTime + ", msgType='" + getMsgType() + "', agentId=" + agentId + "}";
	}
}

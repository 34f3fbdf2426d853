/*
 * Base type for event messages. getMsgType always reports the EVENT value, and eventType is a
 * protected field that subclasses copy over and reinterpret.
 */
package bap.plugins.weixin.domain.message.event;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;

/**
 *  事件
 */
public class Event extends Message {

    private static final long serialVersionUID = 6199252454320642505L;

    public Event() {
            /* do nothing */	
    }


    /**
     * Leaves eventType unset, since a plain Message has none; MenuEvent and UnSubscribeEvent copy
     * it themselves after calling this.
     */
    public Event(Message e) {
    		super(e);
    }

    protected String  eventType;
    public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getEventType() {
        return eventType;
    }


    @Override
    public String getMsgType() {
        return MessageType.EVENT.value();
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Event{");
		builder.append("eventType='").append(eventType);
		builder.append('\'').append("} ");
		// The subclass part comes first, followed by the Message fields from the superclass
		// string.
		builder.append(super.toString());
		return builder.toString();
	}
}

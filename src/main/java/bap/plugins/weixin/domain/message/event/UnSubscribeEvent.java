/*
 * Event that copies the source's type but always reports the UN_SUBSCRIBE value from getEventType.
 */
package bap.plugins.weixin.domain.message.event;

public class UnSubscribeEvent extends Event {

	private static final long serialVersionUID = -7427486158615118432L;

	public UnSubscribeEvent(Event e) {
		super(e);
		this.eventType=e.eventType;
	}

	@Override
	public String getEventType() {
        return EventType.UN_SUBSCRIBE.value();
    }
}

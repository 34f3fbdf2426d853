/*
 * Menu event that copies the source event's type and adds an eventKey. getEventType reports either
 * the MENU_CLICK or the MENU_VIEW value.
 */
package bap.plugins.weixin.domain.message.event;

/**
 *  菜单点击事件
 */
public class MenuEvent extends Event {

	private static final long serialVersionUID = 8563905714518327635L;

    private String eventKey;
    

    public MenuEvent(Event e) {
		super(e);
		// Needed because super(e) passes through Event(Message), which does not carry eventType
		// over; eventKey is not copied and must be set separately.
		this.eventType=e.eventType;
	}

	@Override
	public String getEventType() {
		// Any value other than the click value, including null, is reported as MENU_VIEW.
		if(EventType.MENU_CLICK.value().equalsIgnoreCase(eventType))
			return EventType.MENU_CLICK.value();
		else 
			// View
			return EventType.MENU_VIEW.value();
	}


	public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MenuEvent{");
		builder.append(", eventKey='").append(eventKey);
		builder.append('\'').append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

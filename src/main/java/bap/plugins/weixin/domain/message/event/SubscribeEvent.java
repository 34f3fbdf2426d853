/*
 * Subscribe event built from a generic Event and then given the optional scene key and ticket
 * through setters; ScanEvent extends it and reuses both fields.
 */
package bap.plugins.weixin.domain.message.event;

/**
 * 关注事件，扫描带参数二维码关注时带EventKey和Ticket
 */
public class SubscribeEvent extends Event {

	private static final long serialVersionUID = 936288072249028508L;

	/**
	 * 事件KEY值，qrscene_为前缀，后面为二维码的参数值
	 */
	private String eventKey;

	/**
	 * 二维码的ticket，可用来换取二维码图片
	 */
	private String ticket;

	/**
	 * After super(e), sets eventType from e; the getEventType override still reports "subscribe"
	 * regardless.
	 */
	public SubscribeEvent(Event e) {
		super(e);
		this.eventType=e.eventType;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	/**
	 * Fixed value; ScanEvent overrides it again, so a scan reports "SCAN" while sharing these
	 * fields.
	 */
	@Override
	public String getEventType() {
		return EventType.SUBSCRIBE.value();
	}

	@Override
	public String toString() {
		// The label stays SubscribeEvent even for a ScanEvent, since ScanEvent does not override
		// toString.
		StringBuilder builder = new StringBuilder();
		builder.append("SubscribeEvent{");
		builder.append("eventKey='").append(eventKey).append('\'');
		builder.append(", ticket='").append(ticket).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

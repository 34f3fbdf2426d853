/*
 * Scan event for users already subscribed: it inherits eventKey, ticket and toString from
 * SubscribeEvent and changes only the reported type to "SCAN".
 */
package bap.plugins.weixin.domain.message.event;

/**
 * 已关注用户扫描带参数二维码事件，EventKey为二维码的参数值，Ticket可换取二维码图片
 */
public class ScanEvent extends SubscribeEvent {

	private static final long serialVersionUID = -2710640870357216523L;

	public ScanEvent(Event e) {
		super(e);
	}

	@Override
	public String getEventType() {
		return EventType.SCAN.value();
	}
}

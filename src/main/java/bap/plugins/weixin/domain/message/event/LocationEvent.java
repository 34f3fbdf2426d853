/*
 * Location report event built from a parsed generic Event and then filled with latitude, longitude
 * and precision through setters. All three coordinates stay strings exactly as received, with no
 * numeric parsing or range check.
 */
package bap.plugins.weixin.domain.message.event;

/**
 * 上报地理位置事件
 */
public class LocationEvent extends Event {

	private static final long serialVersionUID = -8998319962883145074L;

	/**
	 * 地理位置纬度
	 */
	private String latitude;

	/**
	 * 地理位置经度
	 */
	private String longitude;

	/**
	 * 地理位置精度
	 */
	private String precision;

	/**
	 * After super(e), sets the eventType field from e; getEventType below still reports the fixed
	 * LOCATION value whatever this field holds.
	 */
	public LocationEvent(Event e) {
		super(e);
		this.eventType=e.eventType;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	/**
	 * Returns the constant "LOCATION" rather than the stored field, so every instance reports the
	 * same type.
	 */
	@Override
	public String getEventType() {
		return EventType.LOCATION.value();
	}

	@Override
	public String toString() {
		// Writes this class's three fields first, then appends the superclass string, giving
		// LocationEvent{...} followed by the parent's representation.
		StringBuilder builder = new StringBuilder();
		builder.append("LocationEvent{");
		builder.append("latitude='").append(latitude).append('\'');
		builder.append(", longitude='").append(longitude).append('\'');
		builder.append(", precision='").append(precision).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

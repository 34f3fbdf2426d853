/*
 * Location message: created from a parsed SubMsg, then given a label, two coordinates and a map
 * scale through setters. Coordinates stay strings as received, while scale is a boxed Integer that
 * may be null.
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 地理位置消息
 */
public class LocationMessage extends SubMsg {

	private static final long serialVersionUID = -4219094789429295507L;

	/**
	 * 地理位置信息
	 */
	private String label;

	/**
	 * 纬度
	 */
	private String locationX;

	/**
	 * 经度
	 */
	private String locationY;

	/**
	 * 地图缩放大小
	 */
	private Integer scale;

	/**
	 * After super(m), copies msgId from m so the specific message keeps the generic message's id.
	 */
	public LocationMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLocationX() {
		return locationX;
	}

	public void setLocationX(String locationX) {
		this.locationX = locationX;
	}

	public String getLocationY() {
		return locationY;
	}

	public void setLocationY(String locationY) {
		this.locationY = locationY;
	}

	public Integer getScale() {
		return scale;
	}

	/**
	 * Any Integer is accepted, including null; no range check is applied.
	 */
	public void setScale(Integer scale) {
		this.scale = scale;
	}

	/**
	 * Returns "location" from MessageType whatever the stored msgType field holds.
	 */
	@Override
	public String getMsgType() {
		return MessageType.LOCATION.value();
	}

	@Override
	public String toString() {
		// scale is appended without quotes since it is a number; the three string fields are
		// quoted, and the parent's string follows.
		StringBuilder builder = new StringBuilder();
		builder.append("LocationMessage{");
		builder.append("label='").append(label).append('\'');
		builder.append(", locationX='").append(locationX).append('\'');
		builder.append(", locationY='").append(locationY).append('\'');
		builder.append(", scale=").append(scale);
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

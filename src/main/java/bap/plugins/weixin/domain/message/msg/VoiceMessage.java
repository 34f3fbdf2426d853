/*
 * Voice message: created from a parsed SubMsg, then given the media id, audio format and optional
 * recognition text through setters. Its reported type is always "voice".
 */
package bap.plugins.weixin.domain.message.msg;

import bap.plugins.weixin.domain.message.MessageType;

/**
 * 语音消息
 */
public class VoiceMessage extends SubMsg {

	private static final long serialVersionUID = 4784009000435140726L;

	/**
	 * 语音消息媒体id
	 */
	private String mediaId;

	/**
	 * 语音格式，如amr，speex
	 */
	private String format;

	/**
	 * 语音识别结果，开通语音识别后才有
	 */
	private String recognition;

	/**
	 * After super(m), copies msgId from m so the voice message keeps the id of the generic one.
	 */
	public VoiceMessage(SubMsg m) {
		super(m);
		this.msgId=m.msgId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getRecognition() {
		return recognition;
	}

	/**
	 * Stored as given; a null value here simply means no recognition text was set.
	 */
	public void setRecognition(String recognition) {
		this.recognition = recognition;
	}

	/**
	 * Returns "voice" from MessageType whatever the msgType field holds.
	 */
	@Override
	public String getMsgType() {
		return MessageType.VOICE.value();
	}

	@Override
	public String toString() {
		// Writes mediaId, format and recognition in quotes, then the parent's string; an unset
		// recognition prints as null.
		StringBuilder builder = new StringBuilder();
		builder.append("VoiceMessage{");
		builder.append("mediaId='").append(mediaId).append('\'');
		builder.append(", format='").append(format).append('\'');
		builder.append(", recognition='").append(recognition).append('\'');
		builder.append("} ");
		builder.append(super.toString());
		return builder.toString();
	}
}

/*
 * Music reply: the type "music" is written literally because MessageType has no such constant, and
 * the body is one Music element with five children in fixed order.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;

import org.dom4j.Element;

/**
 * 回复音乐消息，thumbMediaId为缩略图的媒体id
 */
public class MusicResponse extends BaseResponse {

	private final String title;
	private final String desc;
	private final String url;
	private final String hqUrl;
	private final String thumbMediaId;

	public MusicResponse(Message recv, String title, String desc, String url, String hqUrl, String thumbMediaId) {
		// Literal type string; a change here is not picked up from MessageType.
		super(recv, "music");
		this.title = title;
		this.desc = desc;
		this.url = url;
		this.hqUrl = hqUrl;
		this.thumbMediaId = thumbMediaId;
	}

	@Override
	protected void fillBody(Element xml) {
		// Each child is always present; a null argument becomes an empty element.
		Element music = xml.addElement("Music");
		add(music, "Title", title);
		add(music, "Description", desc);
		add(music, "MusicUrl", url);
		add(music, "HQMusicUrl", hqUrl);
		add(music, "ThumbMediaId", thumbMediaId);
	}
}

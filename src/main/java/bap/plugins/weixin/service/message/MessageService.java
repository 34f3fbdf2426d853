/*
 * Turns incoming XML into typed Message objects and turns replies into response strings. receive
 * parses the XML once, fills the common header fields, then branches on the message type: events
 * go to parseEventMsg and everything else to parseMsg. Each parser builds a more specific object
 * from the base one and reads further nodes from the same Document. Each resp method wraps the
 * received message and the reply data in a response object and returns its toResponseResult
 * output.
 */
package bap.plugins.weixin.service.message;

import bap.plugins.weixin.domain.message.Message;
import bap.plugins.weixin.domain.message.MessageType;
import bap.plugins.weixin.domain.message.event.Event;
import bap.plugins.weixin.domain.message.event.EventType;
import bap.plugins.weixin.domain.message.event.LocationEvent;
import bap.plugins.weixin.domain.message.event.MenuEvent;
import bap.plugins.weixin.domain.message.event.ScanEvent;
import bap.plugins.weixin.domain.message.event.SubscribeEvent;
import bap.plugins.weixin.domain.message.event.UnSubscribeEvent;
import bap.plugins.weixin.domain.message.msg.ImageMessage;
import bap.plugins.weixin.domain.message.msg.ImageTextMessage;
import bap.plugins.weixin.domain.message.msg.LinkMessage;
import bap.plugins.weixin.domain.message.msg.LocationMessage;
import bap.plugins.weixin.domain.message.msg.ShortVideoMessage;
import bap.plugins.weixin.domain.message.msg.SubMsg;
import bap.plugins.weixin.domain.message.msg.TextMessage;
import bap.plugins.weixin.domain.message.msg.VideoMessage;
import bap.plugins.weixin.domain.message.msg.VoiceMessage;
import bap.plugins.weixin.util.XMLUtil;

import java.util.List;

import org.dom4j.Document;
import org.springframework.stereotype.Service;

@Service
public class MessageService{
	//响应文本
	public String respText(Message recv,String content){
		TextResponse response=new TextResponse(recv,content);
		return response.toResponseResult();
	}
	//响应图片文本
	public String respImageText(Message recv,List<ImageTextMessage> items){
		ImageTextResponse response=new ImageTextResponse(recv, items);
		return response.toResponseResult();
	}
	
	//响应图片
	public String respImage(Message recv,String mediaId){
		ImageResponse response=new ImageResponse(recv, mediaId);
		return response.toResponseResult();
	}
	//响应语音
	public String respVoice(Message recv,String mediaId){
		VoiceResponse response=new VoiceResponse(recv, mediaId);
		return response.toResponseResult();
	}
	//响应视频
	public String respVideo(Message recv,String mediaId,String title,String description){
		VideoResponse response=new VideoResponse(recv, mediaId, title, description);
		return response.toResponseResult();
	}
	//响应音乐
	public String respMusic(Message recv,String mediaId,String title,String desc,String url,String hqUrl){
		// The argument order differs from this method's own: mediaId is passed last to the
		// MusicResponse constructor.
		MusicResponse response=new MusicResponse(recv, title, desc, url, hqUrl, mediaId);
		return response.toResponseResult();
	}
	
	/**
	 * Builds a typed Message from raw XML; if parsing yields null, the header fields stay unset
	 * and the null Document is still passed on to the chosen parser.
	 */
	public Message receive(String xml){
		Message recv=new Message();
		Document document = XMLUtil.parseXml(xml);
		if(document!=null){
			recv.setFromUserName(XMLUtil.getNodeStr("FromUserName",document));
			recv.setToUserName(XMLUtil.getNodeStr("ToUserName",document));
			recv.setCreateTime(XMLUtil.getNodeInt("CreateTime",document));
			recv.setMsgType(XMLUtil.getNodeStr("MsgType",document));
			recv.setAgentId(XMLUtil.getNodeInt("AgentID",document));
		}
		// The MsgType value alone picks the branch, and only EVENT goes to the event parser.
		MessageType type=MessageType.from(recv.getMsgType());
		if(type==MessageType.EVENT){
			return parseEventMsg(recv, document);
		}
		return parseMsg(recv, document);
	}
	
	
	private Message parseEventMsg( Message msg,Document document) {
		// The base message is wrapped in an Event, and each specific event below is built from
		// that Event rather than from the raw message.
		Event event=new Event(msg);
		String typeStr = XMLUtil.getNodeStr("Event", document);
		// The raw Event string is kept on the object as well as being converted to EventType for
		// the switch.
		event.setEventType(typeStr);
		EventType type = EventType.from(typeStr);
		switch (type) {
		case SUBSCRIBE:{ //关注
			SubscribeEvent subscribe=new SubscribeEvent(event);
			subscribe.setEventKey(XMLUtil.getNodeStr("EventKey", document));
			subscribe.setTicket(XMLUtil.getNodeStr("Ticket", document));
			return subscribe;
		}
		case UN_SUBSCRIBE:{//取消关注
			return new UnSubscribeEvent(event);
		}
		// View and click menu events share one branch, and both produce a MenuEvent carrying
		// EventKey.
		case MENU_VIEW:
		case MENU_CLICK:{
			MenuEvent menu=new MenuEvent(event);
			menu.setEventKey(XMLUtil.getNodeStr("EventKey", document));
			return menu;
		}
		case LOCATION:{//上报地理位置
			LocationEvent location=new LocationEvent(event);
			location.setLatitude(XMLUtil.getNodeStr("Latitude", document));
			location.setLongitude(XMLUtil.getNodeStr("Longitude", document));
			location.setPrecision(XMLUtil.getNodeStr("Precision", document));
			return location;
		}
		case SCAN:{//扫码
			ScanEvent scan=new ScanEvent(event);
			scan.setEventKey(XMLUtil.getNodeStr("EventKey", document));
			scan.setTicket(XMLUtil.getNodeStr("Ticket", document));
			return scan;
		}
		}
		// Reached for any event type without a case above, so callers get null for it.
		return null;
	}
	

	private Message parseMsg(Message msg,Document document){
		// MsgId is read once into this shared SubMsg, and every message type below is built from
		// it.
		SubMsg sub=new SubMsg(msg);
		sub.setMsgId(XMLUtil.getNodeLong("MsgId", document));
		
		MessageType type=MessageType.from(msg.getMsgType());
		switch(type){
		case TEXT:{
			TextMessage text=new TextMessage(sub);
			text.setContent(XMLUtil.getNodeStr("Content", document));
			return text;
		}
		case IMAGE:{
			ImageMessage image=new ImageMessage(sub);
			image.setMediaId(XMLUtil.getNodeStr("MediaId", document));
			image.setPicUrl(XMLUtil.getNodeStr("PicUrl", document));
			return image;
		}
		case VOICE:{
			VoiceMessage voice=new VoiceMessage(sub);
			voice.setMediaId(XMLUtil.getNodeStr("MediaId", document));
			voice.setFormat(XMLUtil.getNodeStr("Format", document));
			voice.setRecognition(XMLUtil.getNodeStr("Recognition", document));
			return voice;
		}
		case VIDEO:{
			VideoMessage video=new VideoMessage(sub);
			video.setMediaId(XMLUtil.getNodeStr("MediaId", document));
			video.setThumbMediaId(XMLUtil.getNodeStr("ThumbMediaId", document));
			return video;
		}
		case SHORT_VIDEO:{
			ShortVideoMessage shortVideo=new ShortVideoMessage(sub);
			shortVideo.setThumbMediaId(XMLUtil.getNodeStr("ThumbMediaId", document));
			shortVideo.setMediaId(XMLUtil.getNodeStr("MediaId", document));
			return shortVideo;
		}
		case LOCATION:{
			LocationMessage location=new LocationMessage(sub);
			location.setLabel(XMLUtil.getNodeStr("Label", document));
			location.setLocationX(XMLUtil.getNodeStr("Location_X", document));
			location.setLocationY(XMLUtil.getNodeStr("Location_Y", document));
			// Scale is read as an int, while the coordinates and label stay strings.
			location.setScale(XMLUtil.getNodeInt("Scale", document));
			return location;
		}
		case LINK:
			LinkMessage link=new LinkMessage(sub);
			link.setDescription(XMLUtil.getNodeStr("Description", document));
			link.setTitle(XMLUtil.getNodeStr("Title", document));
			link.setUrl(XMLUtil.getNodeStr("Url", document));
			return link;
			
		}
		// Reached for a message type with no case above, so callers get null for it.
		return null;
	}
	
}

/*
 * Checks MessageService in both directions with no server involved. receive turns inbound XML into
 * the Message subclass picked by its MsgType, and for events by its Event element. The resp
 * methods build passive reply XML addressed back to the sender. The receive and event helpers wrap
 * the given body elements in one shared envelope. Replies are read back with the JDK's DOM parser
 * and XPath, so the checks look at the XML content rather than at its exact text.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bap.plugins.weixin.domain.message.Message;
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
import bap.plugins.weixin.domain.message.msg.TextMessage;
import bap.plugins.weixin.domain.message.msg.VideoMessage;
import bap.plugins.weixin.domain.message.msg.VoiceMessage;
import bap.plugins.weixin.service.message.MessageService;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Inbound messages and events, and passive replies. */
public class MessageTest {

    /**
     * A single MessageService, built with new rather than taken from Spring, serves every test, so
     * parsing and building replies need no context.
     */
    private final MessageService service = new MessageService();

    /** Inbound XML from a follower to the account, with the given type and body elements. */
    private Message receive(String type, String body) {
        // The envelope fixes sender, recipient, time, message id and agent id, so every parsed
        // message can be checked against the same values; the body goes after MsgType.
        return service.receive("<xml><ToUserName><![CDATA[gh_account]]></ToUserName><FromUserName><![CDATA[oFollower]]>"
                + "</FromUserName><CreateTime>1700000000</CreateTime><MsgType><![CDATA[" + type + "]]></MsgType>"
                + body + "<MsgId>6200000000000000001</MsgId><AgentID>1000002</AgentID></xml>");
    }

    /**
     * Events use MsgType event and carry their kind in the Event element, followed by their own
     * fields.
     */
    private Message event(String event, String body) {
        return receive("event", "<Event><![CDATA[" + event + "]]></Event>" + body);
    }

    @Test
    public void eachInboundMessageComesBackAsItsClassWithItsFields() {
        // The cast is part of the check: a wrong subclass throws ClassCastException and fails the
        // test.
        TextMessage text = (TextMessage) receive("text", "<Content><![CDATA[hello]]></Content>");
        assertEquals("hello", text.getContent());
        assertEquals("oFollower", text.getFromUserName());
        assertEquals("gh_account", text.getToUserName());
        // CreateTime and AgentID parse to Integer and MsgId to Long; 6200000000000000001 is beyond
        // the int range, so it needs the Long.
        assertEquals(Integer.valueOf(1700000000), text.getCreateTime());
        assertEquals(Long.valueOf(6200000000000000001L), text.getMsgId());
        assertEquals(Integer.valueOf(1000002), text.getAgentId());

        // Elements without CDATA parse the same way as wrapped ones.
        ImageMessage image = (ImageMessage) receive("image", "<PicUrl>http://p/1.jpg</PicUrl><MediaId>m1</MediaId>");
        assertEquals(Arrays.asList("http://p/1.jpg", "m1"), Arrays.asList(image.getPicUrl(), image.getMediaId()));
        VoiceMessage voice = (VoiceMessage) receive("voice", "<MediaId>m2</MediaId><Format>amr</Format><Recognition>hi</Recognition>");
        assertEquals(Arrays.asList("m2", "amr", "hi"), Arrays.asList(voice.getMediaId(), voice.getFormat(), voice.getRecognition()));
        VideoMessage video = (VideoMessage) receive("video", "<MediaId>m3</MediaId><ThumbMediaId>t3</ThumbMediaId>");
        assertEquals(Arrays.asList("video", "m3", "t3"), Arrays.asList(video.getMsgType(), video.getMediaId(), video.getThumbMediaId()));
        ShortVideoMessage shortVideo = (ShortVideoMessage) receive("shortvideo", "<MediaId>m4</MediaId><ThumbMediaId>t4</ThumbMediaId>");
        // ShortVideoMessage keeps the envelope's MsgId like the other messages.
        assertEquals(Arrays.asList("shortvideo", "m4", "t4", 6200000000000000001L), Arrays.asList(shortVideo.getMsgType(),
                shortVideo.getMediaId(), shortVideo.getThumbMediaId(), shortVideo.getMsgId()));
        LocationMessage location = (LocationMessage) receive("location",
                "<Location_X>23.134521</Location_X><Location_Y>113.358803</Location_Y><Scale>20</Scale><Label>Office</Label>");
        // The coordinates stay strings exactly as sent, while Scale parses to an integer.
        assertEquals(Arrays.asList("23.134521", "113.358803", 20, "Office"), Arrays.asList(location.getLocationX(),
                location.getLocationY(), location.getScale(), location.getLabel()));
        LinkMessage link = (LinkMessage) receive("link", "<Title>T</Title><Description>D</Description><Url>http://u</Url>");
        assertEquals(Arrays.asList("T", "D", "http://u"), Arrays.asList(link.getTitle(), link.getDescription(), link.getUrl()));
    }

    @Test
    public void eachEventComesBackAsItsClassWithItsFields() {
        // A subscribe that arrives through a QR code keeps its event key and ticket exactly as
        // sent, qrscene_ prefix included.
        SubscribeEvent subscribe = (SubscribeEvent) event("subscribe", "<EventKey>qrscene_7</EventKey><Ticket>TK1</Ticket>");
        assertEquals(Arrays.asList("event", "subscribe", "qrscene_7", "TK1", "oFollower"), Arrays.asList(subscribe.getMsgType(),
                subscribe.getEventType(), subscribe.getEventKey(), subscribe.getTicket(), subscribe.getFromUserName()));
        // An unsubscribe with no extra elements still parses into its own class.
        assertEquals("unsubscribe", ((UnSubscribeEvent) event("unsubscribe", "")).getEventType());
        // CLICK and VIEW both become MenuEvent and differ only in event type; for VIEW the key
        // holds the url.
        MenuEvent click = (MenuEvent) event("CLICK", "<EventKey>TODAY</EventKey>");
        assertEquals(Arrays.asList("CLICK", "TODAY"), Arrays.asList(click.getEventType(), click.getEventKey()));
        MenuEvent view = (MenuEvent) event("VIEW", "<EventKey>http://example.com/</EventKey>");
        assertEquals(Arrays.asList("VIEW", "http://example.com/"), Arrays.asList(view.getEventType(), view.getEventKey()));
        LocationEvent location = (LocationEvent) event("LOCATION",
                "<Latitude>23.137466</Latitude><Longitude>113.352425</Longitude><Precision>119.385040</Precision>");
        // Location event values stay strings too, down to the trailing zeros of the precision.
        assertEquals(Arrays.asList("LOCATION", "23.137466", "113.352425", "119.385040"), Arrays.asList(location.getEventType(),
                location.getLatitude(), location.getLongitude(), location.getPrecision()));
        ScanEvent scan = (ScanEvent) event("SCAN", "<EventKey>123</EventKey><Ticket>TK2</Ticket>");
        assertEquals(Arrays.asList("SCAN", "123", "TK2"), Arrays.asList(scan.getEventType(), scan.getEventKey(), scan.getTicket()));
    }

    /** The reply's element at the path, after checking that it goes back to the sender. */
    private static String[] reply(String xml, String... paths) throws Exception {
        // Parsing the reply proves it is well-formed XML; escaped characters come back decoded.
        Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Sender and recipient must be swapped relative to the inbound message, and CreateTime
        // must have ten digits, that is seconds rather than milliseconds.
        assertEquals("oFollower", xpath.evaluate("/xml/ToUserName", reply));
        assertEquals("gh_account", xpath.evaluate("/xml/FromUserName", reply));
        assertTrue(xpath.evaluate("/xml/CreateTime", reply).matches("\\d{10}"));
        String[] values = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // Paths are taken relative to /xml unless they start with count, which must carry its
            // own absolute path. evaluate returns the number as a string, so two items read back
            // as "2".
            values[i] = xpath.evaluate(paths[i].startsWith("count") ? paths[i] : "/xml/" + paths[i], reply);
        }
        return values;
    }

    @Test
    public void eachReplyGoesBackToTheSenderWithItsBody() throws Exception {
        Message recv = receive("text", "<Content>hello</Content>");
        // The content holds both characters that XML must escape.
        String text = service.respText(recv, "a < b & c");
        // The raw reply must carry them as entities inside Content; reading it back then yields
        // the original text.
        assertTrue(text, text.contains("<Content>a &lt; b &amp; c</Content>"));
        assertEquals(Arrays.asList("text", "a < b & c"), Arrays.asList(reply(text, "MsgType", "Content")));

        ImageTextMessage article = new ImageTextMessage();
        article.setTitle("Opening");
        article.setDesc("The new office");
        article.setPicUrl("http://p/1.jpg");
        article.setUrl("http://u/1");
        // Passing the same article twice gives ArticleCount 2 and two item elements, and the
        // article's desc is written out as Description.
        assertEquals(Arrays.asList("news", "2", "Opening", "The new office", "http://p/1.jpg", "http://u/1", "2"),
                Arrays.asList(reply(service.respImageText(recv, Arrays.asList(article, article)), "MsgType", "ArticleCount",
                        "Articles/item[1]/Title", "Articles/item[1]/Description", "Articles/item[1]/PicUrl",
                        "Articles/item[1]/Url", "count(/xml/Articles/item)")));
        // Image, voice and video replies each nest their MediaId inside an element named for their
        // kind.
        assertEquals(Arrays.asList("image", "m1"), Arrays.asList(reply(service.respImage(recv, "m1"), "MsgType", "Image/MediaId")));
        assertEquals(Arrays.asList("voice", "m2"), Arrays.asList(reply(service.respVoice(recv, "m2"), "MsgType", "Voice/MediaId")));
        assertEquals(Arrays.asList("video", "m3", "Clip", "A clip"), Arrays.asList(reply(service.respVideo(recv, "m3", "Clip",
                "A clip"), "MsgType", "Video/MediaId", "Video/Title", "Video/Description")));
        // respMusic takes the thumb media id right after the message, ahead of title, description
        // and the two urls, while the reply files it under Music/ThumbMediaId.
        assertEquals(Arrays.asList("music", "Song", "A song", "http://m/1.mp3", "http://m/1hq.mp3", "thumb1"),
                Arrays.asList(reply(service.respMusic(recv, "thumb1", "Song", "A song", "http://m/1.mp3", "http://m/1hq.mp3"),
                        "MsgType", "Music/Title", "Music/Description", "Music/MusicUrl", "Music/HQMusicUrl",
                        "Music/ThumbMediaId")));
    }
}

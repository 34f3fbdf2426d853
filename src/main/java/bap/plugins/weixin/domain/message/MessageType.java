/*
 * Maps each message type string to a constant with a Chinese description; from() turns a raw type
 * string back into its constant by scanning all values in declaration order.
 */
package bap.plugins.weixin.domain.message;

public enum MessageType {
        EVENT("event", "事件"),
        TEXT("text", "文本消息"),
        IMAGE("image", "图片消息"),
        VOICE("voice", "语音消息"),
        VIDEO("video", "视频消息"),
        SHORT_VIDEO("shortvideo", "小视频消息"),
        LOCATION("location", "地理位置消息"),
        LINK("link", "链接消息"),
        FILE("file", "文件消息"),
        TEXT_CARD("textcard", "文本卡片消息"),
        NEWS("news", "图文消息")
    ;

    public String value;
    public String desc;

    MessageType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String value() {
        return value;
    }

    public String desc() {
        return desc;
    }

    /**
     * 按value查找，没有匹配时返回null
     */
    public static MessageType from(String value) {
        for (MessageType type : values()) {
            // Case-sensitive match on the constant's value, so from(null) matches nothing and
            // returns null; "shortvideo" finds SHORT_VIDEO while "ShortVideo" finds nothing.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}

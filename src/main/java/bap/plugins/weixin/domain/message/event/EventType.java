/*
 * Lists the event type strings with descriptions; from() resolves a raw event string to its
 * constant, ignoring case.
 */
package bap.plugins.weixin.domain.message.event;

public enum EventType {
        SUBSCRIBE("subscribe", "关注"),
        UN_SUBSCRIBE("unsubscribe", "取消关注"),
        /**
         * Spellings differ in case between constants: CLICK, VIEW, LOCATION and SCAN are
         * upper-case, subscribe and unsubscribe lower-case.
         */
        MENU_CLICK("CLICK", "点击菜单拉取消息"),
        MENU_VIEW("VIEW", "点击菜单跳转链接"),
        LOCATION("LOCATION", "上报地理位置"),
        SCAN("SCAN", "已关注用户扫描带参数二维码")
    ;

    public String value;
    public String desc;

    EventType(String value, String desc) {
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
     * 按value查找，忽略大小写，没有匹配时返回null
     */
    public static EventType from(String value) {
        for (EventType type : values()) {
            // equalsIgnoreCase lets "click" and "CLICK" both resolve to MENU_CLICK; it returns
            // false for a null argument, so from(null) returns null.
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}

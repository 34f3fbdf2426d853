/*
 * Lists the menu button types, each pairing the value string returned by value() with a Chinese
 * description returned by desc().
 */
package bap.plugins.weixin.domain.menu;

public enum MenuType {
        CLICK("click", "点击推事件"),
        VIEW("view", "跳转URL"),

        SCAN_CODE("scancode_push", "扫码推事件"),
        SCAN_CODE_WAIT_MSG("scancode_waitmsg", "扫码推事件且弹出“消息接收中”提示框"),
        PIC_SYS_PHOTO("pic_sysphoto", "弹出系统拍照发图"),
        PIC_PHOTO_OR_ALBUM("pic_photo_or_album", "弹出拍照或者相册发图"),
        PIC_WEIXIN("pic_weixin", "弹出微信相册发图器"),
        LOCATION_SELECT("location_select", "弹出地理位置选择器"),

        MEDIA_ID("media_id", "下发消息"),
        VIEW_LIMITED("view_limited", "跳转图文消息URL")
    ;

    /**
     * Public and non-final, so callers can read these fields directly as well as through the
     * accessors.
     */
    public String value;
    public String desc;

    MenuType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String value() {
        return value;
    }

    public String desc() {
        return desc;
    }
}

/*
 * One article in an image-text reply: title, description, target URL and picture URL.
 * ImageTextResponse turns each instance into one item element, writing desc under the Description
 * tag.
 */
package bap.plugins.weixin.domain.message.msg;

import java.io.Serializable;

/**
 * 图文消息中的一篇文章
 */
public class ImageTextMessage implements Serializable {

    /**
     * Fixed serialization version id for this article record.
     */
    private static final long serialVersionUID = 5024918833051174723L;

    // 标题
    private String title;
    // 描述
    private String desc;
    // 点击后跳转的链接
    private String url;
    // 图片链接
    private String picUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Read by ImageTextResponse to fill the Description element; a null value there becomes an
     * empty element.
     */
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }
}

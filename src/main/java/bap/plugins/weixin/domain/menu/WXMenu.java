/*
 * Recursive button node: each button holds a type, label, key or URL, and may hold child buttons
 * of this same class in sub_button, so a whole menu forms a tree of WXMenu objects.
 */
package bap.plugins.weixin.domain.menu;

import java.util.List;

/**
 * 菜单按钮，type取MenuType的value
 */
public class WXMenu {

    private String type;
    private String name;
    private String key;
    private String url;
    /**
     * Null or empty for a leaf button; this class puts no limit on nesting depth or on the number
     * of children.
     */
    private List<WXMenu> sub_button;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<WXMenu> getSub_button() {
        return sub_button;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up in this button.
     */
    public void setSub_button(List<WXMenu> sub_button) {
        this.sub_button = sub_button;
    }
}

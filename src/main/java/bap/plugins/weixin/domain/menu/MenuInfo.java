/*
 * Service account menu: the list of top-level buttons plus an optional menu id, both stored and
 * returned by reference exactly as given.
 */
package bap.plugins.weixin.domain.menu;

import java.util.List;

/**
 * 服务号菜单：默认菜单或个性化菜单（带menuid）
 */
public class MenuInfo {

    private List<WXMenu> button;
    /**
     * Boxed Long, so a menu without an id keeps null here.
     */
    private Long menuid;

    public List<WXMenu> getButton() {
        return button;
    }

    public void setButton(List<WXMenu> button) {
        this.button = button;
    }

    public Long getMenuid() {
        return menuid;
    }

    public void setMenuid(Long menuid) {
        this.menuid = menuid;
    }
}

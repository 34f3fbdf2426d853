/*
 * Checks the service-account side of WeixinFuwuService: follower and group lookups, template
 * messages, and the default and conditional menus. Each test takes a fresh token from
 * serviceToken() from the base class, and the menu test ends by deleting the menus it created, so
 * later reads start with no menu.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bap.plugins.weixin.domain.menu.MenuInfo;
import bap.plugins.weixin.domain.user.GroupInfo;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The service account's followers, groups, template messages and menus. */
public class ServiceAccountTest extends StandInTestBase {

    @Autowired
    private WeixinFuwuService fuwu;

    @Test
    public void followersGroupsAndTemplateMessages() throws Exception {
        String token = serviceToken();
        // Sex comes back as a String while subscribe and groupid are Integers; an unknown openid
        // gives null.
        WXUserInfo follower = fuwu.getUserInfo(token, FOLLOWER);
        assertEquals("Li Lei", follower.getNickname());
        assertEquals(Integer.valueOf(1), follower.getSubscribe());
        assertEquals("1", follower.getSex());
        assertEquals(Integer.valueOf(100), follower.getGroupid());
        assertNull(fuwu.getUserInfo(token, "oStranger"));

        List<GroupInfo> groups = fuwu.getGroups(token);
        assertEquals(2, groups.size());
        assertEquals("Staff", groups.get(1).getName());

        Map<String, String> data = ImmutableMap.of("first", "Your order has shipped", "remark", "Thanks");
        // sendTemplateMsg returns raw JSON, and getInt reads errcode with -1 as the fallback, so a
        // reply without errcode fails both checks.
        assertEquals(Integer.valueOf(0), JsonUtil.getInt(JsonUtil.parseString(
                fuwu.sendTemplateMsg(token, FOLLOWER, "template-1", "http://example.com/order/1", data)), "errcode", -1));
        // An unknown openid gets a non-zero errcode, 43004, rather than a null reply.
        assertEquals(Integer.valueOf(43004), JsonUtil.getInt(JsonUtil.parseString(
                fuwu.sendTemplateMsg(token, "oStranger", "template-1", null, data)), "errcode", -1));
    }

    @Test
    public void menuChangesShowInTheNextRead() throws Exception {
        String token = serviceToken();
        assertEquals(0, fuwu.createMenu(token, "{\"button\":[{\"type\":\"click\",\"name\":\"Today\",\"key\":\"TODAY\"}]}")
                .get("errcode").getAsInt());
        // getMenu returns a map, with the default menu under the key default; it is cast to
        // MenuInfo here.
        assertEquals("TODAY", ((MenuInfo) fuwu.getMenu(token).get("default")).getButton().get(0).getKey());
        // Before any conditional menu exists, both of these lookups return null.
        assertNull(fuwu.getConditionalMenu(token));
        assertNull(fuwu.getMenuById(1L, token));

        // The JSON reply's menuid identifies the new conditional menu for the lookups and the
        // delete below.
        Long menuid = fuwu.createConditionalMenu(token, "{\"button\":[{\"type\":\"view\",\"name\":\"Staff\","
                + "\"url\":\"http://example.com/staff\"}],\"matchrule\":{\"group_id\":\"100\"}}").get("menuid").getAsLong();
        assertEquals(menuid, fuwu.getConditionalMenu(token).get(0).getMenuid());
        assertEquals("Staff", fuwu.getMenuById(menuid, token).getButton().get(0).getName());
        // getDefaultMenu carries its own menuid, so getMenuById finds the default menu as well as
        // the conditional one.
        assertEquals("Today", fuwu.getMenuById(fuwu.getDefaultMenu(token).getMenuid(), token).getButton().get(0).getName());

        // deleting the conditional menu keeps the default one
        assertTrue(fuwu.delConditionalMenu(token, menuid));
        // A second delete of the same menuid returns false.
        assertFalse(fuwu.delConditionalMenu(token, menuid));
        assertNull(fuwu.getConditionalMenu(token));
        assertEquals("TODAY", fuwu.getDefaultMenu(token).getButton().get(0).getKey());

        // delMenu removes the default menu too, after which getDefaultMenu returns null.
        assertTrue(fuwu.delMenu(token));
        assertNull(fuwu.getDefaultMenu(token));
    }
}

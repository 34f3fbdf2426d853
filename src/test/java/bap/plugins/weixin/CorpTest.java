/*
 * Exercises the corp account services autowired through StandInTestBase against a scripted server
 * whose replies WeixinStandIn can alter. Each test first takes a fresh token from corpToken() and
 * then checks write-then-read round trips: JS-SDK tickets, an agent's menu, departments and users
 * through two contact services, userid and openid conversion, and announcements. The tests that
 * create menus, departments or users delete them again before they end, so when their asserts pass
 * the directory holds only the one department and the one member it started with.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bap.plugins.weixin.domain.WXAgentInfo;
import bap.plugins.weixin.domain.menu.WXMenu;
import bap.plugins.weixin.domain.message.msg.ImageTextMessage;
import bap.plugins.weixin.domain.txl.DepartmentInfo;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.WXUserBuilder;
import bap.plugins.weixin.service.corp.CorpAnnouncementService;
import bap.plugins.weixin.service.corp.CorpGroupTicketCache;
import bap.plugins.weixin.service.corp.CorpJSTicketCache;
import bap.plugins.weixin.service.corp.CorpOAuthService;
import bap.plugins.weixin.service.corp.CorpTxlService;
import bap.plugins.weixin.service.corp.WeixinCorpService;
import bap.plugins.weixin.service.corp.app.CorpappTxlService;
import bap.plugins.weixin.util.ToolUtil;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.WeixinStandIn;

/** The corp account's tickets, agents and menus, contacts, id conversion and announcements. */
public class CorpTest extends StandInTestBase {

    @Autowired
    private CorpJSTicketCache jsTickets;
    @Autowired
    private CorpGroupTicketCache groupTickets;
    @Autowired
    private WeixinCorpService corp;
    @Autowired
    private CorpTxlService txl;
    @Autowired
    private CorpappTxlService appTxl;
    @Autowired
    private CorpOAuthService oauth;
    @Autowired
    private CorpAnnouncementService announcements;

    /**
     * Reduces users to their userids in the order the service returned them, so the asserts below
     * check order as well as membership.
     */
    private static List<String> userids(List<WXUserInfo> users) {
        return users.stream().map(WXUserInfo::getUserid).collect(Collectors.toList());
    }

    @Test
    public void jsSdkTicketsComeFromTheServerAndTheConfigIsSigned() {
        // a failed call is not kept: the next one asks again
        WeixinStandIn.busyOnce("/cgi-bin/get_jsapi_ticket");
        // While the server is busy, the cache hands back an empty string rather than null or an
        // exception.
        assertEquals("", jsTickets.getJsapiTicket(CORP_ID, CORP_SECRET));
        String ticket = jsTickets.getJsapiTicket(CORP_ID, CORP_SECRET);
        assertTrue(StringUtils.isNotBlank(ticket));
        // Two successful calls in a row must give the same ticket.
        assertEquals(ticket, jsTickets.getJsapiTicket(CORP_ID, CORP_SECRET));
        String groupTicket = groupTickets.getGroupTicket(CORP_ID, CORP_SECRET);
        assertTrue(StringUtils.isNotBlank(groupTicket));
        // The group ticket comes from its own cache and must differ from the jsapi ticket, so the
        // two caches cannot share one entry.
        assertNotEquals(ticket, groupTicket);

        // sha1 over the sorted key=value pairs, as the JS-SDK checks the config
        assertEquals("0f9de62fce790f9a083d5c99e95740ceb90c27ed", ToolUtil.genSignWithSha1(ImmutableMap.of(
                "url", "http://mp.weixin.qq.com?params=value", "timestamp", "1414587457", "noncestr", "Wm3WZYTPz0wzccnW",
                "jsapi_ticket", "sM4AOVdWfPE4DxkXGEs8VMCPGGVi4C3VM0P37wVUCFvkVAy_90u5h9nbSlYy3-Sl-HhTdfl2fzFy1AOcHKP7qg")));
    }

    @Test
    public void agentsAreListedAndAnAgentsMenuIsCreatedReadAndDeleted() throws Exception {
        String token = corpToken();
        List<WXAgentInfo> agents = corp.getAgents(token);
        // The server knows exactly one agent, so the list has size 1 and its only entry is named
        // Notices.
        assertEquals(1, agents.size());
        assertEquals("Notices", agents.get(0).getName());

        // The agent id is an int constant, but the menu calls take it as a String.
        String agent = String.valueOf(AGENT);
        // createMenu returns the parsed JSON reply; errcode 0 means the menu was stored.
        assertEquals(0, corp.createMenu(token, agent, "{\"button\":[{\"type\":\"click\",\"name\":\"Today\",\"key\":\"V1001_TODAY\"},"
                + "{\"name\":\"More\",\"sub_button\":[{\"type\":\"view\",\"name\":\"Site\",\"url\":\"http://example.com/\"}]}]}")
                .get("errcode").getAsInt());
        // getMenu maps the stored JSON back to WXMenu items in button order: index 0 is the click
        // button, and index 1 holds the view button under sub_button.
        List<WXMenu> menu = corp.getMenu(token, agent);
        assertEquals("V1001_TODAY", menu.get(0).getKey());
        assertEquals("http://example.com/", menu.get(1).getSub_button().get(0).getUrl());
        assertTrue(corp.delMenu(token, agent));
        // After deletion getMenu yields an empty list, not null.
        assertTrue(corp.getMenu(token, agent).isEmpty());
        // Deleting the menu of an agent that does not exist, 999, returns false instead of
        // throwing.
        assertFalse(corp.delMenu(token, "999"));
    }

    @Test
    public void contactChangesShowInTheNextRead() throws Exception {
        String token = corpToken();
        assertTrue(txl.auth(token, MEMBER));
        // Department 1 already exists and is the parent here, so any new department id must be
        // greater than 1.
        int sales = txl.createDepartment(token, "Sales", 1, null, null);
        assertTrue(sales > 1);
        // East is created under Sales with order 2; its id is used below as lisi's department.
        int east = txl.createDepartment(token, "East", sales, 2, null);
        assertTrue(txl.updateDepartment(token, sales, "Sales and marketing", null, null));
        // Reading with Sales as the root returns Sales itself first and then its child East, and
        // the rename made just before is already visible.
        List<DepartmentInfo> departments = txl.getDepartments(token, sales);
        assertEquals(Arrays.asList(sales, east), departments.stream().map(DepartmentInfo::getId).collect(Collectors.toList()));
        assertEquals("Sales and marketing", departments.get(0).getName());

        // userid, name and a department are required; without one nothing is sent
        assertFalse(txl.createUser(token, "lisi", "Li Si", Collections.<Integer>emptyList(), null, null, null, null, null, null));
        // A userid that was never created reads back as null, which shows that the refused call
        // left nothing behind.
        assertNull(txl.getUser(token, "lisi"));
        // lisi goes into East, a child of Sales, while wangwu goes straight into Sales; the
        // getUsers calls below rely on that split.
        assertTrue(txl.createUser(token, "lisi", "Li Si", Arrays.asList(east), "Clerk", "13800000002", null, "1", null, null));
        assertTrue(txl.createUser(token, "wangwu", "Wang Wu", Arrays.asList(sales), null, null, "wangwu@example.com", null, null, null));
        // lisi is read back, changed locally and sent whole through updateUser; the next getUser
        // shows the new position.
        WXUserInfo lisi = txl.getUser(token, "lisi");
        lisi.setPosition("Lead");
        lisi.setStatus(0);
        assertTrue(txl.updateUser(token, lisi));
        assertEquals("Lead", txl.getUser(token, "lisi").getPosition());

        // The third argument decides whether users of child departments count: 0 gives only
        // wangwu, who sits directly in Sales, and 1 adds lisi from East. The fourth argument
        // narrows the list further, leaving only lisi with 2.
        assertEquals(Arrays.asList("wangwu"), userids(txl.getUsers(token, sales, 0, null)));
        assertEquals(Arrays.asList("lisi", "wangwu"), userids(txl.getUsers(token, sales, 1, null)));
        assertEquals(Arrays.asList("lisi"), userids(txl.getUsers(token, sales, 1, 2)));
        assertEquals(Arrays.asList(MEMBER), userids(txl.getUsers(token, 1, 1, 1)));

        // East still holds lisi, so deleting it fails. The order that works is users first, then
        // East, then Sales.
        assertFalse(txl.delDepartment(token, east));
        assertTrue(txl.delUser(token, "lisi"));
        assertTrue(txl.delDepartment(token, east));
        assertTrue(txl.batchDelUser(token, Arrays.asList("wangwu")));
        assertNull(txl.getUser(token, "wangwu"));
        assertTrue(txl.delDepartment(token, sales));
        // With both new departments gone, reading from the root (null id) returns only the one
        // department the test started with.
        assertEquals(1, txl.getDepartments(token, null).size());
    }

    @Test
    public void appContactChangesShowInTheNextReadAndIncompleteUsersAreRefused() throws Exception {
        String token = corpToken();
        // The builder sets userid, name and department 1 but no mobile, which is what the next
        // create is refused for.
        WXUserInfo zhao = WXUserBuilder.newBuilder().setUserid("zhaoliu").setName("Zhao Liu").setDepartment(Arrays.asList(1))
                .build();
        // a mobile is required here; without it nothing is sent
        assertFalse(appTxl.createUser(token, zhao));
        // The refused create leaves no user behind.
        assertNull(appTxl.getUser(token, "zhaoliu"));

        // Setting the mobile on the same object is enough for the next create to succeed.
        zhao.setMobile("13800000003");
        assertTrue(appTxl.createUser(token, zhao));
        assertTrue(appTxl.createUser(token, WXUserBuilder.newBuilder().setUserid("sunqi").setName("Sun Qi")
                .setMobile("13800000004").setDepartment(Arrays.asList(1)).build()));
        zhao.setPosition("Driver");
        assertTrue(appTxl.updateUser(token, zhao));
        assertEquals("Driver", appTxl.getUser(token, "zhaoliu").getPosition());
        // The department lists the existing member first and then the new users in the order they
        // were added.
        assertEquals(Arrays.asList(MEMBER, "zhaoliu", "sunqi"), userids(appTxl.getUserOfDepartment(token, 1, 0)));

        assertTrue(appTxl.delUser(token, "zhaoliu"));
        // A second delete of the same userid returns false, not an exception.
        assertFalse(appTxl.delUser(token, "zhaoliu"));
        assertTrue(appTxl.batchDelUser(token, Arrays.asList("sunqi")));
        // After both deletes, department 1 holds only the member again.
        assertEquals(Arrays.asList(MEMBER), userids(appTxl.getUserOfDepartment(token, 1, 1)));
    }

    @Test
    public void useridAndOpenidConvertBothWays() throws Exception {
        String token = corpToken();
        // The member's openid is the same whether the agent id is AGENT or 0, and converting it
        // back yields the member's userid.
        String openid = oauth.getOpenidByUserid(token, MEMBER, AGENT);
        assertTrue(StringUtils.isNotBlank(openid));
        assertEquals(openid, oauth.getOpenidByUserid(token, MEMBER, 0));
        assertEquals(MEMBER, oauth.getUseridByOpenid(token, openid));
    }

    @Test
    public void everyKindOfAnnouncementReachesMembersOnly() throws Exception {
        String token = corpToken();
        // Every push below targets this single-member list and leaves the party and tag lists
        // null.
        List<String> member = Arrays.asList(MEMBER);
        ImageTextMessage article = new ImageTextMessage();
        article.setTitle("Opening");
        article.setDesc("The new office opens");
        article.setUrl("http://example.com/news/1");
        article.setPicUrl("http://example.com/news/1.png");

        // Each message kind returns true once the member is reached. The second argument is false,
        // so only the given recipient lists are used.
        assertTrue(announcements.pushText(token, false, member, null, null, AGENT, "Hello"));
        assertTrue(announcements.pushImage(token, false, member, null, null, AGENT, "media-image"));
        assertTrue(announcements.pushVoice(token, false, member, null, null, AGENT, "media-voice"));
        assertTrue(announcements.pushVideo(token, false, member, null, null, AGENT, "media-video", "Clip", "A clip"));
        assertTrue(announcements.pushFile(token, false, member, null, null, AGENT, "media-file"));
        assertTrue(announcements.pushTextcard(token, false, member, null, null, AGENT, "http://example.com/", "Card", "A card"));
        assertTrue(announcements.pushNews(token, false, member, null, null, AGENT, Arrays.asList(article)));

        // A push fails when its only recipient is unknown, or when the agent id, 999, does not
        // exist.
        assertFalse(announcements.pushText(token, false, Arrays.asList("nobody"), null, null, AGENT, "Hello"));
        assertFalse(announcements.pushText(token, false, member, null, null, 999, "Hello"));
    }

    @Test
    public void recipientsAreJoinedWithBarsAndToallOverridesThem() throws Exception {
        String token = corpToken();
        // One known user among unknown ones is enough for success.
        assertTrue(announcements.pushText(token, false, Arrays.asList("nobody", MEMBER), null, null, AGENT, "Hi"));
        // An unknown user still succeeds when the party list includes department 1, where the
        // member sits; the unknown party 99 beside it does no harm.
        assertTrue(announcements.pushText(token, false, Arrays.asList("nobody"), Arrays.asList(99, 1), null, AGENT, "Hi"));
        // With no users, only the unknown party 99 and an unknown tag, nobody is reached and the
        // push returns false.
        assertFalse(announcements.pushText(token, false, null, Arrays.asList(99), Arrays.asList("tag"), AGENT, "Hi"));
        // With the second argument true, the unknown user and party no longer matter: the push
        // reaches members and returns true.
        assertTrue(announcements.pushText(token, true, Arrays.asList("nobody"), Arrays.asList(99), null, AGENT, "Hi"));
    }
}

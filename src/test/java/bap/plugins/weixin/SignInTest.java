/*
 * Drives the plug-in's sign-in end to end through MockMvc. A sign-in request is redirected to an
 * authorize URL, and consent() gets back a callback that carries a code from WeixinStandIn.
 * Following that callback redirects to ru with the user's id appended. Every redirect() call
 * carries one MockHttpSession and the same Host and WeChat User-Agent headers, so the steps of one
 * sign-in share a session. The last test expects WeixinAccessTokenCache to fetch each account's
 * token once and then answer from memory.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.NestedServletException;

/** Sign-in through the controllers and the interceptor, and the access-token cache. */
public class SignInTest extends StandInTestBase {

    /**
     * A WeChat in-app browser's agent: the second test expects the interceptor to redirect /hello
     * for it, but not for a Firefox agent or for no agent at all.
     */
    static final String WECHAT = "Mozilla/5.0 (iPhone) AppleWebKit/605.1.15 Mobile/15E148 MicroMessenger/8.0.40";
    static final String HELLO = "http://localhost/hello";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private WeixinFuwuService fuwu;
    private MockMvc mvc;
    /** The browser's session with the host, kept across the redirects. */
    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * Gives the Location of the response, or null when the response is not a redirect; the
     * assertions that follow would then fail on null.
     */
    private String redirect(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(session).header("Host", "localhost").header("User-Agent", WECHAT)).andReturn().getResponse()
                .getRedirectedUrl();
    }

    @Test
    public void serviceAccountSignInGivesTheFollowersOpenidToRu() throws Exception {
        String authorize = redirect(get("/wx/service/openid/code").param("ru", HELLO + "?x=1").param("appid", APP_ID)
                .param("appsecret", APP_SECRET));
        assertTrue(authorize, authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=" + APP_ID
                + "&redirect_uri=" + URLEncoder.encode("http://localhost/wx/service/openid/getopenid?", "UTF-8")));
        assertFalse(authorize, authorize.contains(APP_SECRET));

        String callback = consent(authorize, FOLLOWER);
        assertTrue(callback, callback.startsWith("http://localhost/wx/service/openid/getopenid?"));
        // ru already has a query (?x=1), so openid is joined with & rather than ?.
        assertEquals(HELLO + "?x=1&openid=" + FOLLOWER, redirect(get(URI.create(callback))));
        // the code works once
        assertEquals(HELLO + "?x=1&openid=", redirect(get(URI.create(callback))));
        // every value of the reply comes as text
        String code = consent(authorize, FOLLOWER).replaceAll(".*[?&]code=([^&]*).*", "$1");
        // A fresh consent yields an unused code, because WeixinStandIn removed the callback's code
        // when it was first exchanged.
        assertEquals("7200", fuwu.getWXAccessTokenByCode(APP_ID, APP_SECRET, code).get("expires_in"));

        // An ru on another host must fail the request; MockMvc rethrows the controller's exception
        // wrapped in NestedServletException.
        assertThrows(NestedServletException.class, () -> redirect(get("/wx/service/openid/code")
                .param("ru", "http://elsewhere.example.com/").param("appid", APP_ID).param("appsecret", APP_SECRET)));
    }

    @Test
    public void openidRequiredHandlerIsSentThroughSignInFromWechatOnly() throws Exception {
        String signIn = redirect(get("/hello"));
        assertTrue(signIn, signIn.startsWith("http://localhost:80/wx/service/openid/code?scope=snsapi_base&appid=" + APP_ID));
        assertTrue(signIn, signIn.endsWith("&ru=" + URLEncoder.encode(HELLO, "UTF-8")));
        assertFalse(signIn, signIn.contains(APP_SECRET));

        // Chains the whole flow: sign-in URL, then authorize URL, then consent, then callback,
        // then ru with the openid.
        String ru = redirect(get(URI.create(consent(redirect(get(URI.create(signIn))), FOLLOWER))));
        assertEquals(HELLO + "?openid=" + FOLLOWER, ru);
        // Once ru carries the openid, the WeChat request reaches the handler instead of being
        // redirected again; without the WeChat agent the handler runs with openid null.
        assertEquals("hello, openid=" + FOLLOWER, mvc.perform(get(URI.create(ru)).header("User-Agent", WECHAT))
                .andReturn().getResponse().getContentAsString());
        assertEquals("hello, openid=null", mvc.perform(get("/hello").header("User-Agent", "Mozilla/5.0 Firefox/128.0"))
                .andReturn().getResponse().getContentAsString());
        assertEquals("hello, openid=null", mvc.perform(get("/hello")).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void corpSignInGivesTheMembersUseridToRu() throws Exception {
        String authorize = redirect(get("/corp/oauth/code").param("appid", CORP_ID).param("appsecret", CORP_SECRET)
                .param("ru", HELLO));
        assertFalse(authorize, authorize.contains(CORP_SECRET));
        String callback = consent(authorize, MEMBER);
        assertTrue(callback, callback.startsWith("http://localhost/corp/oauth/openid?appid=" + CORP_ID));
        // WeixinStandIn answers a corp member with UserId and no OpenId, so openid arrives as null
        // beside userid.
        assertEquals(HELLO + "?openid=null&userid=" + MEMBER, redirect(get(URI.create(callback))));
        assertThrows(NestedServletException.class, () -> redirect(get(URI.create(callback.replace(
                URLEncoder.encode(HELLO, "UTF-8"), URLEncoder.encode("http://elsewhere.example.com/", "UTF-8"))))));
    }

    @Test
    public void accessTokensComeFromTheServerOnceThenFromTheCache() throws Exception {
        // WeixinStandIn issues a new random token on every token call, so two equal results show
        // that the second came from the cache.
        String corp = corpToken();
        assertTrue(StringUtils.isNotBlank(corp));
        assertEquals(corp, corpToken());
        String service = serviceToken();
        assertTrue(StringUtils.isNotBlank(service));
        assertNotEquals(corp, service);
        assertEquals(service, serviceToken());
        // A wrong secret draws error 40013, which the cache is expected to turn into an empty
        // string.
        assertEquals("", tokens.getAccessTokenFromCache(APP_ID, "wrong", AppConstants.OfficalAcountType.ServiceNumber.getValue()));
    }
}

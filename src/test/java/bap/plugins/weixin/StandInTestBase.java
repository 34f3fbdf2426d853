/*
 * Loads the example host's Spring web context for each test class and starts WeixinStandIn before
 * it; start() runs the server at most once per JVM. The class supplies the account ids and secrets
 * that are listed in stubs/data.json, along with helpers for cached tokens and for a user's
 * consent.
 */
package bap.plugins.weixin;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.WeixinAccessTokenCache;

import example.ExampleHost;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

import stubs.WeixinStandIn;

/** The example host's context, with the stand-in for WeChat's servers running; accounts of stubs/data.json. */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = ExampleHost.class)
public abstract class StandInTestBase {

    static final String APP_ID = ExampleHost.APP_ID;
    static final String APP_SECRET = ExampleHost.APP_SECRET;
    static final String FOLLOWER = "oLiLei_8fGx2QpZ0c";
    static final String CORP_ID = "ww4a1f9c2e6b7d8301";
    static final String CORP_SECRET = "c0avD6iwxy-Ib0zAr3yO4iF1vR3yH0sQ1";
    static final String MEMBER = "zhangsan";
    static final int AGENT = 1000002;

    @Autowired
    protected WeixinAccessTokenCache tokens;

    @BeforeClass
    public static void startStandIn() throws Exception {
        WeixinStandIn.start();
    }

    String corpToken() throws Exception {
        return tokens.getAccessTokenFromCache(CORP_ID, CORP_SECRET, AppConstants.OfficalAcountType.CorpNumber.getValue());
    }

    String serviceToken() throws Exception {
        return tokens.getAccessTokenFromCache(APP_ID, APP_SECRET, AppConstants.OfficalAcountType.ServiceNumber.getValue());
    }

    /** The user consents on the authorize page: where the browser is sent next. */
    static String consent(String authorizeUrl, String user) throws Exception {
        // Drops the #wechat_redirect fragment because a fragment is never sent to the server, and
        // an appended &user would otherwise be lost inside it.
        HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl.replace("#wechat_redirect", "") + "&user=" + user)
                .openConnection();
        page.setInstanceFollowRedirects(false);
        // Redirects are not followed, so the 302's Location can be read; any other answer, such as
        // the text reply for an unknown appid, gives null.
        return page.getResponseCode() == 302 ? page.getHeaderField("Location") : null;
    }
}

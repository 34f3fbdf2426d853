/*
 * Boots the plug-in's Spring configuration inside a minimal MVC host and checks what it adds: the
 * service beans, two controller mappings each guarded by the openid interceptor, and the http
 * client and caches its beans hold once the context has started. The host only enables MVC and
 * imports WeixinApplicationContextConfig, so everything found comes from that configuration.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import bap.plugins.weixin.config.WeixinApplicationContextConfig;
import bap.plugins.weixin.controller.corp.OAuthController;
import bap.plugins.weixin.controller.fuwu.WXOpenidController;
import bap.plugins.weixin.interceptor.OpenidRequiredInterceptor;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.service.WeixinAccessTokenCache;
import bap.plugins.weixin.service.corp.CorpAnnouncementService;
import bap.plugins.weixin.service.corp.CorpGroupTicketCache;
import bap.plugins.weixin.service.corp.CorpJSTicketCache;
import bap.plugins.weixin.service.corp.CorpOAuthService;
import bap.plugins.weixin.service.corp.CorpTxlService;
import bap.plugins.weixin.service.corp.WeixinCorpService;
import bap.plugins.weixin.service.corp.app.CorpappTxlService;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;
import bap.plugins.weixin.service.message.MessageService;
import bap.plugins.weixin.service.pay.CorpTransferService;
import bap.plugins.weixin.service.pay.RedpackService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The plug-in starts in a host's Spring MVC context. */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration(classes = PluginContextTest.Host.class)
public class PluginContextTest {

    @Configuration
    @EnableWebMvc
    @Import(WeixinApplicationContextConfig.class)
    static class Host {
    }

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private RequestMappingHandlerMapping mapping;

    @Test
    public void startsWithServicesControllersInterceptorAndInitialisedClients() throws Exception {
        // getBean by type throws when no bean or more than one bean matches, so each lookup also
        // checks that exactly one bean exists per service.
        for (Class<?> service : Arrays.asList(WeixinFuwuService.class, WeixinCorpService.class, CorpOAuthService.class,
                CorpTxlService.class, CorpappTxlService.class, CorpAnnouncementService.class, MessageService.class,
                RedpackService.class, CorpTransferService.class)) {
            assertNotNull(context.getBean(service));
        }
        assertHandledBy("/wx/service/openid/code", WXOpenidController.class);
        assertHandledBy("/corp/oauth/code", OAuthController.class);

        // The fields are read by name through reflection, so renaming httpClient or cache breaks
        // this test; a non-null value shows the field was filled while the context started.
        assertNotNull(ReflectionTestUtils.getField(context.getBean(CommonInterfaceService.class), "httpClient"));
        for (Class<?> cache : Arrays.asList(WeixinAccessTokenCache.class, CorpJSTicketCache.class, CorpGroupTicketCache.class)) {
            assertNotNull(ReflectionTestUtils.getField(context.getBean(cache), "cache"));
        }
    }

    private void assertHandledBy(String path, Class<?> controller) throws Exception {
        // getHandler resolves the GET path as a real request would and returns the controller
        // method together with its interceptors; an unmapped path yields null.
        HandlerExecutionChain chain = mapping.getHandler(new MockHttpServletRequest("GET", path));
        assertEquals(controller, ((HandlerMethod) chain.getHandler()).getBeanType());
        // The chain must hold exactly one OpenidRequiredInterceptor; registering it twice would
        // make the count 2.
        assertEquals(1, Arrays.stream(chain.getInterceptors()).filter(i -> i instanceof OpenidRequiredInterceptor).count());
    }
}

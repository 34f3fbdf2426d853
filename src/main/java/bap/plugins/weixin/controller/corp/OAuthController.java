/*
 * Two-step corporate OAuth login under corp/oauth/. The code handler stores the appsecret in the
 * session, builds a callback to the openid handler carrying appid and ru, and redirects to
 * CorpOAuthService's authorization URL. The openid handler reads the secret back, gets a cached
 * access token, exchanges the code for a WXUserInfo and redirects to ru with openid and userid
 * appended. The code handler must run first in the same session because it stores that secret.
 */
package bap.plugins.weixin.controller.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.controller.fuwu.WXOpenidController;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.WeixinAccessTokenCache;
import bap.plugins.weixin.service.corp.CorpOAuthService;

import java.net.URI;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("corp/oauth/")
public class OAuthController {

    private static Logger logger = LoggerFactory.getLogger(OAuthController.class);

    @Autowired
    private CorpOAuthService corpOAuthService;
    @Autowired
    private WeixinAccessTokenCache cache;

    /**
     * 生成授权地址并跳转，未指定ru时回跳到Referer或当前主机
     */
    @RequestMapping("code")
    public String buildCode(HttpServletRequest request,
                            @RequestParam("appid") String appid,
                            @RequestParam("appsecret") String appsecret,
                            @RequestParam(name = "state", required = false) String state,
                            @RequestParam(name = "ru", required = false) String ru) {

        // Called outside the try block, so anything it throws does not reach the fallback redirect
        // below.
        WXOpenidController.checkLocalUrl(request, ru);
        try {
            String host = request.getHeader("host");
            String referer = "";
            // Keeps the secret out of the callback URL; the openid handler reads it under the same
            // prefix-plus-appid key.
            request.getSession().setAttribute(AppConstants.SESSION_APPSECRET_PREFIX + appid, appsecret);
            String redirect_uri = "http://" + host + "/corp/oauth/openid?appid=" + appid;
            if (StringUtils.isBlank(ru)) {
                referer = request.getHeader("Referer");
                if (StringUtils.isBlank(referer)) {
                    referer = "http://" + host;
                }
                ru = referer;
            }
            // Encoding keeps ru's own ? and & inside the single ru parameter.
            redirect_uri += "&ru=" + URLEncoder.encode(ru, "UTF-8");
            String codeUrl = this.corpOAuthService.getCodeUrl(appid, redirect_uri, state);

            // A blank authorization URL or an exception leads to the plain redirect to ru, with no
            // authorization step.
            if (StringUtils.isNotBlank(codeUrl)) {
                return "redirect:" + codeUrl;
            }
        } catch (Exception e) {
            logger.error("build code url error ", e);
        }

        return "redirect:" + ru;
    }

    @RequestMapping("openid")
    public String getUserid(HttpServletRequest request,
                           @RequestParam("code") String code,
                           @RequestParam("appid") String appid,
                           @RequestParam("ru") String ru) {
        WXOpenidController.checkLocalUrl(request, ru);
        try {
            // Null if this session never went through the code handler for this appid.
            String appsecret = (String) request.getSession().getAttribute(AppConstants.SESSION_APPSECRET_PREFIX + appid);
            // Account type 3 (CorpNumber) selects the corporate token used to exchange the code.
            WXUserInfo user = this.corpOAuthService.getUseridByCode(this.cache.getAccessTokenFromCache(appid, appsecret, AppConstants.OfficalAcountType.CorpNumber.getValue()), code);
            if (StringUtils.isNotBlank(ru)) {
                URI uri = new URI(ru);
                if (StringUtils.isNotBlank(uri.getQuery())) {
                    ru += "&openid=" + user.getOpenid() + "&userid=" + user.getUserid();
                }
                else {
                    ru += "?openid=" + user.getOpenid() + "&userid=" + user.getUserid();
                }
            }
            return "redirect:" + ru;
        } catch (Exception e){
            // Any exception, including a URISyntaxException from parsing ru, still redirects to
            // ru, but with no ids appended.
            logger.error("get openid or userid error ", e);
            return "redirect:" + ru;
        }
    }
}

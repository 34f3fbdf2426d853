/*
 * Obtains a user's openid in two redirects that share one HTTP session. The /code handler
 * optionally stores an app secret in the session under a per-appid key. It then builds a callback
 * URL to /getopenid on the requesting host, carrying appid and the URL-encoded ru, and redirects
 * to the authorization URL the service returns. The /getopenid handler reads that secret back,
 * exchanges the code for a response map and redirects to ru with the openid appended. Both
 * handlers reject a non-blank ru that does not point at this server before doing anything else.
 */
package bap.plugins.weixin.controller.fuwu;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/wx/service/openid")
public class WXOpenidController {

	private static Logger logger = LoggerFactory.getLogger(WXOpenidController.class);

	@Autowired
	private WeixinFuwuService weixinFuwuService;

	@RequestMapping(value="/code", method= RequestMethod.GET)
	public String wxCode(HttpServletRequest request,
			@RequestParam("ru") String ru,
			@RequestParam(value="scope", defaultValue="snsapi_base") String scope,
			@RequestParam("appid") String appid,
			@RequestParam(value="appsecret", required=false) String appsecret
			) throws UnsupportedEncodingException {

		// Runs first, so a foreign ru throws IllegalArgumentException before the session is
		// touched or any redirect is built.
		checkLocalUrl(request, ru);

		String host = request.getHeader("host");

		// Only a non-blank appsecret is stored, so a call without one keeps whatever secret an
		// earlier request left for the same appid.
		if (StringUtils.isNotBlank(appsecret)) {
			request.getSession().setAttribute(AppConstants.SESSION_APPSECRET_PREFIX + appid, appsecret);
		}
		// ru is URL-encoded so that its own ? and & stay inside the single ru parameter of the
		// callback.
		String redirect_uri = "http://" + host + "/wx/service/openid/getopenid?appid=" + appid;
		if(StringUtils.isNotBlank(ru)) {
			redirect_uri += ("&ru=" + URLEncoder.encode(ru, "UTF-8"));
		}
		String url = weixinFuwuService.getWXCode(appid, redirect_uri, scope, "");
		logger.info("wx service get code url is ：："+url);

		if(StringUtils.isNotBlank(url)){
			return "redirect:" + url;
		}

		// Reached when the service yields a blank URL; the user goes straight back to ru without
		// an openid.
		return "redirect:" + ru;
	}


	@RequestMapping(value = "/getopenid")
	public String getWxAccesstokenByCode(HttpServletRequest request,
			@RequestParam("code") final String code,
			@RequestParam("ru") String ru,
			@RequestParam("appid") final String appid
			) throws UnsupportedEncodingException, URISyntaxException {

		checkLocalUrl(request, ru);

		String openid = "";
		// Null unless this session earlier stored a secret for this appid, either through /code or
		// through the interceptor.
		String appsecret = (String) request.getSession().getAttribute(AppConstants.SESSION_APPSECRET_PREFIX + appid);

		Map<String, String> rspMap = weixinFuwuService.getWXAccessTokenByCode(appid, appsecret, code);

		// When the map is null or has no openid, openid stays the empty string and the redirect
		// still happens.
		if(rspMap != null && rspMap.get("openid")!=null) {
			openid = rspMap.get("openid");
		}

		if (StringUtils.isNotBlank(ru)) {
			URI uri = new URI(ru);
			// Example: ru "/home?a=1" becomes "/home?a=1&openid=X", while "/home" becomes
			// "/home?openid=X".
			if (StringUtils.isNotBlank(uri.getQuery())) {
				ru += ("&openid=" + openid);
			}else{
				ru += ("?openid=" + openid);
			}

		}

		return "redirect:" + ru;
	}

	/**
	 * A given ru must point to this host; otherwise the sign-in is refused.
	 */
	public static void checkLocalUrl(HttpServletRequest request, String ru) {
		// A blank ru is accepted without any check.
		if (StringUtils.isNotBlank(ru) && !isLocalUrl(request, ru)) {
			throw new IllegalArgumentException("Invalid ru parameter");
		}
	}

	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			if (uri.getRawAuthority() == null) {
				return scheme == null;
			}
			return uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}

/*
 * Runs a two-step browser redirect flow that obtains a WeChat service-account openid and hands it
 * back to a caller-supplied return address. The /code handler saves the optional appsecret in the
 * HTTP session under a key derived from appid, then sends the browser to the authorization URL
 * with /getopenid on this host as the callback. The /getopenid handler reads that session value
 * back, exchanges the code, and appends openid to ru, so both requests must share one session.
 */
package bap.plugins.weixin.controller;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.fuwu.WeixinFuwuService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 用于获取微信服务号openid的控制器
 */
@Controller
@RequestMapping("/wx/service/openid")
public class WXOpenidController {
	private static Logger logger = LoggerFactory.getLogger(WXOpenidController.class);
	@Autowired
	private WeixinFuwuService weixinFuwuService;

	/**
	 * @Description 跳转微信服务号获取code的url
	 * @param ru 既redirect uri，应当编码过
	 * @param scope 授权类型不能为空，目前支持snsapi_base和snsapi_userinfo
	 * @param appid 微信服务号的APP_ID
	 * @param appsecret 微信服务号的APP_SECRET
	 */
	@RequestMapping(value="/code",method=RequestMethod.GET)
	public String wxCode(HttpServletRequest request, HttpServletResponse response,
			@RequestParam("ru") String ru,
			@RequestParam(value="scope",defaultValue="snsapi_base") String scope,
			@RequestParam("appid") String appid,
			@RequestParam(value="appsecret",required=false) String appsecret) throws UnsupportedEncodingException {
		// The ru check runs before anything is stored or redirected.
		bap.plugins.weixin.controller.fuwu.WXOpenidController.checkLocalUrl(request, ru);
		String host = request.getServerName();
		if(StringUtils.isNotBlank(appsecret)){
			request.getSession().setAttribute(AppConstants.SESSION_APPSECRET_PREFIX+appid, appsecret);
		}
		// The callback always uses plain http and the current server name; ru is percent-encoded
		// so its own query survives as one parameter.
		String redirect_uri = "http://"+host+"/wx/service/openid/getopenid?appid="+appid;
		if(StringUtils.isNotBlank(ru)){
			redirect_uri += "&ru="+URLEncoder.encode(ru, "UTF-8");
		}
		
		// The last argument is passed as an empty string.
		String url = weixinFuwuService.getWXCode(appid,redirect_uri, scope, "");
		// 日志中隐藏appsecret
		String loggedUrl = (url != null && StringUtils.isNotBlank(appsecret)) ? url.replace(appsecret, "***") : url;
		logger.info("wx service get code url is：："+loggedUrl);
		if(StringUtils.isNotBlank(url)){
			return "redirect:"+url;
		}
		// If no authorization URL comes back, the user goes straight to ru without an openid.
		return "redirect:"+ru;
	}
	
	/**
	 * @Description 根据code获取微信access_token，并将openid附加到ru后跳转
	 * @return 附带openid参数的重定向地址
	 */
	@RequestMapping("/getopenid")
	public String getWxAccesstokenByCode(HttpServletRequest request,
											@RequestParam("code") String code,
											@RequestParam("ru") String ru,
											@RequestParam("appid") String appid) throws UnsupportedEncodingException, URISyntaxException{
		bap.plugins.weixin.controller.fuwu.WXOpenidController.checkLocalUrl(request, ru);
		String openid="";
		// Null if /code was not called with an appsecret in this session.
		String appsecret=(String) request.getSession().getAttribute(AppConstants.SESSION_APPSECRET_PREFIX+appid);
		Map<String,String> rspMap = weixinFuwuService.getWXAccessTokenByCode(appid, appsecret, code);
		if(rspMap!=null && rspMap.get("openid")!=null){
			openid = rspMap.get("openid");
		}
		if(StringUtils.isNotBlank(ru)){
			URI uri = new URI(ru);
			// Picks the separator: "/a?x=1" becomes "/a?x=1&openid=o1", and "/a" becomes
			// "/a?openid=o1".
			if(StringUtils.isNotBlank(uri.getQuery())){
				ru += "&openid="+openid;
			}else{
				ru += "?openid="+openid;
			}
		}
		return "redirect:"+ru;
	}
	
}

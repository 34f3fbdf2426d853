/*
 * Handles corporate OAuth identity. getCodeUrl builds the authorization link a browser is sent to,
 * and getUseridByCode exchanges the code returned on the redirect for the member's userid or
 * openid. The other two methods convert between userid and openid by POSTing a small JSON body.
 * All remote calls go through CommonInterfaceService with the access token as a query parameter,
 * and failures come back as null.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 微信企业中oauth service
 *
 */
@Service
public class CorpOAuthService {

	private static final Logger logger = LoggerFactory
			.getLogger(CorpOAuthService.class);

	@Autowired
	private CommonInterfaceService commonInterfaceService;

	/**
	 * 构造OAuth连接url,用于用户身份验证登录，使用 snsapi_base 静默授权
	 * 
	 * @param appId
	 * @param redirect_uri
	 * @param state
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String getCodeUrl(String appId, String redirect_uri, String state)
			throws UnsupportedEncodingException {

		String oauthUrl = null;

		// A blank appId or redirect_uri returns null without building anything, and a blank state
		// becomes the literal STATE.
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(redirect_uri)) {
			return oauthUrl;
		}

		state = StringUtils.isBlank(state) ? "STATE" : state;

		// Only redirect_uri is percent-encoded, so /cb?a=1 becomes %2Fcb%3Fa%3D1. state is
		// appended as given.
		oauthUrl = "https://open.weixin.qq.com/connect/oauth2/authorize?" + "appid="
				+ appId + "&redirect_uri="
				+ URLEncoder.encode(redirect_uri, "UTF-8")
				+ "&response_type=code&" + "scope=snsapi_base&state=" + state
				+ "#wechat_redirect";

		return oauthUrl;
	}

	/**
	 * 根据code调用微信接口，获取成员userid
	 * 
	 * @param access_token
	 * @param code
	 * @return
	 */
	public WXUserInfo getUseridByCode(String access_token, String code) {
		Map<String, String> params = new ImmutableMap.Builder<String, String>()
				.put("access_token", access_token).put("code", code).build();
		JsonObject json = commonInterfaceService.getJson(
				AppConstants.CORP_GET_USERID_BY_CODE_URL, params);
		if (json != null) {
			// Success is errcode 0, or errcode absent.
			if (json.get("errcode") == null || json.get("errcode").getAsInt() == 0) {
				WXUserInfo user = new WXUserInfo();
				// The reply keys are capitalized UserId and OpenId. Either may be missing, so the
				// returned object can have only one of the two fields set, or neither.
				if (json.get("UserId") != null) {
					user.setUserid(json.get("UserId").getAsString());
				}
				if (json.get("OpenId") != null) {
					user.setOpenid(json.get("OpenId").getAsString());
				}
				return user;
			}
		}
		return null;
	}

	/**
	 * 将user_id转换成openid
	 * 
	 * @param access_token
	 * @param userid
	 * @param agentid
	 * @return
	 */
	public String getOpenidByUserid(String access_token, String userid, int agentid) {
		Map<String, String> params = new ImmutableMap.Builder<String, String>()
				.put("access_token", access_token).build();
		JsonObject json = new JsonObject();
		json.addProperty("userid", userid);
		// agentid is sent only when positive, so 0 or a negative value leaves it out of the body.
		if (agentid > 0) {
			json.addProperty("agentid",agentid);
		}
		JsonObject jsonByPost = commonInterfaceService.getJsonByPost(
				AppConstants.CORP_GET_OPENID_BY_USERID_URL, params,
				json.toString());
		// Returns the openid only on errcode 0. A null reply or any other code gives null.
		if ((jsonByPost != null)
				&& (jsonByPost.get("errcode").getAsInt() == 0))
			return jsonByPost.get("openid").getAsString();
		return null;
	}

	/**
	 * 将openId转换成user_id
	 * @param access_token
	 * @param openid
	 * @return
	 */
	public String getUseridByOpenid(String access_token,String openid) {
		Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token",
				access_token).build();
		JsonObject res = commonInterfaceService.getJsonByPost(
				AppConstants.CORP_GET_USERID_BY_OPENID_URL, params,
				JsonUtil.buildJsonStr("openid",openid));
		// Same success rule as the userid-to-openid conversion. The request body is a single
		// openid field.
		if ((res != null)
				&& (res.get("errcode").getAsInt() == 0))
			return res.get("userid").getAsString();
		return null;
	}
}

/*
 * Fetches JS-SDK tickets from the corporate API using an access token. Both methods send a GET
 * through CommonInterfaceService and return the ticket string, or an empty string on failure. They
 * differ only in URL and in the group call's extra type=contact parameter.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.CommonInterfaceService;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业jsSDK service
 * 
 *
 */
@Service
public class CorpJSSDKService {

	@Autowired
	private CommonInterfaceService commonInterfaceService;

	/**
	 * 获取jsapiticket
	 * 
	 * @param access_token
	 * @return
	 */
	public String getJsapiTicket(String access_token) {
		String ticket = "";
		Map<String, String> params = new ImmutableMap.Builder<String, String>()
				.put("access_token", access_token).build();
		JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_JSSDK_GET_TICKET_URL,
				params);
		// Success needs a non-null reply with errcode 0. Any other errcode leaves the empty-string
		// result, which the ticket caches treat as a miss and drop.
		if (json != null && json.get("errcode").getAsInt() == 0) {
			ticket = json.get("ticket").getAsString();
		}
		return ticket;
	}

	/**
	 * 获取群 ticket（type=contact），失败时返回空串
	 * 
	 * @param access_token
	 * @return
	 */
	public String getGroupTicket(String access_token) {
		String ticket = "";
		Map<String, String> params = new ImmutableMap.Builder<String, String>()
				.put("access_token", access_token).put("type", "contact").build();
		JsonObject json = commonInterfaceService
				.getJson(AppConstants.CORP_GROUP_JSSDK_GET_TICKET_URL, params);
		if (json != null && json.get("errcode").getAsInt() == 0) {
			ticket = json.get("ticket").getAsString();
		}
		return ticket;
	}
}

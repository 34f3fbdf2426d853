/*
 * Wraps the enterprise WeChat calls for obtaining an access token, listing agents, and creating,
 * reading and deleting an agent's menu. Each method builds an immutable parameter map and
 * delegates to CommonInterfaceService. The string from getAccessToken is the access_token the
 * other methods take. Each method reports failure in its own way: an empty token string, an empty
 * list, null or the raw response, or false.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.WXAgentInfo;
import bap.plugins.weixin.domain.menu.WXMenu;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业微信API(除通讯录管理和消息管理)，处理service
 *
 */
@Service
public class WeixinCorpService {

    private static final Logger logger = LoggerFactory.getLogger(WeixinCorpService.class);


    @Autowired
    private CommonInterfaceService commonInterfaceService;

    /**
     * 获取企业微信凭证
     * @param pubId
     * @param secret
     * @return
     */
    public String getAccessToken(String pubId, String secret)  throws IOException {

        // Guava's ImmutableMap rejects null values, so a null pubId or secret throws
        // NullPointerException here.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("corpid", pubId)
                .put("corpsecret", secret).build();

        JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_GET_ACCESS_TOKEN_URL, params);
        // Starts as "", so a null response and a reply without access_token both return an empty
        // string; only the second case is logged.
        String accesstoken = "";
        if(json != null) {
            if (json.has("access_token")) {
                accesstoken = json.get("access_token").getAsString();
            }

            if (StringUtils.isBlank(accesstoken)) {
                logger.info("get access_token failed from weixin and corpid = " + pubId);
            }
        }

        return accesstoken;

    }

    /**
     * 获取应用列表
     * @return
     */
    public List<WXAgentInfo> getAgents(String access_token)  {

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();

        JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_GET_AGENTS_URL, params);
        if(json != null && json.get("errcode").getAsInt() == 0) {
            return JsonUtil.parseJson(json.get("agentlist").getAsJsonArray().toString(), new TypeToken<List<WXAgentInfo>>() {
            }.getType());

        }

        logger.info("get agents error " + json);

        // Immutable empty list on a null response or a non-zero errcode.
        return Collections.emptyList();
    }

    /**
     * 创建企业微信菜单
     * @param access_token
     * @param agentid
     * @param menu
     * @return
     */
    public JsonObject createMenu(String access_token, String agentid, String menu) {
        // A blank menu string returns null without a request. Otherwise the menu text is posted
        // unchanged as the body, and the raw response, possibly null, goes back to the caller,
        // which must inspect errcode itself.
        if(StringUtils.isBlank(menu)) return null;

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token)
                .put("agentid",agentid)
                .build();
        JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_CREATE_MENU_URL, params, menu);


        return jsonByPost;

    }


    /**
     * 删除企业微信菜单
     * @param access_token
     * @param agentid
     * @return
     */
    public boolean delMenu(String access_token, String agentid) {

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token)
                .put("agentid",agentid)
                .build();

        JsonObject jsonByGet = commonInterfaceService.getJson(AppConstants.CORP_DEL_MENU_URL, params);

        // Failures return false without logging.
        if(jsonByGet != null && jsonByGet.get("errcode").getAsInt() == 0) {
            return true;
        }
      return false;
    }


    /**
     * 获取企业微信菜单
     * @param access_token
     * @param agentid
     * @return
     */
    public List<WXMenu> getMenu(String access_token, String agentid) {

        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token)
                .put("agentid",agentid)
                .build();
        JsonObject jsonByGet = commonInterfaceService.getJson(AppConstants.CORP_GET_MENU_URL, params);

        // Success is judged by the presence of button, not by errcode; the array is mapped
        // straight to WXMenu objects.
        if(jsonByGet != null && jsonByGet.get("button") != null) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            JsonArray button = jsonByGet.get("button").getAsJsonArray();
            return gson.fromJson(button,new TypeToken<List<WXMenu>>(){}.getType());
        }
        // ListUtils.EMPTY_LIST is immutable; it is returned when the request fails or gives no menu.
        return ListUtils.EMPTY_LIST;
    }


}

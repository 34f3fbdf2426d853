/*
 * Wraps the official-account HTTP API. It fetches access tokens, sends template messages, reads
 * user profiles, builds the OAuth authorization URL and exchanges its code, manages default and
 * conditional menus, and lists user groups. Most methods put access_token into a query map and
 * delegate the request to CommonInterfaceService, then inspect the returned JsonObject. Some treat
 * an errcode of 0 as success, others the absence of errcode, and some return the raw response
 * unchecked. getMenuById, getDefaultMenu and getConditionalMenu all read the map that getMenu
 * builds under the keys "default" and "conditional". Errors are logged at info level and mapped to
 * empty strings, null, false, empty collections or an error JSON string.
 */
package bap.plugins.weixin.service.fuwu;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.menu.MenuInfo;
import bap.plugins.weixin.domain.user.GroupInfo;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class WeixinFuwuService {

    private static final Logger logger = LoggerFactory.getLogger(WeixinFuwuService.class);
    /**
     * Performs every HTTP call in this class and returns the parsed JSON response, or null when no
     * response was obtained; injected by Spring.
     */
    @Autowired
    private CommonInterfaceService commonInterfaceService;

    /**
     * 获取accessToken
     */
    public String getAccessToken(String pubId, String secret) throws IOException {

        // pubId is sent as appid with the client_credential grant.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("grant_type", "client_credential")
                .put("appid", pubId)
                .put("secret", secret)
                .build();
        JsonObject json = commonInterfaceService.getJson(AppConstants.GET_ACCESS_TOKEN_URL, params);
        // Starts as "" so the method returns an empty string, not null, when the call fails or the
        // response lacks access_token. It logs only when a response arrived.
        String accesstoken = "";
        if (json != null) {
            if (json.get("access_token") != null) {
                accesstoken = json.get("access_token").getAsString();
            }
            if (StringUtils.isBlank(accesstoken)) {
                logger.info("get access_token failed from weixin and appid = " + pubId);
            }
        }
        return accesstoken;
    }

    public String sendTemplateMsg(String access_token, String openId, String templateId, String url, Map<String, String> dataMap) {
        // The body is {touser, template_id, optional url, optional data}; url and data are left
        // out when blank or empty.
        JsonObject root = new JsonObject();
        root.addProperty("touser", openId);
        root.addProperty("template_id", templateId);
        if (StringUtils.isNotBlank(url)) {
            root.addProperty("url", url);
        }
        if (MapUtils.isNotEmpty(dataMap)) {
            JsonObject data = new JsonObject();
            //{"first":{"value":"%s","color":"#173177"}
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                // String.valueOf turns a null map value into the text "null". For example, an
                // entry first→"Hi" becomes data.first with value "Hi" and the fixed colour. The
                // pair passes through JsonUtil.buildJson and JsonUtil.parseString to become the
                // element added under the key.
                data.add(String.valueOf(entry.getKey()), JsonUtil.parseString(JsonUtil.buildJson(new ImmutableMap.Builder<String, String>().put("value", String.valueOf(entry.getValue())).put("color", "#173177").build())));
            }
            root.add("data", data);
        }
        Gson gson = new Gson();
        Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token).build();
        JsonObject json = commonInterfaceService.getJsonByPost(AppConstants.SEND_TEMPLATE_MSG_URL, params, gson.toJson(root));
        if (json != null) {
            // The raw response is returned as a string whatever its errcode, so callers must check
            // errcode themselves.
            return gson.toJson(json);
        }
        // This error string stands in only when no response was obtained at all.
        return JsonUtil.buildJsonStr(-1, "error");
    }

    /**
     * 获取用户资料
     */
    public WXUserInfo getUserInfo(String accessToken, String openid) {
        WXUserInfo wxUserInfo = null;
        // Returns null on a blank token or openid, on a failed call, or when the response carries
        // an errcode.
        if (StringUtils.isNotBlank(accessToken) && StringUtils.isNotBlank(openid)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", accessToken).
                            put("openid", openid).put("lang", "zh_CN").build();
            JsonObject json = commonInterfaceService.getJson(AppConstants.GET_USER_INFO, params);
            // Success here is the absence of errcode; the language is fixed to zh_CN.
            if (json != null && json.get("errcode") == null) {
                Gson gson = new Gson();
                // The whole response is bound to WXUserInfo by field name, so only keys matching
                // its fields are kept.
                wxUserInfo = gson.fromJson(json.toString(), WXUserInfo.class);
            } else {
                logger.info("get user from weixin error " + json);
            }
        }
        return wxUserInfo;
    }

    public String getWXCode(String appid, String redirect_uri, String scope, String state) throws UnsupportedEncodingException {
        // Builds the authorization redirect URL and returns null when appid, redirect_uri or scope
        // is blank. A blank state becomes "STATE".
        if (StringUtils.isBlank(appid) || StringUtils.isBlank(redirect_uri) || StringUtils.isBlank(scope)) {
            return null;
        }
        if (StringUtils.isBlank(state)) {
            state = "STATE";
        }
        ImmutableMap<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("appid", appid).put("redirect_uri", URLEncoder.encode(redirect_uri, "UTF-8"))
                .put("scope", scope).put("state", state).build();
        UriComponents uriComponents =
                UriComponentsBuilder.fromUriString(AppConstants.BUILD_OPENID_CODE_URL).build();
        UriComponents expandedComponents = uriComponents.expand(params);
        return expandedComponents.toUriString();
    }

    public Map<String, String> getWXAccessTokenByCode(String appid, String appkey, String code) {
        Map<String, String> objMap = null;
        // Returns null without a request when any argument is blank.
        if (StringUtils.isBlank(appid) || StringUtils.isBlank(appkey) || StringUtils.isBlank(code)) {
            return objMap;
        }
        Map<String, String> params = new ImmutableMap.Builder<String, String>().put("appid", appid).put("secret", appkey).put("code", code).put("grant_type", "authorization_code").build();
        // All parameters travel in the query; the POST body is empty. The response, possibly null,
        // is flattened to a string map by JsonUtil.parseJson2Map.
        JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.GET_ACCESSTOKEN_BY_CODE, params, "");
        return JsonUtil.parseJson2Map(jsonByPost);
    }

    /**
     * 创建微信菜单
     */
    public JsonObject createMenu(String access_token, String menu) {
        // A blank menu definition returns null without a request. Otherwise the raw response comes
        // back unchecked and callers must inspect errcode.
        if (StringUtils.isBlank(menu)) {
            return null;
        }
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();
        JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CREATE_MENU_URL, params,
                menu
        );
        return jsonByPost;
    }

    /**
     * 删除微信菜单
     */
    public boolean delMenu(String access_token) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();
        JsonObject jsonByGet = commonInterfaceService.getJson(AppConstants.DEL_MENU_URL,
                params
        );
        // Only an errcode of 0 counts as deleted; a null response is logged and reported as false.
        if (jsonByGet != null && jsonByGet.get("errcode").getAsInt() == 0) {
            return true;
        } else {
            logger.info("del menu error " + jsonByGet);
            return false;
        }
    }

    /**
     * 查询微信自定义菜单
     */
    public Map<String, Object> getMenu(String access_token) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();
        JsonObject jsonByGet = commonInterfaceService.getJson(AppConstants.GET_MENU_URL, params);
        // Stays empty when the call fails or the response carries an errcode.
        Map<String, Object> map = new HashMap<>();

        if (jsonByGet != null && jsonByGet.get("errcode") == null) {
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            // The result is discarded; this line only throws when menu or its button array is
            // missing or of another JSON type.
            jsonByGet.get("menu").getAsJsonObject().get("button").getAsJsonArray();
            MenuInfo menu = gson.fromJson(jsonByGet.get("menu"), MenuInfo.class);
            map.put("default", menu);
            if (jsonByGet.get("conditionalmenu") != null) {
                JsonArray conditionalMenus = jsonByGet.get("conditionalmenu").getAsJsonArray();
                List<MenuInfo> conditions = gson.fromJson(conditionalMenus, new TypeToken<List<MenuInfo>>() {
                }.getType());
                // The "conditional" key exists only when the response lists conditional menus.
                // Callers reading it must allow for null.
                map.put("conditional", conditions);
            }
        }
        return map;
    }

    /**
     * The default menu has a menuid only while conditional menus exist; null when no menu has the
     * id. uniqueIndex throws on duplicate menuids.
     */
    public MenuInfo getMenuById(final Long menuid,String access_token){
        Map<String, Object> map = getMenu(access_token);
        ArrayList<MenuInfo> menus = Lists.newArrayList();
        MenuInfo defaultMenu = (MenuInfo) map.get("default");
        // A default menu without a menuid is skipped, so a lookup for it returns null rather than
        // colliding.
        if (defaultMenu != null && defaultMenu.getMenuid() != null) {
            menus.add(defaultMenu);
        }
        if (map.get("conditional") != null) {
            menus.addAll((List<MenuInfo>) map.get("conditional"));
        }
        // uniqueIndex builds an immutable map, which also rejects a null menuid from a conditional
        // menu with an exception.
        Map<Long, MenuInfo> menusById = Maps.uniqueIndex(menus, new Function<MenuInfo, Long>() {
            @Override
            public Long apply(MenuInfo input) {
                return input.getMenuid();
            }
        });
        return menusById.get(menuid);
    }

    public MenuInfo getDefaultMenu(String access_token) {
        // Null when the menu query failed or returned an errcode.
        return (MenuInfo) getMenu(access_token).get("default");
    }

    public List<MenuInfo> getConditionalMenu(String access_token) {
        // Null when there are no conditional menus or the query failed.
        return (List<MenuInfo>) getMenu(access_token).get("conditional");
    }

    public JsonObject createConditionalMenu(String access_token, String menu) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();
        // A blank menu returns null without a request. Success is the absence of errcode, and then
        // the full response is returned.
        if (StringUtils.isNotBlank(menu)) {
            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CREATE_CONDITIONAL_MENU_URL, params, menu);
            if (jsonByPost != null && jsonByPost.get("errcode") == null) {
                return jsonByPost;
            }
            logger.info("createConditionalMenu error " + jsonByPost);
        }
        return null;
    }

    public boolean delConditionalMenu(String access_token, Long menuId) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token).build();
        // A menuId that is not positive returns false without a request. A positive id is passed
        // to JsonUtil.buildJsonStr under menuid as its decimal text, so 123 is sent as "123".
        if (menuId > 0) {
            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.DEL_CONDITIONAL_MENU_URL, params, JsonUtil.buildJsonStr("menuid", menuId.toString()));
            // Only an errcode of 0 counts as deleted; any other result is logged with the menuid.
            if (jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            }
            logger.info("delConditionalMenu error menuid==" + menuId + "\t" + "result=" + jsonByPost);
        }
        return false;

    }

    /**
     * 获取用户的用户组信息
     */
    public List<GroupInfo> getGroups(String accessToken) {
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", accessToken).build();
        JsonObject json = commonInterfaceService.getJson(AppConstants.GET_GROUP_LIST_URL, params);
        // Success is judged by the presence of the groups array, not by errcode. Each array entry
        // is bound to a GroupInfo.
        if (json != null && json.get("groups") != null) {
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            JsonArray button = json.get("groups").getAsJsonArray();
            return gson.fromJson(button, new TypeToken<List<GroupInfo>>() {
            }.getType());
        }
        logger.info("not found group " + json);
        // The fallback is an immutable empty list, so callers must not add to it.
        return Collections.emptyList();
    }
}

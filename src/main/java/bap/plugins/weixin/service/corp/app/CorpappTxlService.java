/*
 * Wraps the enterprise-app contact-list endpoints for creating, reading, updating and deleting
 * users and for listing a department's members. Each public method checks its arguments, builds a
 * query map carrying access_token (plus userid or department parameters), and sends a GET or POST
 * through the injected CommonInterfaceService. A response whose errcode is 0 counts as success.
 * Read operations turn each returned user object into a WXUserInfo through parseUser. Reported
 * failures are logged at info level and surface as false, null or an empty list.
 */
package bap.plugins.weixin.service.corp.app;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.service.WXUserBuilder;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CorpappTxlService {
    private static final Logger logger = LoggerFactory.getLogger(CorpappTxlService.class);
    /**
     * Performs every HTTP call in this class and hands back the parsed JSON response, or null when
     * no response was obtained; injected by Spring.
     */
    @Autowired
    private CommonInterfaceService commonInterfaceService;

    /**
     * Makes no request and returns false unless the token is non-blank and the user has a userid,
     * name, mobile and at least one department.
     */
    public boolean createUser(String access_token, WXUserInfo user) {
        if (StringUtils.isNotBlank(access_token)) {
            if (user == null || StringUtils.isBlank(user.getUserid()) || StringUtils.isBlank(user.getName()) || StringUtils
                    .isBlank(user.getMobile()) || CollectionUtils.isEmpty(user.getDepartment())) {
                logger.info("corp app create user error ,param error");
                return false;
            }
            Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token)
                    .build();
            // The whole WXUserInfo becomes the POST body, so its field names are the JSON keys; a
            // default Gson omits null fields from the output.
            Gson gson = new GsonBuilder().create();
            String req = gson.toJson(user);
            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_APP_TXL_CREATE_USER_URL, params, req);
            // A null response (failed call) falls to the logging branch, so false covers both
            // transport and remote errors.
            if (jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            } else {
                logger.info("corp app create user error " + jsonByPost);
                return false;
            }
        }
        // A blank token lands here and returns false without writing any log entry.
        return false;
    }

    /**
     * GETs one member by userid and returns null when either argument is blank or errcode is
     * non-zero; otherwise the user is built from the top-level response object.
     */
    public WXUserInfo getUser(String access_token, String userid) {
        if (StringUtils.isNotBlank(access_token) && StringUtils.isNotBlank(userid)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token)
                    .put("userid", userid).build();
            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_APP_TXL_GET_USER_URL, params);
            if (json != null && json.get("errcode").getAsInt() == 0) {
                return parseUser(json);
            } else {
                logger.info("corp app get user fail " + json);
            }
        }
        return null;
    }

    public boolean updateUser(String access_token, WXUserInfo user) {
        // Unlike createUser, no field of user is checked here; the serialized user is POSTed
        // exactly as Gson renders it.
        if (StringUtils.isNotBlank(access_token) && user != null) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token)
                    .build();
            Gson gson = new GsonBuilder().create();
            String req = gson.toJson(user);
            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_APP_TXL_UPDATE_USER_URL, params, req);
            if (jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            } else {
                logger.info("corp app updateUser fail "+jsonByPost);
            }
        }
        return false;
    }

    public boolean delUser(String access_token, String userid) {
        if (StringUtils.isNotBlank(access_token) && StringUtils.isNotBlank(userid)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token)
                    .put("userid", userid).build();
            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_APP_TXL_DELETE_USER_URL, params);
            // errcode is read with -1 as its fallback, so only an explicit errcode of 0 counts as
            // a successful delete.
            if (json != null && JsonUtil.getInt(json, "errcode", -1) == 0) {
                return true;
            } else {
                logger.info("corp app delUser fail cause " + json);
            }
        }
        // Also reached after a remote failure, so a failed call is logged twice: first with the
        // response, then with this param-error line.
        logger.info("corp app delUser fail cause param error");
        return false;
    }

    /**
     * The body holds the ids under useridlist, for example {"useridlist": ["a","b"]}.
     */
    public boolean batchDelUser(String access_token, List<String> userids) {
        // An empty or null id list returns false without any request.
        if (StringUtils.isNotBlank(access_token) && CollectionUtils.isNotEmpty(userids)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token", access_token)
                    .build();
            // The TypeToken keeps the element type, so the ids become a JSON array of strings
            // before JsonUtil.buildJson wraps it.
            JsonElement jsonElement = new Gson().toJsonTree(userids, new TypeToken<List<String>>() {
            }.getType());
            JsonObject json = commonInterfaceService.getJsonByPost(AppConstants.CORP_APP_TXL_BATCH_DELETE_USER_URL, params,
                    JsonUtil.buildJson("useridlist", jsonElement).toString());
            if (json != null && JsonUtil.getInt(json, "errcode", -1) == 0) {
                return true;
            } else {
                logger.info("corp app delUser fail cause " + json);
            }
        }
        // As in delUser, a remote failure also falls through to this param-error log line.
        logger.info("corp app delUser fail cause param error");
        return false;
    }

    /**
     * Always returns a mutable list. It is empty when the token is blank, departmentId is not
     * positive, the call fails or the response has no userlist.
     */
    public List<WXUserInfo> getUserOfDepartment(String access_token, Integer departmentId, Integer fetch_child) {
        List<WXUserInfo> users = Lists.newArrayList();
        if (StringUtils.isNotBlank(access_token) && departmentId > 0) {
            ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).put("department_id", departmentId.toString());
            // fetch_child is sent only when supplied, so a null leaves that choice to the remote
            // default.
            if (fetch_child != null) {
                params.put("fetch_child", fetch_child.toString());
            }
            JsonObject json = commonInterfaceService
                    .getJson(AppConstants.CORP_APP_TXL_GET_USER_OF_DEPARTMENT_URL, params.build());
            if (json != null && JsonUtil.getInt(json, "errcode", -1) == 0 && json.get("userlist") != null) {
                JsonArray userlist = json.get("userlist").getAsJsonArray();
                // Each array element must be a JSON object; every element goes through parseUser
                // in order.
                for (int i = 0; i < userlist.size(); i++) {
                    users.add(parseUser(userlist.get(i).getAsJsonObject()));
                }
            }
        }
        return users;
    }

    /**
     * Renames remote keys onto WXUserInfo: gender goes to sex and avatar to headimgurl. String
     * fields are given "" as their fallback and isleader and hide_mobile are given 0. department
     * is read as a List<Integer> through JsonUtil.getRaw.
     */
    private WXUserInfo parseUser(JsonObject json) {
        return WXUserBuilder.newBuilder().setName(JsonUtil.getString(json, "name", "")).setUserid(JsonUtil.getString(json, "userid", ""))
                .setDepartment((List<Integer>) JsonUtil.getRaw(json, "department", new TypeToken<List<Integer>>() {
                }))
                .setPosition(JsonUtil.getString(json, "position", "")).setMobile(JsonUtil.getString(json, "mobile", ""))
                .setSex(JsonUtil.getString(json, "gender", "")).setEmail(JsonUtil.getString(json, "email", ""))
                .setHeadimgurl(JsonUtil.getString(json, "avatar", ""))
                .setTelephone(JsonUtil.getString(json, "telephone", ""))
                .setEnglish_name(JsonUtil.getString(json, "english_name", ""))
                .setIsleader(JsonUtil.getInt(json, "isleader", 0))
                .setHide_mobile(JsonUtil.getInt(json, "hide_mobile", 0))
                .build();
    }
}

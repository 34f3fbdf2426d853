/*
 * Wraps the enterprise WeChat contacts endpoints for departments and members. Each public method
 * checks its required arguments and builds an immutable parameter map holding the access token,
 * plus any id. Where needed it also builds a Gson JsonObject body, then hands everything to the
 * injected CommonInterfaceService. A call counts as successful only when a response comes back
 * with errcode 0; otherwise the response is logged and a neutral value is returned (false, -1,
 * null or an empty list). The WXUserInfo overloads unpack a user object into the field-by-field
 * methods, and parseUser maps member JSON back into WXUserInfo for getUser and getUsers.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.txl.DepartmentInfo;
import bap.plugins.weixin.domain.user.WXUserInfo;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业微信—通讯录管理相关接口处理service
 *
 */
@Service
public class CorpTxlService {

    private static final Logger logger = LoggerFactory.getLogger(CorpTxlService.class);

    /**
     * Shared helper every method here delegates to: getJson takes an endpoint constant and a
     * parameter map, getJsonByPost also takes a JSON body string; a null result is treated as
     * failure.
     */
    @Autowired
    private CommonInterfaceService commonInterfaceService;

    /**
     * 调用authsucc接口，通知企业微信该用户验证成功
     * @param access_token
     * @param userid
     * @return
     */
    public boolean auth(String access_token, String userid) {

        // Unlike the other methods, auth does no blank check first; Guava's ImmutableMap rejects
        // null values, so a null token or userid throws NullPointerException here instead of
        // returning false.
        Map<String, String> params = new ImmutableMap.Builder<String, String>()
                .put("access_token", access_token)
                .put("userid", userid).build();

        JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_AUTH_URL, params);
        if(json != null && json.get("errcode").getAsInt() == 0) {
            logger.info(" no2 auth result " + json.get("errmsg").getAsString());
            return true;
        }
        return false;
    }

    /**
     * 创建部门
     * @param access_token
     * @param name
     * @param parentid
     * @param order
     * @param id
     * @return  > 0: 部门id <=0 : 创建失败
     */
    public int createDepartment(String access_token, String name, int parentid, Integer order, Integer id) {

        // A blank name or token skips the request and falls through to -1; parentid is a
        // primitive, so it is always sent.
        if(StringUtils.isNotBlank(name) && StringUtils.isNotBlank(access_token)) {

            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).build();

            JsonObject req = new JsonObject();
            req.addProperty("name", name);
            req.addProperty("parentid", parentid);
            // Order is sent only when positive, so 0 or a negative value behaves like null and
            // leaves the field out.
            if(order != null && order > 0) {
                req.addProperty("order", order);
            }
            // When id is null the request carries no id, and the result is whatever id the
            // response reports, e.g. {"errcode":0,"id":5} returns 5.
            if(id != null) {
                req.addProperty("id", id);
            }

            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_TXL_CREATE_DEPARTMENT_URL,
                    params,
                    req.toString());

            if(jsonByPost != null) {
                if(jsonByPost.get("errcode").getAsInt() == 0) {
                    return jsonByPost.get("id").getAsInt();
                }
                logger.info(" create department error " + jsonByPost.toString());

            }
        }

        // -1 covers blank input, a null response and a non-zero errcode alike, so callers cannot
        // tell these cases apart.
        return -1;
    }

    public boolean updateDepartment(String access_token, Integer id, String name, Integer parentid,Integer order){
        // Only token and id are required; every other field is added only when present (name must
        // also be non-blank), so a call with just id 3 sends {"id":3} alone.
        if(StringUtils.isNotBlank(access_token) && id != null) {

            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).build();

            JsonObject req = new JsonObject();
            req.addProperty("id", id);
            if(StringUtils.isNotBlank(name)) {
                req.addProperty("name", name);
            }
            if(parentid != null) {
                req.addProperty("parentid", parentid);
            }
            if(order != null) {
                req.addProperty("order", order);
            }
            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_TXL_UPDATE_DEPARTMENT_URL,
                    params,
                    req.toString());

            if(jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            }
            // Also reached on a null response, which string concatenation logs as "null".
            logger.info(" update department error " + jsonByPost);
        }
        return false;
    }

    public boolean delDepartment(String access_token, Integer id) {

        if(StringUtils.isNotBlank(access_token) && id != null) {
            // The department id travels as a parameter converted to text; there is no request
            // body.
            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token)
                    .put("id", id.toString()).build();

            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_DEL_DEPARTMENT_URL, params);
            if(json != null && json.get("errcode").getAsInt() == 0) {
                return true;
            }
            logger.info("del department error " + json);
        }

        return false;
    }

    /**
     * 获取部门列表
     * @param access_token
     * @param id   部门id
     * @return
     */
    public List<DepartmentInfo> getDepartments(String access_token, Integer id) {

        // With id null the id parameter is omitted altogether.
        if(StringUtils.isNotBlank(access_token)) {
            Map<String, String> params = null;
            if(id != null) {
                params = new ImmutableMap.Builder<String, String>()
                        .put("access_token", access_token)
                        .put("id", id.toString()).build();
            }
            else{
                params = new ImmutableMap.Builder<String, String>()
                        .put("access_token", access_token).build();
            }

            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_LIST_DEPARTMENT_URL, params);
            if(json != null && json.get("errcode").getAsInt() == 0) {
                // Deserialises the department array into DepartmentInfo objects through JsonUtil.
                return JsonUtil.parseJson(json.get("department").getAsJsonArray().toString(),
                        new TypeToken<List<DepartmentInfo>>() {}.getType());
            }
            logger.info("get department list error " + json);
        }

        // Raw, immutable shared list; a caller that adds to the failure result gets
        // UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    public boolean createUser(String access_token,
                              String userid,
                              String name,
                              List<Integer> departmentids,
                              String position,
                              String mobile,
                              String email,
                              String gender,
                              String weixinid,
                              String avatar_mediaid){

        // userid, name and at least one department are required; if any is missing, no request is
        // made and false is returned.
        if(StringUtils.isNotBlank(access_token) &&
                StringUtils.isNotBlank(userid) &&
                StringUtils.isNotBlank(name) &&
                CollectionUtils.isNotEmpty(departmentids)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).build();
            JsonObject req = new JsonObject();
            req.addProperty("userid", userid);
            req.addProperty("name", name);
            // The Integer list becomes a JSON array, e.g. [1, 4] gives "department":[1,4].
            req.add("department",
                    new Gson().toJsonTree(departmentids, new TypeToken<List<Integer>>() {}.getType()));
            if(StringUtils.isNotBlank(position)) {
                req.addProperty("position", position);
            }
            if(StringUtils.isNotBlank(mobile)) {
                req.addProperty("mobile", mobile);
            }
            if(StringUtils.isNotBlank(email)) {
                req.addProperty("email", email);
            }
            // Gender is checked only for null, not blankness, so an empty string is still sent as
            // "gender":"".
            if(gender != null) {
                req.addProperty("gender", gender);
            }
            if(StringUtils.isNotBlank(weixinid)) {
                req.addProperty("weixinid", weixinid);
            }
            if(StringUtils.isNotBlank(avatar_mediaid)) {
                req.addProperty("avatar_mediaid", avatar_mediaid);
            }

            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_TXL_CREATE_USER_URL,
                    params,
                    req.toString());

            if (jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            }

            logger.info("create user error " + jsonByPost);
        }

        return false;
    }

    /**
     * Field-for-field adapter in which the user's sex value is sent as gender; a null user throws
     * NullPointerException on the first getter.
     */
    public boolean createUser(String access_token, WXUserInfo user){
        return createUser(access_token,
                user.getUserid(),
                user.getName(),
                user.getDepartment(),
                user.getPosition(),
                user.getMobile(),
                user.getEmail(),
                user.getSex(),
                user.getWeixinid(),
                user.getAvatar_mediaid());
    }

    public boolean updateUser(String access_token,
                              String userid,
                              String name,
                              List<Integer> departmentids,
                              String position,
                              String mobile,
                              String email,
                              String gender,
                              String weixinid,
                              String avatar_mediaid,
                              Integer enable){

        // Only token and userid are required; each other argument is left out of the body when
        // null or blank, and departments when null or empty.
        if(StringUtils.isNotBlank(access_token) &&
                StringUtils.isNotBlank(userid)) {
            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).build();
            JsonObject req = new JsonObject();
            req.addProperty("userid", userid);
            if(StringUtils.isNotBlank(name)) req.addProperty("name", name);
            if(CollectionUtils.isNotEmpty(departmentids)) {
                req.add("department",
                        new Gson().toJsonTree(departmentids, new TypeToken<List<Integer>>() {}.getType()));
            }

            if(StringUtils.isNotBlank(position)) {
                req.addProperty("position", position);
            }
            if(StringUtils.isNotBlank(mobile)) {
                req.addProperty("mobile", mobile);
            }
            if(StringUtils.isNotBlank(email)) {
                req.addProperty("email", email);
            }
            if(gender != null) {
                req.addProperty("gender", gender);
            }
            if(StringUtils.isNotBlank(weixinid)) {
                req.addProperty("weixinid", weixinid);
            }
            if(StringUtils.isNotBlank(avatar_mediaid)) {
                req.addProperty("avatar_mediaid", avatar_mediaid);
            }

            // enable is passed through as given; the WXUserInfo overload supplies it from the
            // user's status.
            if(enable != null) {
                req.addProperty("enable", enable);
            }

            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_TXL_UPDATE_USER_URL,
                    params,
                    req.toString());

            if (jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            }

            logger.info("update user error " + jsonByPost);
        }

        return false;
    }

    /**
     * Same mapping as the createUser overload, plus status as enable, so a user whose status is
     * null sends no enable field.
     */
    public boolean updateUser(String access_token, WXUserInfo user){
        return updateUser(access_token,
                user.getUserid(),
                user.getName(),
                user.getDepartment(),
                user.getPosition(),
                user.getMobile(),
                user.getEmail(),
                user.getSex(),
                user.getWeixinid(),
                user.getAvatar_mediaid(),
                user.getStatus());
    }


    public boolean delUser(String access_token, String userid){

        // A single member is removed through a parameterised request with no body; blank input
        // returns false without calling out.
        if(StringUtils.isNotBlank(access_token) && StringUtils.isNotBlank(userid)) {

            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token)
                    .put("userid", userid).build();

            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_DELETE_USER_URL, params);
            if(json != null && json.get("errcode").getAsInt() == 0) {
                return true;
            }
            logger.info("delete user error " + json);
        }

        return false;
    }

    /**
     * The body is {"useridlist": ["a","b"]}, built from the list as given, without removing
     * duplicates.
     */
    public boolean batchDelUser(String access_token, List<String> userids){

        // A null or empty list returns false without a request.
        if(StringUtils.isNotBlank(access_token) && CollectionUtils.isNotEmpty(userids)) {

            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token).build();

            JsonElement jsonElement = new Gson().toJsonTree(userids, new TypeToken<List<String>>() {}.getType());

            JsonObject jsonByPost = commonInterfaceService.getJsonByPost(AppConstants.CORP_TXL_BATCH_DELETE_USER_URL,
                    params,
                    JsonUtil.buildJson("useridlist", jsonElement).toString());

           if(jsonByPost != null && jsonByPost.get("errcode").getAsInt() == 0) {
                return true;
            }
            logger.info("delete user error " + jsonByPost);
        }

        return false;
    }

    public WXUserInfo getUser(String access_token, String userid){
        // null stays the result for blank arguments and for failed responses, so callers must
        // check for it.
        WXUserInfo user = null;

        if(StringUtils.isNotBlank(access_token) && StringUtils.isNotBlank(userid)) {

            Map<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token)
                    .put("userid", userid).build();

            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_GET_USER_URL, params);
            if(json != null && json.get("errcode").getAsInt() == 0) {
                user = parseUser(json);
            } else {
                logger.info("get user error " + json);
            }
        }

        return user;
    }

    /**
     *
     * @param access_token
     * @param department_id
     * @param fetch_child
     * @param status 成员状态，为空时不传
     * @return
     */
    public List<WXUserInfo> getUsers(String access_token, Integer department_id, Integer fetch_child, Integer status){
        // A fresh mutable list is returned in every case; it is empty when arguments are invalid,
        // the call fails or userlist is absent. Unlike the other methods, failures here are not
        // logged.
        List<WXUserInfo> users = Lists.newArrayList();
        // department_id must be positive; 0 or a negative id returns the empty list without a
        // request.
        if(StringUtils.isNotBlank(access_token) && department_id != null && department_id > 0) {
            ImmutableMap.Builder<String, String> params = new ImmutableMap.Builder<String, String>()
                    .put("access_token", access_token)
                    .put("department_id", department_id.toString());

            // The builder is kept open so the optional parameters can be appended before build();
            // each key is added at most once, as ImmutableMap requires.
            if(fetch_child != null) params.put("fetch_child", fetch_child.toString());
            if(status != null) params.put("status", status.toString());


            JsonObject json = commonInterfaceService.getJson(AppConstants.CORP_TXL_GET_USERS_OF_DEPARTMENT_URL, params.build());
            if(json != null && json.get("errcode").getAsInt() == 0 && json.get("userlist") != null) {
                JsonArray userlist = json.get("userlist").getAsJsonArray();
                for(int i = 0; i < userlist.size(); i++) {
                    // Elements are appended in array order, so the result follows the order of
                    // userlist.
                    users.add(parseUser(userlist.get(i).getAsJsonObject()));
                }

            }
        }
        return users;
    }

    /**
     * userid is read directly and must be present. Other strings default to "" when absent, while
     * gender and status default to null.
     */
    private WXUserInfo parseUser(JsonObject json) {
        WXUserInfo user = new WXUserInfo();
        user.setUserid(json.get("userid").getAsString());
        user.setMobile(JsonUtil.getString(json, "mobile", ""));
        user.setName(JsonUtil.getString(json, "name", ""));

        // When the department key is missing, setDepartment is not called at all.
        if(json.get("department") != null)
            user.setDepartment(new Gson().<List<Integer>>fromJson(json.get("department").getAsJsonArray(), new TypeToken<List<Integer>>() {}.getType()));

        user.setPosition(JsonUtil.getString(json, "position", ""));
        user.setSex(JsonUtil.getString(json, "gender", null));
        user.setEmail(JsonUtil.getString(json,"email",""));
        user.setWeixinid(JsonUtil.getString(json, "weixinid",""));
        // The response's avatar value is stored through setHeadimgurl.
        user.setHeadimgurl(JsonUtil.getString(json, "avatar",""));

        user.setStatus(JsonUtil.getInt(json, "status", null));
        return user;
    }

}

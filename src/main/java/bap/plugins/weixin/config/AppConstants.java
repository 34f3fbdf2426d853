/*
 * Fixed values for this plugin: endpoint addresses on the public-account, payment and
 * corporate-account hosts, OAuth redirect templates, cache lifetimes, a request parameter name, a
 * session key prefix, and enums that map named cases to integer or string codes. Nothing here is
 * computed. Every enum code is set once in its constructor and read through getValue. Some
 * addresses repeat under more than one name, such as the CORP_APP_TXL_ entries, which match the
 * CORP_TXL_ ones.
 */
package bap.plugins.weixin.config;

/**
 * Has only static members and nested enums; nothing in it needs an instance.
 */
public class AppConstants {
    /**
     * This address and CORP_TRANSFER_URL use the api.mch.weixin.qq.com host, while the rest use
     * the api, open or qyapi hosts.
     */
    public static final String SEND_RED_PACKET_URL = "https://api.mch.weixin.qq.com/mmpaymkttransfers/sendredpack";
    // 企业付款打款接口地址
    public static final String CORP_TRANSFER_URL = "https://api.mch.weixin.qq.com/mmpaymkttransfers/promotion/transfers";
    // 获取access token接口地址
    public static final String GET_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token";
    /**
     * 获取用户基本信息URL
     */
    public static final String GET_USER_INFO = "https://api.weixin.qq.com/cgi-bin/user/info";
    /**
     * A bare address with no query string, like GET_USER_INFO above.
     */
    public static final String GET_GROUP_LIST_URL = "https://api.weixin.qq.com/cgi-bin/groups/get";

    // 构造code的地址
    public static final String BUILD_OPENID_CODE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid={appid}&redirect_uri={redirect_uri}&response_type=code&scope={scope}&state={state}#wechat_redirect";
    // 通过code获取access token的接口
    public static final String GET_ACCESSTOKEN_BY_CODE = "https://api.weixin.qq.com/sns/oauth2/access_token";

    // 获取菜单URL
    public static final String GET_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/get";
    // 创建菜单URL
    public static final String CREATE_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/create";
    // 删除菜单URL
    public static final String DEL_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/delete";
    // 创建个性化菜单
    public static final String CREATE_CONDITIONAL_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/addconditional";
    // 删除条件菜单
    public static final String DEL_CONDITIONAL_MENU_URL = "https://api.weixin.qq.com/cgi-bin/menu/delconditional";

    // 根据获取所配置的模板ID和各字段的PY码生成配置模板id
    public static final String GET_TEMPLATE_BY_TEMPLATEID_URL = "https://api.weixin.qq.com/cgi-bin/template/api_add_template";
    // 获取公众号已配置的模板
    public static final String GET_ALL_TEMPLATES_URL = "https://api.weixin.qq.com/cgi-bin/template/get_all_private_template";
    // 发送模板消息url
    public static final String SEND_TEMPLATE_MSG_URL = "https://api.weixin.qq.com/cgi-bin/message/template/send";

    // 企业号获取access token的URL
    public static final String CORP_GET_ACCESS_TOKEN_URL = "https://qyapi.weixin.qq.com/cgi-bin/gettoken";
    // 企业号创建菜单URL
    public static final String CORP_CREATE_MENU_URL = "https://qyapi.weixin.qq.com/cgi-bin/menu/create";
    // 企业号删除菜单URL
    public static final String CORP_DEL_MENU_URL = "https://qyapi.weixin.qq.com/cgi-bin/menu/delete";
    // 企业号获取菜单URL
    public static final String CORP_GET_MENU_URL = "https://qyapi.weixin.qq.com/cgi-bin/menu/get";
    // 企业号获取应用URL
    public static final String CORP_GET_AGENTS_URL = "https://qyapi.weixin.qq.com/cgi-bin/agent/list";
    // 构造企业号获取code的url
    public static final String CORP_BUILD_OPENID_CODE_URL = "https://open.weixin.qq.com/connect/oauth2/authorize?appid={appid}&redirect_uri={redirect_uri}&response_type=code&scope=snsapi_base&state={state}#wechat_redirect";
    // 根据code获取userid的url
    public static final String CORP_GET_USERID_BY_CODE_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/getuserinfo";
    // 根据userid获取openid
    public static final String CORP_GET_OPENID_BY_USERID_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/convert_to_openid";
    // 根据openid获取userid
    public static final String CORP_GET_USERID_BY_OPENID_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/convert_to_userid";
    // 企业号JSSDK获取Ticket的URL
    public static final String CORP_JSSDK_GET_TICKET_URL = "https://qyapi.weixin.qq.com/cgi-bin/get_jsapi_ticket";
    // 企业号JSSDK获取群发助手的Ticket的URL
    public static final String CORP_GROUP_JSSDK_GET_TICKET_URL = "https://qyapi.weixin.qq.com/cgi-bin/ticket/get";
    // 企业号通讯录权限接口
    public static final String CORP_TXL_AUTH_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/authsucc";
    // 企业号通讯录--创建部门
    public static final String CORP_TXL_CREATE_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/department/create";
    // 企业号通讯录--更新部门
    public static final String CORP_TXL_UPDATE_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/department/update";
    // 企业号通讯录--删除部门
    public static final String CORP_TXL_DEL_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/department/delete";
    // 企业号通讯录--获取部门列表
    public static final String CORP_TXL_LIST_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/department/list";
    // 企业号通讯录--创建用户
    public static final String CORP_TXL_CREATE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/create";
    // 企业号通讯录--更新用户
    public static final String CORP_TXL_UPDATE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/update";
    // 企业号通讯录--删除用户
    public static final String CORP_TXL_DELETE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/delete";
    // 企业号通讯录--批量删除用户
    public static final String CORP_TXL_BATCH_DELETE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/batchdelete";
    // 企业号通讯录--获取部门人员信息
    public static final String CORP_TXL_GET_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/get";
    // 企业号通讯录--获取部门成员详情
    public static final String CORP_TXL_GET_USERS_OF_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/list";
    // 企业号发送通知
    public static final String CORP_SEND_ANNOUNCEMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/message/send";
    // 企业号用户三方应用创建用户
    public static final String CORP_APP_TXL_CREATE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/create";
    // 企业号用户三方应用获取人员信息
    public static final String CORP_APP_TXL_GET_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/get";
    // 企业号用户三方应用更新用户
    public static final String CORP_APP_TXL_UPDATE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/update";
    // 企业号用户三方应用删除用户
    public static final String CORP_APP_TXL_DELETE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/delete";
    // 企业号用户三方应用批量删除用户
    public static final String CORP_APP_TXL_BATCH_DELETE_USER_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/batchdelete";
    // 企业号用户三方应用获取部门成员详情
    public static final String CORP_APP_TXL_GET_USER_OF_DEPARTMENT_URL = "https://qyapi.weixin.qq.com/cgi-bin/user/list";

    /**
     * Boxed Integer lifetime of 1800 for cached access-token entries; the unit is whatever the
     * cache reading it applies.
     */
    public static final Integer CACHE_KEY_ACCESS_TOKEN_EXPIRE = 1800;
    /**
     * The same 1800 for menu entries, kept as a separate constant so either lifetime can change on
     * its own.
     */
    public static final Integer CACHE_KEY_MENU_EXPIRE = 1800;

    /**
     * The same address as CORP_GET_ACCESS_TOKEN_URL under a second name.
     */
    public static final String GET_ACCESS_TOKEN_CORP_URL = "https://qyapi.weixin.qq.com/cgi-bin/gettoken";

    /**
     * Name of the request parameter that carries a user's openid.
     */
    public static final String PARAM_NAME_OPENID = "openid";
    // 会话中保存appsecret的属性名前缀（后接appid），appsecret不随跳转地址传出
    public static final String SESSION_APPSECRET_PREFIX = "weixin.appsecret.";

    /**
     * Result codes: Success is 0 and Error is -1, while NotFound through Fail run 1 to 4, so every
     * constant has a distinct integer.
     */
    public enum ErrorCode {
        Success(0),
        Error(-1),
        NotFound(1),
        ParamError(2),
        DateError(3),
        Fail(4);

        /**
         * Assigned only in the constructor and exposed only through getValue, so each constant's
         * code stays fixed at runtime.
         */
        private int value;

        ErrorCode(int value) {
            this.value = value;
        }

        /**
         * Returns the declared code, not ordinal(): Error is declared second, so its ordinal is 1
         * but getValue() gives -1.
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Account kinds coded 1, 2 and 3; OAuthController passes CorpNumber's 3 as the account type
     * when it fetches an access token.
     */
    public enum OfficalAcountType {
        // 订阅号
        SubscribeNumber(1),
        // 服务号
        ServiceNumber(2),
        // 企业号
        CorpNumber(3);

        private int value;

        OfficalAcountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Status flag where Normal is 0 and Delete is 1.
     */
    public enum OfficalAcountStatus {
        Normal(0),
        Delete(1);

        private int value;

        OfficalAcountStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Red-packet kinds coded 1 and 2.
     */
    public enum RedpackType {
        Putong(1),
        Liebian(2);

        private int value;

        RedpackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Name-check modes for corporate transfers, each paired with an upper-case code string and a
     * Chinese description.
     */
    public enum CorpTransferChecknameType {
        NoCheck("NO_CHECK", "不校验真实姓名"),
        /**
         * Going by the descriptions, ForceCheck fails the transfer for users without real-name
         * verification, and OptionCheck checks only verified users and lets the rest through.
         */
        ForceCheck("FORCE_CHECK", "强校验真实姓名[未实名认证的用户会校验失败，无法转账]"),
        OptionCheck("OPTION_CHECK", "针对已实名认证的用户才校验真实姓名[未实名认证用户不校验，可以转账成功]");

        private String value;
        private String desc;

        CorpTransferChecknameType(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        /**
         * Returns the code string, which differs from name(): NoCheck.name() is NoCheck, but
         * getValue() is NO_CHECK.
         */
        public String getValue() {
            return this.value;
        }

        public String getDesc() {
            return this.desc;
        }
    }
}

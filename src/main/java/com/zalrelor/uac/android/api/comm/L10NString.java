/*
 * Supplies user-facing text by key from three static in-memory tables: a small fallback table that
 * is always filled, plus a simplified-Chinese table and a traditional-Chinese table, of which the
 * static initializer fills at most one. The choice between the Chinese tables comes from the
 * default locale, read once when the class loads. Callers get the shared object from getInstance
 * and call getString, which checks the table for that load-time language first and falls back to
 * the small table when the entry is missing or empty. The formatting overload looks text up the
 * same way, then passes it to String.format with the locale captured at load. The language and
 * locale fields are private and never reassigned, so later changes to the device locale do not
 * change which table is used.
 */
package com.zalrelor.uac.android.api.comm;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no per-instance state, because every table and the language value are static. Any instance
 * sees the same data, whether it comes from getInstance or from a direct new through the implicit
 * public constructor.
 */
public final class L10NString {
    /**
     * Created on the first getInstance call and returned unchanged on every call after that.
     */
    private static L10NString sInstance;
    /**
     * Fallback table, filled for every locale but only with eight download-related keys. Any key
     * that the active Chinese table lacks resolves through here, and if it is not one of those
     * eight, the lookup yields null. ConcurrentHashMap rejects null keys and null values, so every
     * entry put here must be non-null.
     */
    private static Map<String, String> string = new ConcurrentHashMap<String, String>();
    /**
     * Filled only when the load-time language is exactly "zh_CN"; for every other language it
     * stays empty.
     */
    private static Map<String, String> zh_rCN_string = new ConcurrentHashMap<String, String>();
    /**
     * Filled only when the load-time language is exactly "zh_TW". Besides overriding the eight
     * fallback download keys, it adds download-success and update keys that exist in no other
     * table.
     */
    private static Map<String, String> zh_rTW_string = new ConcurrentHashMap<String, String>();
    /**
     * Locale.toString of the default locale at class load, for example "zh_CN" or "en_US". A
     * default locale that also carries a script, such as zh-Hans-CN, prints as "zh_CN_#Hans". That
     * value matches neither Chinese branch, so only the fallback table is filled and used.
     */
    private static String language = Locale.getDefault().toString();
    /**
     * Used only by the formatting overload, so number conversions follow the locale captured at
     * class load rather than the current default.
     */
    private static Locale locale = Locale.getDefault();

    static {
        // Static initializers run in source order, so the maps and the language field declared
        // above are already assigned when this block runs. This block must stay below those
        // declarations.
        string.put("NFS_DOWNLOAD_TIPS", "DownLoad");
        string.put("NFS_DOWNLOAD_TITLE", "Download Task");
        string.put("NFS_DOWNLOAD_CONTENT", "task");
        string.put("NFS_DOWNLOAD_ONE_TASK", "Downloadling");
        string.put("NFS_NO_SPACE_TITLE", "No space");
        string.put("NFS_NO_SPACE_CONTENT", "No space!");
        string.put("NFS_DOWNLOAD_FAIL_TITLE", "Fail");
        string.put("NFS_DOWNLOAD_FAIL_CONTENT", "Download Failed!");
        // Selects which single Chinese table gets filled, using the same exact string comparison
        // that getString repeats on every lookup.
        if ("zh_CN".equals(language)) {
            // forward:
            zh_rCN_string.put("umgr_third_forward_start", "1.登录及绑定账户");
            zh_rCN_string.put("umgr_third_forward_end", "2.迁移成功");
            zh_rCN_string.put("umgr_third_forward_useold", "已有酷云账户");
            zh_rCN_string.put("umgr_third_forward_getnew", "创建酷云账户并绑定");
            // Entries containing %s or %d are patterns for the two-argument getString. The
            // one-argument getString returns them with the placeholder still in the text.
            zh_rCN_string.put("umgr_third_forward_oldaccount_tip", "您将要升级的%s账户是：");
            zh_rCN_string.put("umgr_third_forward_account", "您的酷云账户：");
            zh_rCN_string.put("umgr_third_forward_passward", "您的酷云账户密码：");
            zh_rCN_string.put("umgr_third_forward_account_hint", "请输入您的酷云账户");
            zh_rCN_string.put("umgr_third_forward_pwd_hint", "请输入酷云账户密码");

            // logout:
            zh_rCN_string.put("uac_logout_title", "注销账户");
            // This block puts no download keys into the simplified table, so under zh_CN the
            // download lookups fall through to the English fallback text.
            zh_rCN_string.put("uac_logout_prompty_body", "当前账户 %s");
            zh_rCN_string.put("uac_logout_pwd_is_null", "密码不能为空");
            zh_rCN_string.put("uac_logout_progress_text", "正在退出中");

            // titles:
            zh_rCN_string.put("umgr_title_login", "酷云账户");
            zh_rCN_string.put("umgr_title_register", "注册酷云账户");
            zh_rCN_string.put("umgr_title_bind", "账户绑定");
            zh_rCN_string.put("umgr_title_findpwd", "找回密码");
            zh_rCN_string.put("umgr_title_auth", "账户授权");
            zh_rCN_string.put("umgr_title_agreement", "用户协议");
            zh_rCN_string.put("umgr_title_privacy", "隐私条款");
            zh_rCN_string.put("umgr_title_forward", "账户升级");
            zh_rCN_string.put("umgr_title_switch_user", "切换账户");
            zh_rCN_string.put("umgr_title_forwand_bind", "账户升级绑定");
            zh_rCN_string.put("umgr_title_password_manage", "密码管理");

            // wait tips.
            zh_rCN_string.put("umgr_please_holdon", "请稍后......");

            // request login or forward or bind
            zh_rCN_string.put("umgr_please_login", "请登录酷云账户");
            zh_rCN_string.put("umgr_please_forward_format",
                    "只需在此输入您的酷云账户，即可将您的%s账户和酷云账户绑定");
            zh_rCN_string.put("umgr_please_forward_default",
                    "只需在此输入您的酷云账户，即可将您的酷友社区账户和酷云账户绑定");
            zh_rCN_string.put("umgr_please_login_format", "使用酷云账户登录 %s");
            zh_rCN_string.put("umgr_please_login_third_format1", "使用%s账户登录");

            // input
            zh_rCN_string.put("umgr_login_use_third_format", "%s账户登录");
            zh_rCN_string.put("umgr_login_use_third_default", "酷友社区账户登录");
            zh_rCN_string.put("umgr_please_input_username", "请输入手机号/邮箱");
            zh_rCN_string.put("umgr_please_input_phone", "请输入手机号");
            zh_rCN_string.put("umgr_please_input_email", "请输入邮箱");
            zh_rCN_string.put("umgr_please_input_password", "请输入6至16位密码");
            zh_rCN_string.put("umgr_please_input_authcode", "短信验证码");
            zh_rCN_string.put("umgr_please_confirm_password", "请再次确认密码");
            zh_rCN_string.put("umgr_please_set_password", "请设置账户密码");
            zh_rCN_string.put("umgr_please_input_username_registered", "请输入注册或绑定的手机号");
            zh_rCN_string.put("umgr_please_input_authcode_received", "请输入您手机收到的验证码");
            zh_rCN_string.put("umgr_please_input_new_password", "请输入您的新密码");

            // buttons
            zh_rCN_string.put("umgr_show_psw", "显示密码");
            zh_rCN_string.put("umgr_whether_forget_password_ornot", "忘记密码");
            zh_rCN_string.put("umgr_whether_register_ornot", "注册用户");
            // The spaces inside these button labels are part of the stored value and are returned
            // unchanged by getString.
            zh_rCN_string.put("umgr_login", "登   录");
            zh_rCN_string.put("umgr_register", "注 册");
            zh_rCN_string.put("umgr_bind", "绑   定");
            zh_rCN_string.put("umgr_skip", "直接跳过");
            zh_rCN_string.put("umgr_login_lightly", "快速登录");
            // prologue
            zh_rCN_string.put("umgr_register_agree_clause_1", "注册账户即表示您同意遵守");
            zh_rCN_string.put("umgr_login_agree_clause_1", "登录账户即表示您同意遵守");
            zh_rCN_string.put("umgr_agree_clause_2_user", "酷云账户的");
            zh_rCN_string.put("umgr_agree_clause_2_agreement", "用户协议");
            zh_rCN_string.put("umgr_agree_clause_2_and", "和");
            zh_rCN_string.put("umgr_agree_clause_2_privacy", "隐私条款");
            zh_rCN_string.put("umgr_prologue_prompt_1", "酷云账户可以同步短信、联系人、照片等");
            zh_rCN_string.put("umgr_prologue_prompt_2", "手机数据，享受积分和酷云提供的多种服务");
            zh_rCN_string.put("umgr_login_registered", "使用已有账户登录");
            zh_rCN_string.put("umgr_prologue_register", "注册新账户");

            // registe_flow:
            zh_rCN_string.put("umgr_get_authcode", "获取验证码");
            zh_rCN_string.put("umgr_psw_rules", "您的密码必须为6至16位字符，且必须包含一个数字、一个字母。可以使用特殊字符，字母区分大小写");
            zh_rCN_string.put("umgr_last_step", "上一步");
            zh_rCN_string.put("umgr_next_step", "下一步");
            zh_rCN_string.put("umgr_complete_register", "完成注册");
            zh_rCN_string.put("umgr_registered_to_login", "您的账户已经成功注册");
            zh_rCN_string.put("umgr_registered_to_login_format", "您的%s已经成功注册");
            zh_rCN_string.put("umgr_phonenumber", "号码");
            zh_rCN_string.put("umgr_email", "邮箱");
            zh_rCN_string.put("umgr_login_directly", "直接登录");
            zh_rCN_string.put("umgr_registe_by_other", "其他方式注册");
            zh_rCN_string.put("umgr_complete", "完   成");
            zh_rCN_string.put("umgr_findpwd", "找回密码");

            zh_rCN_string.put("umgr_allow_3th_access", "将允许当前应用使用您的酷云账户进行以下操作");
            zh_rCN_string.put("umgr_allow_3th_access_format", "将允许 %s 使用您的酷云账户进行以下操作");
            zh_rCN_string.put("umgr_auth_and_login", "授权并登录");
            // A %d conversion needs an integral argument. For example,
            // getString("umgr_auth_and_login_format", 3) returns "授权并登录（3秒）", while passing the
            // String "3" throws IllegalFormatConversionException.
            zh_rCN_string.put("umgr_auth_and_login_format", "授权并登录（%d秒）");
            zh_rCN_string.put("umgr_zalrelor_name", "酷云账户");
            zh_rCN_string.put("umgr_3th_name", "第三方");
            zh_rCN_string.put("umgr_countdown_format", "%d 秒");
            zh_rCN_string.put("umgr_register_complete_format", "您的%s账户注册成功");
            zh_rCN_string.put("umgr_findpwd_complete_format", "您的%s账户密码找回成功");

            zh_rCN_string.put("umgr_register_light_user", "您已注册以下账户");
            zh_rCN_string.put("umgr_username_is", "用户名：");
            zh_rCN_string.put("umgr_login_account", "账户");
            zh_rCN_string.put("umgr_login_password", "密码");
            zh_rCN_string.put("umgr_password_is", "密   码：");
            zh_rCN_string.put("umgr_start_3th", "进入应用");
            zh_rCN_string.put("umgr_exit", "退   出");

            zh_rCN_string.put("umgr_use_current", "使用当前账户");
            zh_rCN_string.put("umgr_switch_user", "切换账户");
            zh_rCN_string.put("umgr_switch_format", "已经检测到您系统有账户登录");
            zh_rCN_string.put("umgr_coolpad_bbs", "酷友社区");
            zh_rCN_string.put("umgr_user_present_in_bbs", "当前酷云账户已经登录过%s");
            zh_rCN_string.put("umgr_third_binded", "请使用绑定酷云账户登录");

            // Under zh_CN, a key that is neither here nor in the fallback table makes getString
            // return null, so code that displays the result has to cope with null.
            zh_rCN_string.put("umgr_rcode_illigel_request", "请求包错误");
            zh_rCN_string.put("umgr_rcode_user_unlogined", "用户尚未登录");
            zh_rCN_string.put("umgr_rcode_register_failure", "注册失败");
            zh_rCN_string.put("umgr_rcode_username_used", "用户名已经被使用");
            zh_rCN_string.put("umgr_rcode_user_absent", "用户不存在");
            zh_rCN_string.put("umgr_rcode_password_mismatch", "用户密码不匹配");
            zh_rCN_string.put("umgr_rcode_user_disabled", "账户被停用，或者需要激活");
            zh_rCN_string.put("umgr_rcode_user_probation_expired", "账户试用期已过");
            zh_rCN_string.put("umgr_rcode_device_register_user_too_much", "设备注册用户太多，超过限制");
            zh_rCN_string.put("umgr_rcode_link_failure", "链接失效");
            zh_rCN_string.put("umgr_rcode_modification_failure", "修改操作发生错误");
            zh_rCN_string.put("umgr_rcode_database_failure", "数据库操作失败");
            zh_rCN_string.put("umgr_rcode_device_login_user_too_much", "设备登录用户太多，超过限制");
            zh_rCN_string.put("umgr_rcode_get_password_failure", "获取密码失败");
            zh_rCN_string.put("umgr_rcode_incorrect_original_password", "原始密码不正确");
            zh_rCN_string.put("umgr_rcode_get_userinfo_failure", "获取用户信息失败");
            zh_rCN_string.put("umgr_rcode_user_activated", "账户已经激活");
            zh_rCN_string.put("umgr_rcode_activate_link_failure", "激活链接已失效");
            zh_rCN_string.put("umgr_rcode_userinfo_modification_failure", "修改个人信息失败");
            zh_rCN_string.put("umgr_rcode_logout_failure", "账户注销失败");
            zh_rCN_string.put("umgr_rcode_private_password_modification_failure", "修改私密密码失败");
            zh_rCN_string.put("umgr_rcode_phoneno_binded", "手机号已经被其他用户绑定，或者注册");
            zh_rCN_string.put("umgr_rcode_device_disabled", "设备已经被停用");
            zh_rCN_string.put("umgr_rcode_authcode_failure", "验证码错误");
            zh_rCN_string.put("umgr_rcode_authcode_expired", "验证码过期");
            zh_rCN_string.put("umgr_rcode_user_unbind_phoneno", "用户还没有绑定手机号");
            zh_rCN_string.put("umgr_rcode_password_modification_failure", "修改密码失败");
            zh_rCN_string.put("umgr_rcode_phoneno_register_required", "该号码尚未注册");
            zh_rCN_string.put("umgr_rcode_illigel_private_password", "私密密码不合法");
            zh_rCN_string.put("umgr_rcode_illigel_device", "非法设备");
            zh_rCN_string.put("umgr_rcode_user_unactivited", "账号未激活");
            zh_rCN_string.put("umgr_rcode_user_password_empty", "尚未设置用户密码");
            zh_rCN_string.put("umgr_rcode_network_failure", "网络操作失败");
            zh_rCN_string.put("umgr_rcode_user_unauthed", "账户未验证");
            zh_rCN_string.put("umgr_rcode_authcode_sent_beyond_maximum", "验证码发送次数超过最大限制");
            zh_rCN_string.put("umgr_rcode_nickname_existed", "昵称已存在");
            zh_rCN_string.put("umgr_rcode_user_forbidden", "账号已被禁用");
            zh_rCN_string.put("umgr_rcode_session_expired", "会话Session失效");
            zh_rCN_string.put("umgr_rcode_deviceid_absent", "设备号不存在");
            zh_rCN_string.put("umgr_rcode_third_binded", "已经绑定了社区账户");
            zh_rCN_string.put("umgr_rcode_api_unauthed", "应用使用API用户未授权");
            zh_rCN_string.put("umgr_rcode_illigel_response_type", "缺少响应类型或者响应类型非法");
            zh_rCN_string.put("umgr_rcode_appid_required", "缺少应用ID参数");
            zh_rCN_string.put("umgr_rcode_appkey_required", "缺少应用校验密码参数");
            zh_rCN_string.put("umgr_rcode_illigel_http_authorization", "HTTP包头中缺少鉴权信息");
            zh_rCN_string.put("umgr_rcode_illigel_grant_type", "缺少授权类型或者授权类型非法");
            zh_rCN_string.put("umgr_rcode_code_required", "缺少验证码参数");
            zh_rCN_string.put("umgr_rcode_refresh_token_required", "缺少刷新令牌参数");
            zh_rCN_string.put("umgr_rcode_access_token_required", "缺少数据访问令牌参数");
            zh_rCN_string.put("umgr_rcode_appid_absent", "应用ID不存在或者应用未注册");
            zh_rCN_string.put("umgr_rcode_illigel_appkey", "应用应用校验密码非法或者不匹配");
            zh_rCN_string.put("umgr_rcode_illigel_redirect_url", "非法的回调地址");
            zh_rCN_string.put("umgr_rcode_app_offline", "应用没有上线");
            zh_rCN_string.put("umgr_rcode_illigel_access_token", "非法令牌参数");
            zh_rCN_string.put("umgr_rcode_access_token_expired", "过期的令牌");
            zh_rCN_string.put("umgr_rcode_access_token_abolished", "令牌被废除");
            zh_rCN_string.put("umgr_rcode_validate_access_token_failure", "验证令牌失败");
            zh_rCN_string.put("umgr_rcode_illigel_uid", "用户id不合法");
            zh_rCN_string.put("umgr_rcode_get_appid_failure", "获取应用ID失败");
            zh_rCN_string.put("umgr_rcode_get_code_failure", "获取验证码失败");
            zh_rCN_string.put("umgr_rcode_get_access_token_by_code_failure", "根据验证码获取数据访问令牌失败");
            zh_rCN_string.put("umgr_rcode_code_reused", "Code被重复使用");
            zh_rCN_string.put("umgr_rcode_get_access_token_failure", "获取数据访问令牌失败");
            zh_rCN_string.put("umgr_rcode_get_refresh_token_failure", "获取刷新令牌失败");
            zh_rCN_string.put("umgr_rcode_get_app_scope_failure", "获取APP权限列表失败");
            zh_rCN_string.put("umgr_rcode_get_app_scope_on_user_failure", "获取指定用户对指定应用的授权列表失败");
            zh_rCN_string.put("umgr_rcode_get_api_failure", "获取API信息失败");
            zh_rCN_string.put("umgr_rcode_authorize_scope_failure", "用户对指定APP授权失败");
            // This text is identical to the scope-failure entry just above, so lookups by either
            // key return the same message.
            zh_rCN_string.put("umgr_rcode_authorize_expiretime_failure", "用户对指定APP授权失败");
            zh_rCN_string.put("umgr_rcode_api_unauthorized", "该应用使用API未经过用户授权");
            zh_rCN_string.put("umgr_rcode_app_apply_permissions_required", "应用尚未申请该API的权限");
            zh_rCN_string.put("umgr_rcode_http_failure", "网络传输错误");
            zh_rCN_string.put("umgr_rcode_http_post_required", "网络请求方法错误");
            zh_rCN_string.put("umgr_rcode_http_req_failure", "网络请求错误");
            zh_rCN_string.put("umgr_rcode_http_res_failure", "网络响应错误");
            zh_rCN_string.put("umgr_rcode_http_recv_failure", "网络接收数据时发生错误");
            zh_rCN_string.put("umgr_rcode_http_client_protocol_failure", "客户端协议错误");
            zh_rCN_string.put("umgr_rcode_http_ioexception", "网络请求出现异常");
            zh_rCN_string.put("umgr_rcode_input_appid_mismatch", "输入的应用ID和登记的应用ID不匹配");
            zh_rCN_string.put("umgr_rcode_json_parse_failure", "JSON解析失败");
            zh_rCN_string.put("umgr_rcode_server_uninstalled", "服务未安装");
            zh_rCN_string.put("umgr_rcode_server_startup_failure", "服务启动失败");
            zh_rCN_string.put("umgr_rcode_illigel_appid_configuration", "不合法的应用ID配置信息");
            zh_rCN_string.put("umgr_rcode_response_mismatch", "响应和请求不匹配");
            zh_rCN_string.put("umgr_rcode_rpc_failure", "远程调用失败");
            zh_rCN_string.put("umgr_rcode_zip_failure", "数据压缩失败");
            zh_rCN_string.put("umgr_rcode_unzip_failure", "数据解压失败");
            zh_rCN_string.put("umgr_rcode_userid_required", "需要传入用户ID");
            zh_rCN_string.put("umgr_rcode_get_local_logininfo_failed", "获取本地登录信息失败");

            zh_rCN_string.put("umgr_rcode_ok", "所有操作成功");
            zh_rCN_string.put("umgr_rcode_fail", "出现未知类型错误");
            // error.
            zh_rCN_string.put("umgr_error_illigel_username", "用户不合法");
            zh_rCN_string.put("umgr_error_illigel_authcode", "验证码不是数字");
            zh_rCN_string.put("umgr_error_illigel_pwd", "密码不符合规则");
            zh_rCN_string.put("umgr_error_illigel_confirm_pwd", "两次密码不相同");
            zh_rCN_string.put("umgr_rcode_illigel_phone", "电话号码不符合规则");
            zh_rCN_string.put("umgr_rcode_illigel_mail", "邮箱不符合规则");
            zh_rCN_string.put("umgr_rcode_modify_pwd_success", "密码修改成功");
            zh_rCN_string.put("umgr_scope_unknown", "其它权限");
            zh_rCN_string.put("umgr_scope_getuserinfo", "获取用户基本信息");

            zh_rCN_string.put("umgr_modify_success", "修改成功");
        } else if ("zh_TW".equals(language)) {
            // download:
            zh_rTW_string.put("NFS_DOWNLOAD_TIPS", "下載提示");
            zh_rTW_string.put("NFS_DOWNLOAD_TITLE", "下載工作");
            zh_rTW_string.put("NFS_DOWNLOAD_CONTENT", "個下載工作！");
            zh_rTW_string.put("NFS_DOWNLOAD_ONE_TASK", "正在下載中！");
            zh_rTW_string.put("NFS_NO_SPACE_TITLE", "空間不足");
            zh_rTW_string.put("NFS_NO_SPACE_CONTENT", "下載路徑空間不足！");
            zh_rTW_string.put("NFS_DOWNLOAD_FAIL_TITLE", "下載失敗");
            zh_rTW_string.put("NFS_DOWNLOAD_FAIL_CONTENT", "下載失敗！");
            // These two success keys exist only in this table, so under any other language
            // getString returns null for them.
            zh_rTW_string.put("NFS_DOWNLOAD_SUCESS_TITLE", "下載成功");
            zh_rTW_string.put("NFS_DOWNLOAD_SUCESS_CONTENT", "下載成功！");

            // update
            zh_rTW_string.put("update_app_name", "酷雲升級");
            zh_rTW_string.put("update_net_operation_failed", "網絡作業失敗");
            zh_rTW_string.put("update_no_effective_param", "無有效參數");
            zh_rTW_string.put("update_file_download_compelete", "%s下載完成，點擊安裝");
            // A later put with the same key replaces this value. "update_notification" is put
            // again below, so lookups return the later text "提示", not this one.
            zh_rTW_string.put("update_notification", "系統升級提示");
            zh_rTW_string.put("update_mount_success", "安裝成功");

            zh_rTW_string.put("update_one_have_avliable_app", "有新版本:%s");
            zh_rTW_string.put("update_notification_content", "您有%s個應用可以更新");
            // The tab characters are stored inside the value and appear in the returned text
            // as-is.
            zh_rTW_string.put("update_app_size", "大\t\t小：");
            zh_rTW_string.put("update_launch", "啟動");
            zh_rTW_string.put("update_can_not_launch", "不能啟動");
            zh_rTW_string.put("update_update", "升級");
            zh_rTW_string.put("update_download", "下載");
            zh_rTW_string.put("update_ignore", "忽略");
            zh_rTW_string.put("update_no_effective_networks", "沒有有效網絡");
            zh_rTW_string.put("update_please_insert_sdcard", "無SD卡或是SD卡容量不足10M");
            zh_rTW_string.put("update_notification", "提示");
            zh_rTW_string.put("update_ignore_ok", "确定忽略%s该次升級吗？");
            zh_rTW_string.put("update_cancel", "取消");
            zh_rTW_string.put("update_mount", "安裝");
            zh_rTW_string.put("update_delete", "删除");
            zh_rTW_string.put("update_delete_success", "已经删除");
            zh_rTW_string.put("update_mounting", "安裝中");
            zh_rTW_string.put("update_download_continue", "繼續");
            zh_rTW_string.put("update_pause", "暫停");
            zh_rTW_string.put("update_retry", "重試");
            zh_rTW_string.put("update_unvaliable_delete", "此工作不能刪除");
            zh_rTW_string.put("update_delete_ok", "刪除%s嗎？");
            zh_rTW_string.put("update_sure", "確定");
            zh_rTW_string.put("update_cancel_success", "取消成功");
            zh_rTW_string.put("update_download_failed", "下載失敗");
            zh_rTW_string.put("update_no_new_version", "您當前檔案為最新檔案");

            zh_rTW_string.put("update_down_notification", "升級提示");
            zh_rTW_string.put("update_package_version", "版本:");
            zh_rTW_string.put("update_package_size", "大小：");
            zh_rTW_string.put("update_download_install", "下載并安裝");
            // This repeats an earlier put with the same key and value, so the stored entry does
            // not change.
            zh_rTW_string.put("update_download_continue", "繼續");
            zh_rTW_string.put("update_download_ongoing", "正在下載安裝包...");
            zh_rTW_string.put("update_update_connect_failer", "連接失敗，請檢查數據網路。");
            // "update_update_download_failure" is put again further down with different text.
            // Because the later put wins, lookups return "下載失敗，點擊重試！".
            zh_rTW_string.put("update_update_download_failure", "下載失敗，請檢查數據網路。");

            zh_rTW_string.put("update_update_checking", "正在檢查中，請稍候");

            zh_rTW_string.put("update_latest_version_tips", "提示信息");
            zh_rTW_string.put("update_official_website", "您當前檔案是最新的，去官網看看有驚喜哦！");
            zh_rTW_string.put("update_skip_official_website", "去官網看看");
            zh_rTW_string.put("update_update_download_updatenow", "即可升級");
            zh_rTW_string.put("update_update_download_updatelater", "以後再說");
            zh_rTW_string.put("update_update_download_preparing", "準備下載中...");
            // These values pass through String.format in the two-argument getString. Any literal
            // percent sign added to such a value must be written as %%, or the format call throws.
            zh_rTW_string.put("update_update_download_complete_percent", "已下載%s");
            zh_rTW_string.put("update_update_download_completed", "下載完成");
            zh_rTW_string.put("update_update_download_failure", "下載失敗，點擊重試！");
            zh_rTW_string.put("update_update_download_installing", "正在安裝，請稍候！");
            zh_rTW_string.put("update_update_download_installed", "安裝成功，點擊打開！");
            zh_rTW_string.put("update_update_download_install_failure", "安裝失敗，請手動安裝！");

            // notification
            zh_rTW_string.put("update_notification_update_immediately", "馬上升級");
            zh_rTW_string.put("update_notification_replace_immediately", "馬上替換");

            zh_rTW_string.put("update_notification_oneupgrade_content", "%s有新版本，點擊查看");
            zh_rTW_string.put("update_notification_onereplace_content", "%s存在安全风险");
            zh_rTW_string.put("update_notification_onereplace_text", "建議您替換安裝官方正版應用");
            zh_rTW_string.put("update_notification_oneupgrade_tip", "雙指滑動可以展開!");

            zh_rTW_string.put("update_notification_moreupgrade_content", "%s款應用有新版本");
            zh_rTW_string.put("update_notification_morereplace_content", "%s款應用有安全風險");

            zh_rTW_string.put("update_notification_progress_text", "安裝包下載%s");
            // The two %s placeholders are filled in argument order. For example,
            // getString("update_notification_downingstat_text", 2, 1) yields "2個應用正在下載,
            // 1個應用正在等待中".
            zh_rTW_string.put("update_notification_downingstat_text", "%s個應用正在下載, %s個應用正在等待中");
            zh_rTW_string.put("update_notification_install_ongoing_text", "%s正在安裝中");
            zh_rTW_string.put("update_notification_install_success_text", "%s安裝成功");
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance; every
     * call takes that lock, even after the instance exists.
     */
    public static synchronized L10NString getInstance() {
        if (null == sInstance) {
            sInstance = new L10NString();

        }
        return sInstance;
    }

    /**
     * Returns null for a null or empty key before touching any map. This order matters because
     * ConcurrentHashMap.get(null) throws NullPointerException.
     */
    public String getString(String key) {
        String rc = "";
        String s = null;
        if (TextUtils.isEmpty(key)) {
            return null;
        } else {
            // Compares against the same load-time language that the static block used, so the
            // lookup goes to the one Chinese table that was actually filled.
            if ("zh_CN".equals(language)) {
                s = zh_rCN_string.get(key);
            } else if ("zh_TW".equals(language)) {
                s = zh_rTW_string.get(key);
            }
            // A missing or empty localized value falls back. For example, under zh_CN
            // "NFS_NO_SPACE_TITLE" is absent from the simplified table, so the result is "No
            // space".
            if (!TextUtils.isEmpty(s)) {
                rc = s;
            } else {
                // The fallback table holds only the download keys, so any other missing key
                // returns null here; for example, "umgr_login" returns null under en_US.
                rc = string.get(key);
            }
            // The result is localized text, fallback text, or null. It is never the empty string,
            // because every value put into these tables is non-empty and empty localized values
            // are skipped.
            return rc;
        }
    }

    /**
     * The looked-up text is used as a java.util.Formatter pattern. If getString returns null, so
     * does this. Arguments that don't fit a conversion throw IllegalFormatException. Extra
     * arguments are ignored.
     */
    public String getString(String key, Object... args) {
        // A call with just a String key binds to the one-argument overload rather than back to
        // this varargs method, so this lookup does not recurse.
        String s = getString(key);
        // The load-time locale is passed explicitly. For example, under zh_TW,
        // getString("update_notification_install_success_text", "X") returns "X安裝成功".
        return s == null ? null : String.format(locale, s, args);
    }
}

/*
 * Chinese-locale resource bundle mapping status, error and dialog keys to display text. Most error
 * codes have two keys: the bare code for the message body and the code plus a .title suffix for
 * its heading, so callers look up both from one code. ListResourceBundle answers each lookup from
 * the pairs returned by getContents.
 */
package com.amazon.audible.sdk.todo.resources;

import java.util.ListResourceBundle;

public class ToDoHandlerResources_zh extends ListResourceBundle {

    /**
     * Several error codes share identical title and body text. {0} in the login and player-ID
     * messages is a positional argument that the caller supplies. Under ResourceBundle rules, a
     * key absent here is sought in the parent bundle.
     */
    static final Object[][] CONTENTS = {
            { "todo.default.title", "Unknown_Title" },
            { "default.error.message.title", "网络错误" },
            { "DB_CONNECT_ERROR.title", "网络错误" },
            { "NO_GROUP_ID.title", "网络错误" },
            { "NO_GROUPID_ERROR.title", "网络错误" },
            { "PURCHASE_AUTHORIZATION.title", "网络错误" },
            { "SIGNATURE_GENERATION_FAILURE.title", "网络错误" },
            { "INVALID_PLAYER_ID.title", "网络错误" },
            { "SIGNATURE_GENERATION_FAILURE1.title", "网络错误" },
            { "SIGNATURE_GENERATION_FAILURE2.title", "网络错误" },
            { "NO_ACCOUNT_ERROR.title", "登录失败" },
            { "BAD_LOGIN_ERROR.title", "登录失败" },
            { "ACTIVATION_LIMIT_MSG.title", "授权失败" },
            { "DELETE_SUCCESS", "内容已删除" },
            { "DOWNLOAD_SUCCESS", "内容已下载" },
            { "DOWNLOAD_STARTED", "正在下载" },
            { "DB_CONNECT_ERROR", "遇到技术问题，请稍后重试。" },
            {
                    "NO_ACCOUNT_ERROR",
                    "您输入的用户名和密码不匹配任何 Audible 帐户记录，请确认您已正确输入信息。如需帮助，请联系 Audbile 客服（{0}）。" },
            {
                    "BAD_LOGIN_ERROR",
                    "您输入的用户名和密码不匹配任何 Audible 帐户记录，请确认您已正确输入信息。如需帮助，请联系 Audbile 客服（{0}）。" },
            { "NO_GROUP_ID", "遇到技术问题，请稍后重试。" },
            { "NO_GROUPID_ERROR", "遇到技术问题，请稍后重试。" },
            { "PURCHASE_AUTHORIZATION", "遇到技术问题，请稍后重试。" },
            { "SIGNATURE_GENERATION_FAILURE", "遇到技术问题，请稍后重试。" },
            { "INVALID_PLAYER_ID", "遇到技术问题，请稍后重试。如需帮助，请联系 Audible 客服（{0}）。" },
            { "SIGNATURE_GENERATION_FAILURE1", "遇到技术问题，请稍后重试。" },
            { "SIGNATURE_GENERATION_FAILURE2", "遇到技术问题，请稍后重试。" },
            {
                    "ACTIVATION_LIMIT_MSG",
                    "您已达到亚马逊帐户关联设备数目上限，请注销不再使用的设备。如需帮助，请访问 Kindle 客服（www.amazon.com/devicesupport）。" },
            { "default.error.message", "遇到技术问题，请稍后重试。" },
            { "todo.dialog.close.button.name", "关闭" },

    };

    /**
     * Returns the shared static array itself, and the base class reads it to build its lookup
     * table.
     */
    @Override
    public Object[][] getContents() {
        return CONTENTS;
    }

}

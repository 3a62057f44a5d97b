package com.dralatro.aliyunlogsdk.sdk;

/**
 * 用户资料：本应用不上报用户资料，请求里没有 user_details。
 */
public class UserData {

    /**
     * "" or a string that starts with "&".
     */
    static String getDataForRequest() {
        // Empty, so the request carries no user details.
        return "";
    }
}

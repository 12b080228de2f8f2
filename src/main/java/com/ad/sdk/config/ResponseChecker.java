/*
 * Classifies a parsed server reply by its integer "code" field; a missing or unparsable code reads
 * as -1, so both checks return false.
 */
package com.ad.sdk.config;

import org.json.JSONObject;

/**
 * 服务端应答的 code：200 成功，401 token 无效或过期
 */
public class ResponseChecker {
    private static final int CODE_SUCCESS = 200;
    private static final int CODE_TOKEN_EXPIRED = 401;

    public static boolean isSuccess(JSONObject response) {
        return response.optInt("code", -1) == CODE_SUCCESS;
    }

    public static boolean isTokenExpired(JSONObject response) {
        return response.optInt("code", -1) == CODE_TOKEN_EXPIRED;
    }
}

package com.bradedex.xz_cidao.tool.pay;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay payment client, which cannot be had here: every signed order is
 * answered with resultStatus "6001" (cancelled by the user), so nothing is paid. Only a test's
 * own call may set another answer.
 */
public class AlipayClient {
    private static String answer = "6001";

    /** For tests only: the resultStatus the stand-in gives to the next payments. */
    public static void setAnswerForTest(String resultStatus) {
        answer = resultStatus;
    }

    public static Map<String, String> payV2(String orderInfo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}

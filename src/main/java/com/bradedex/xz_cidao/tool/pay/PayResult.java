package com.bradedex.xz_cidao.tool.pay;

import java.util.Map;

/**
 * The answer of an Alipay payment: resultStatus ("9000" paid, "8000" being confirmed, "6001"
 * cancelled, others failed) and result.
 */
public class PayResult {
    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

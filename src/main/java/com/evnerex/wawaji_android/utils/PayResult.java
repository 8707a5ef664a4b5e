/*
 * Copies the two entries out of the given map once, in the constructor. A key the map lacks leaves
 * its field null, and the getters return the stored strings unchanged.
 */
package com.evnerex.wawaji_android.utils;

import java.util.Map;

/**
 * The map returned by Alipay's payV2: resultStatus ("9000" = paid) and result (JSON text).
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

package com.talsafen.sfly.utils.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the string PayTask.pay returns, "resultStatus={9000};memo={...};result={...}", into its
 * status and result. A part that is missing reads as null.
 */
public class PayResult {
    private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        Matcher m = PART.matcher(rawResult);
        while (m.find()) {
            String key = m.group(1);
            if ("resultStatus".equals(key)) {
                resultStatus = m.group(2);
            } else if ("result".equals(key)) {
                result = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}

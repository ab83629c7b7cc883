package com.mbridge.msdk.config.component.common.express;

import com.mbridge.msdk.config.dynamic.binddata.wrapper.BindDataContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the expression context of the Mintegral (MBridge) ads SDK, which no registry here
 * serves: it holds named values and applies the assignment operators =, +=, -=, *=, /= and %= to
 * them. Whole numbers stay whole (int unless a long takes part); a decimal on either side makes
 * the result a double; += with a text on either side joins the texts.
 */
public class ExpressionContext {
    private final Map<String, Object> values = new HashMap<>();

    public Object applyOperator(Object target, List<Object> params, String operator, BindDataContext bindDataContext) {
        String name = String.valueOf(target);
        Object value = params.get(0);
        if (!"=".equals(operator)) {
            Object old = values.get(name);
            char op = operator.charAt(0);
            if (op == '+' && (old instanceof String || value instanceof String)) {
                value = String.valueOf(old) + value;
            } else if (isDecimal(old) || isDecimal(value)) {
                double a = ((Number) old).doubleValue(), b = ((Number) value).doubleValue();
                value = op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : op == '/' ? a / b : a % b;
            } else {
                long a = ((Number) old).longValue(), b = ((Number) value).longValue();
                long result = op == '+' ? a + b : op == '-' ? a - b : op == '*' ? a * b : op == '/' ? a / b : a % b;
                value = (old instanceof Long || value instanceof Long) ? (Object) result : (Object) (int) result;
            }
        }
        values.put(name, value);
        return value;
    }

    private static boolean isDecimal(Object value) {
        return value instanceof Double || value instanceof Float;
    }
}

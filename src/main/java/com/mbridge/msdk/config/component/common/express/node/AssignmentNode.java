/*
 * Evaluates an assignment by evaluating the target, then the value, and passing both with the
 * operator string to the context's applyOperator.
 */
package com.mbridge.msdk.config.component.common.express.node;

import com.mbridge.msdk.config.component.common.express.ExpressionContext;
import com.mbridge.msdk.config.component.common.express.ExpressionType;
import com.mbridge.msdk.config.dynamic.binddata.wrapper.BindDataContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AssignmentNode extends ExpressionNode {
    private static final Set<String> ASSIGNMENT_OPERATORS = Set.of("=", "+=", "-=", "*=", "/=", "%=");
    String operator;
    ExpressionNode left;
    ExpressionNode right;

    public AssignmentNode(String operator, ExpressionNode left, ExpressionNode right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public Object evaluate(ExpressionContext context, ExpressionType expressionType, BindDataContext bindDataContext) {
        // The target side is always evaluated in assignment mode.
        Object leftObj = this.left.evaluate(context, ExpressionType.ASSIGNMENT, bindDataContext);
        // The value side keeps the caller's expression type. For "a -= b", a is evaluated in
        // assignment mode, b in the caller's mode, and applyOperator receives a's result, the
        // one-element list containing b's value, and "-=".
        Object value = this.right.evaluate(context, expressionType, bindDataContext);
        // The single value is wrapped in a list because applyOperator takes its operands as a
        // parameter list.
        List<Object> tempParams = new ArrayList<>();
        tempParams.add(value);
        return context.applyOperator(leftObj, tempParams, this.operator, bindDataContext);
    }
}

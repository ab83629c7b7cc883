package com.mbridge.msdk.config.component.common.express.node;

import com.mbridge.msdk.config.component.common.express.ExpressionContext;
import com.mbridge.msdk.config.component.common.express.ExpressionType;
import com.mbridge.msdk.config.dynamic.binddata.wrapper.BindDataContext;

/**
 * A node of an expression tree; evaluating it in a context gives its value.
 */
public abstract class ExpressionNode {
    /**
     * The result is an Object, so callers cast it to the type they expect from the node.
     */
    public abstract Object evaluate(ExpressionContext context, ExpressionType expressionType, BindDataContext bindDataContext);
}

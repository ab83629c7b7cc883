/*
 * Plain JUnit test of AssignmentNode using a Leaf stub that logs each evaluation. The log shows
 * that the left side is evaluated first, in ASSIGNMENT mode, to give the name, and the right side
 * after it with the caller's type. One ExpressionContext carries the named value from each
 * assignment to the next.
 */
package com.mbridge.msdk.config.component.common.express.node;

import static org.junit.Assert.assertEquals;

import com.mbridge.msdk.config.component.common.express.ExpressionContext;
import com.mbridge.msdk.config.component.common.express.ExpressionType;
import com.mbridge.msdk.config.dynamic.binddata.wrapper.BindDataContext;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class AssignmentNodeTest {

    /** A leaf that records when it is evaluated and in which mode, then gives its value. */
    static class Leaf extends ExpressionNode {
        final Object value;
        final List<String> log;

        Leaf(Object value, List<String> log) {
            this.value = value;
            this.log = log;
        }

        @Override
        public Object evaluate(ExpressionContext context, ExpressionType type, BindDataContext data) {
            // Logs value and mode, so the test can check the order of evaluation and the mode
            // used.
            log.add(value + ":" + type);
            return value;
        }
    }

    @Test
    public void assignmentAndCompoundAssignmentChangeTheNamedValue() {
        ExpressionContext context = new ExpressionContext();
        List<String> log = new ArrayList<>();
        // = stores 17 under count and returns it.
        assertEquals(17, new AssignmentNode("=", new Leaf("count", log), new Leaf(17, log))
                .evaluate(context, null, new BindDataContext()));
        assertEquals("[count:ASSIGNMENT, 17:null]", log.toString());

        // A worked chain on the shared context: 17 + 5 = 22, then 22 % 4 = 2, then 2 / 4.0 = 0.5.
        // Each result is both returned and kept for the next step.
        assertEquals(22, new AssignmentNode("+=", new Leaf("count", log), new Leaf(5, log)).evaluate(context, null, null));
        assertEquals(2, new AssignmentNode("%=", new Leaf("count", log), new Leaf(4, log)).evaluate(context, null, null));
        // The double right operand makes the division give 0.5.
        assertEquals(0.5, new AssignmentNode("/=", new Leaf("count", log), new Leaf(4.0, log)).evaluate(context, null, null));
    }
}

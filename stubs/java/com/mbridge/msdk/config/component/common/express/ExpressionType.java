package com.mbridge.msdk.config.component.common.express;

/**
 * Stand-in for the expression type of the Mintegral (MBridge) ads SDK, which no registry here
 * serves: the mode a node is evaluated in. ASSIGNMENT asks a node for the name it stands for.
 */
public enum ExpressionType {
    ASSIGNMENT
}

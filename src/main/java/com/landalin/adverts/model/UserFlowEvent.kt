/*
 * Sealed event hierarchy whose only case is the stateless ReviewEnd singleton.
 */
package com.landalin.adverts.model

sealed class UserFlowEvent {
    object ReviewEnd : UserFlowEvent()
}

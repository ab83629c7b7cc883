package com.landalin.adverts.model

/**
 * A default-constructed state starts with the counter at zero and no win.
 */
data class UserFlowState(
    val counterValue: Int = 0,  // Здесь counterValue будет инициализирован значением 0
    val hasWon: Boolean = false  // Аналогично, hasWon будет false по умолчанию
)

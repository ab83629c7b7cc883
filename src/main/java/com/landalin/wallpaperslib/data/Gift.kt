/*
 * Immutable value pairing a name with an image URL string, compared by value.
 */
package com.landalin.wallpaperslib.data

data class Gift(val name: String, val imageUrl: String)

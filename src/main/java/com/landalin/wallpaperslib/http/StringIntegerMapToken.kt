/*
 * Gives Gson a reified type for parsing JSON into string-to-integer maps.
 */
package com.landalin.wallpaperslib.http

import com.google.gson.reflect.TypeToken

class StringIntegerMapToken : TypeToken<Map<String, Int>>()

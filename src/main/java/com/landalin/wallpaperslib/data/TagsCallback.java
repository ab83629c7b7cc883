/*
 * Receives the result of loading tags: a list on success or an error message.
 */
package com.landalin.wallpaperslib.data;

import java.util.ArrayList;

public interface TagsCallback {
    void onSuccess(ArrayList<Tags> tags);
    void onError(String errorMessage);
}

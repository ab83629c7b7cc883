// Stand-in for Firebase Realtime Database (not served by any registry here): BaseActivity only
// declares a field of this type and calls nothing on it.
package com.google.firebase.database;

public class DatabaseReference {
}

// Stand-in for Firebase Auth's AuthResult (not served by a public registry): the app reads none of it.
package com.google.firebase.auth;

public interface AuthResult {
}

// Stand-in for Twitter Kit's TwitterAuthClient: the type only (the app declares an unused field of
// it; TwitterLoginButton signs in).
package com.twitter.sdk.android.core.identity;

public class TwitterAuthClient {
}

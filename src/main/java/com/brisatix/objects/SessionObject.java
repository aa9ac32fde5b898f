/*
 * Gson mapping of a session response: access and refresh tokens, expiry kept as an unparsed
 * string, a proposed username and the member.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

public class SessionObject {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("expires_at")
    public String expiresAt;

    @SerializedName("proposed_username")
    public String proposedUsername;

    public MemberObject user;

}

/*
 * Holds stored credentials with the kind of the last login; the no-argument constructor leaves
 * both credentials null and the login type NORMAL.
 */
package com.brisatix.objects;

import com.brisatix.utilities.helpers.SPHelper;

public class AutoLoginObject {

    public String username;
    public String password;
    public SPHelper.LastLoginType loginType = SPHelper.LastLoginType.NORMAL;

    public AutoLoginObject() {
    }

    public AutoLoginObject(String username, String password, SPHelper.LastLoginType loginType) {
        this.username = username;
        this.password = password;
        this.loginType = loginType;
    }

}

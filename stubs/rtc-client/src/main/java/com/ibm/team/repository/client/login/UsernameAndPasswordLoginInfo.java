/*
 * STAND-IN for the com.ibm.team plain Java client API, which no registry we reach serves. Only
 * what RTCClientHelper calls; a real installation replaces this module with the real client jars.
 */
package com.ibm.team.repository.client.login;

import com.ibm.team.repository.client.ILoginInfo2;

public class UsernameAndPasswordLoginInfo implements ILoginInfo2 {
    private final String userId;
    private final String password;

    public UsernameAndPasswordLoginInfo(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}

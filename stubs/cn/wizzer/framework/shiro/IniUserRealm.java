/*
 * Stand-in for the platform's sign-in: users, passwords and roles come from shiro.ini, and the
 * principal is a user carrying its loginname.
 */
package cn.wizzer.framework.shiro;

import lombok.Data;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.text.IniRealm;

public class IniUserRealm extends IniRealm {

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        AuthenticationInfo info = super.doGetAuthenticationInfo(token);
        return info == null ? null : new SimpleAuthenticationInfo(new User((String) token.getPrincipal()), info.getCredentials(), getName());
    }

    @Data
    public static class User {

        private final String loginname;

        // 授权时按用户名查角色
        @Override
        public String toString() {
            return loginname;
        }
    }
}

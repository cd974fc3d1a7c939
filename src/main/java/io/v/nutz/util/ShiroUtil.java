/*
 * Reads the signed-in Shiro principal.
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    /**
     * 当前登录用户的属性，未登录时为null
     */
    public static Object getPrincipalProperty(String property) {
        // The principal belongs to the current thread's subject and is null before sign-in.
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // Mirror reads the named property by reflection, for example loginname on the realm's
        // User.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }
}

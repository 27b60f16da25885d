/*
 * Base user that holds id, name, password and lists of permissions and roles, with checks that
 * require every requested permission or role to be present. The lists are exposed read-only, while
 * subclasses may clear or replace them.
 */
package com.dalvilix.boot.mvc.controller.session.user;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractBasicUserInfo implements Serializable, ConversationIdentity {

    private static final long serialVersionUID = 6358090833420568816L;

    /**
     * 用户Id
     */
    private String userId;
    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;

    /**
     * 用户的权限列表
     */
    protected List<Serializable> perms = new ArrayList<>();
    /**
     * 用户的角色列表
     */
    protected List<Serializable> roles = new ArrayList<>();

    protected void clearPerms() {
        perms.clear();
    }

    protected void clearRoles() {
        roles.clear();
    }

    /**
     * A null argument becomes a fresh empty list; a non-null list is kept by reference, so the
     * caller's later changes to it show up here.
     */
    protected void resetPerms(final List<Serializable> perms) {
        this.perms = perms == null ? new ArrayList<>() : perms;
    }

    protected void resetRoles(final List<Serializable> roles) {
        this.roles = roles == null ? new ArrayList<>() : roles;
    }

    public void addPerm(final Serializable perm) {
        perms.add(perm);
    }

    public void addRole(final Serializable role) {
        roles.add(role);
    }

    /**
     * The view is read-only but tracks the backing list, so a later addPerm appears in a view
     * returned earlier.
     */
    public List<Serializable> getPerms() {
        return Collections.unmodifiableList(perms);
    }

    public List<Serializable> getRoles() {
        return Collections.unmodifiableList(roles);
    }

    public boolean isNotHavePerms() {
        return perms.isEmpty();
    }

    public boolean isNotHaveRole() {
        return roles.isEmpty();
    }

    /** 判断用户是否有权限，全部出现都返回true */
    public boolean hasPerms(final Serializable... perms) {
        // Null or empty arguments count as satisfied. Matching uses contains, so equals decides;
        // e.g. with perms [a, b], hasPerms(a, b) is true and hasPerms(a, c) returns false at c.
        if (perms == null || perms.length == 0) {
            return true;
        }
        for (final Serializable perm : perms) {
            if (!this.perms.contains(perm)) {
                return false;
            }
        }
        return true;
    }

    /** 判断用户是否有角色，全部出现都返回true */
    public boolean hasRoles(final Serializable... roles) {
        // Same all-must-match rule as hasPerms, applied to the role list; asking for no roles
        // gives true.
        if (roles == null || roles.length == 0) {
            return true;
        }
        for (final Serializable role : roles) {
            if (!this.roles.contains(role)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

}

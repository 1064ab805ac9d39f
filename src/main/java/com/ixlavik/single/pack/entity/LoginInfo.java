/*
 * Plain data holder for a logged-in account's ids, names and head.
 */
package com.ixlavik.single.pack.entity;

/** A logged-in account. */
public class LoginInfo {
    public String userId;
    public String openId;
    public String username;
    public String nickname;
    public String head;
}

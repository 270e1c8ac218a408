/*
 * Holds the account's fields as strings, dates and counts included; Utils keeps the current one in
 * userInfo.
 */
package com.velnotix.systems.model;

/**
 * The panel's user_info of the logged-in account.
 */
public class UserInfo {
    public String auth;
    public String username;
    public String password;
    public String message;
    public String status;
    public String exp_date;
    public String is_trial;
    public String active_cons;
    public String created_at;
    public String max_connections;
}

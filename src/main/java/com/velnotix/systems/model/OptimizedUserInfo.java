package com.velnotix.systems.model;

/**
 * A saved account; kept with Gson in the pref "optimized_user_infos".
 */
public class OptimizedUserInfo {
    /**
     * Gson maps these fields by name, so renaming one stops saved accounts from reading back into
     * it.
     */
    public String name;
    public String username;
    public String password;
    public String code;
    public String serverUrl;
}

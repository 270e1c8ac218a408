/*
 * Holds the reply's strings; Utils keeps the current one in its static securityInfo field.
 */
package com.velnotix.systems.model;

/**
 * The activation service's reply.
 */
public class SecurityInfo {
    public String token;
    public String servers;
    public String message;
    public String packageName;
    public String backgroundUrl;
    public String logoUrl;
    public String introYoutubeUrl;
    public String helpYoutubeUrl;
    public String estate;
}

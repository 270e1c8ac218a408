package com.velnotix.systems.model;

/**
 * The panel's server_info from the login reply.
 */
public class ServerInfo {
    public String url;
    public String port;
    public String https_port;
    public String server_protocol;
    public String rtmp_port;
    /**
     * Utils.makeCatchUpTVURL writes catch-up start times in this zone. The ports stay text.
     */
    public String timezone;
    public String timestamp_now;
    public String time_now;
}

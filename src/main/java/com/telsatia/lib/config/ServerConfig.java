/*
 * Holds fixed defaults for reaching the platform service: host name, path prefix, plain and TLS
 * ports with TLS on by default, and the tracking endpoint names.
 */
package com.telsatia.lib.config;

public class ServerConfig {
	public static final String DEFAULT_SERVICE_HOSTNAME = "prod.game-platform.example";
	public static final String DEFAULT_SERVICE_PREFIX = "platform";
	public static final int DEFAULT_SERVICE_PORT_HTTP = 80;
	
	public static final int DEFAULT_SERVICE_PORT_HTTPS = 443;
	public static final boolean DEFAULT_SERVICE_SSL_ENABLED = true;
	
	public static final String DEFAULT_TRACKING_ACTION = "track.php";
	public static final String DEFAULT_TRACKING_SERVICE = "track";
}

// Stand-in for the DOIP library's client settings: the repository URL ("tcp://host:port"); the
// stand-in's framing has one protocol version, so the version a caller gives is not kept.
package org.syrorio.doip.endpoint.client;

public class ClientConfig {
    public String url;

    public static ClientConfig fromUrl(String url) {
        ClientConfig config = new ClientConfig();
        config.url = url;
        return config;
    }

    public static ClientConfig fromUrl(String url, String version) {
        return fromUrl(url);
    }
}

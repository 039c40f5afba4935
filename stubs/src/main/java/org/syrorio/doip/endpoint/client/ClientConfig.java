// Stand-in for the DOIP library's client settings: the repository URL ("tcp://host:port") and
// protocol version.
package org.syrorio.doip.endpoint.client;

public class ClientConfig {
    public String url;
    public String version;

    public static ClientConfig fromUrl(String url) {
        return fromUrl(url, null);
    }

    public static ClientConfig fromUrl(String url, String version) {
        ClientConfig config = new ClientConfig();
        config.url = url;
        config.version = version;
        return config;
    }
}

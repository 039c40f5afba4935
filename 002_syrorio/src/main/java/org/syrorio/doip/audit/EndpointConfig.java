/*
 * Holds an endpoint's settings as public fields: router URI, repository name, key pair, audit type
 * and free-form JSON extras. The two static defaults are writable and shared by all instances.
 */
package org.syrorio.doip.audit;

import com.google.gson.JsonObject;

import org.syrorio.doip.audit.writer.AuditType;

public class EndpointConfig {// 这个是Repo的多个可选config...
    public static int defaultDOIPServerPort = 2051;
    public static String defaultRepoType = "AutoAuditRepo";
    public String routerURI;
    public String repoName;
    public String publicKey;
    public String privateKey;
    public AuditType auditType;
    // 提供用户使用的私参，比如数据库配置等
    public JsonObject extraConfig;
}

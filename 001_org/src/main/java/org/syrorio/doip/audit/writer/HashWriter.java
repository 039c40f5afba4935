/*
 * Produces protocol audit records and sends them to an audit repository over DOIP. Each extract
 * overload copies the operation, status, request and response hashes, signers and the endpoint
 * context's client and server identities into an AuditProtocalLog. write logs the record as JSON
 * and sends it as an update to the configured audit DOID, reconnecting first if the connection has
 * dropped.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.Gson;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.auditrepo.AutoAuditDO;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.client.ClientConfig;
import org.syrorio.doip.endpoint.client.DoipClientImpl;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCode;

public class HashWriter extends LogWriter {
    private static final Logger LOGGER = LogManager.getLogger(HashWriter.class);
    DoipClientImpl doipClient = new DoipClientImpl();
    AuditConfig auditConfig;

    public HashWriter(AuditConfig config) {
        this.auditConfig = config;
        // No connection is opened when the config has no audit URL.
        if (config.getAuditUrl() != null) doipClient.connect(ClientConfig.fromUrl(config.getAuditUrl()));
    }

    @Override
    public void write(AuditLog log) {
        // Throwable is caught so that a failed connect or send only prints a stack trace and
        // leaves the calling worker thread running.
        try {
            LOGGER.info(new Gson().toJson(log));
            if (!doipClient.isConnected()) {
                doipClient.reconnect(auditConfig.getAuditUrl());
            }
            doipClient.sendRawMessage(
                    AutoAuditDO.updateMsg(auditConfig.getAuditDoid(), log.asJson()),
                    emptyCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public AuditLog extract(EndpointContext ctx,IrpMessage request, IrpMessage response) {
        // Any exception while reading the messages is printed, and null is returned instead of a
        // partial record.
        try {
            AuditProtocalLog log = new AuditProtocalLog();
            log.time = System.currentTimeMillis();
            log.doid = new AuditProtocalLog.DoidInfo();
            extractDOID(log.doid, request.getDoid());
            log.eventType = "irp";
            // For IRP, the op name comes from the request's op code and the status from the
            // response header's response code.
            log.op = IrpMessageCode.toOpStr(request.header.opCode);
            log.status_code =
                    IrpMessageCode.getResponseCodeInfo(response.header.responseCode);
            log.request_hash = calculateHash(request);
            log.response_hash = calculateHash(response);
            log.setClientPubkey(getSigner(request));
            log.setClientIP(ctx.getClientIP());
            log.setClientDoId(ctx.getClientDoId());
            log.setServerPubkey(getSigner(response));
            log.setServerIP(ctx.getServerIP());
            log.setServerDoId(ctx.getServerDoId());
            return log;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AuditLog extract(EndpointContext ctx, DoipMessage request, DoipMessage response) {
        try {
            AuditProtocalLog log = new AuditProtocalLog();
            log.time = System.currentTimeMillis();
            log.doid = new AuditProtocalLog.DoidInfo();
            // For DOIP, the DOID, op and status are read from the header parameters of the request
            // and the response.
            extractDOID(log.doid, request.header.parameters.id);
            log.eventType = "doip";
            log.op = request.header.parameters.operation;
            log.status_code = response.header.parameters.response.getName();
            log.request_hash = calculateHash(request);
            log.response_hash = calculateHash(response);
            log.setClientPubkey(getSigner(request));
            log.setClientIP(ctx.getClientIP());
            log.setClientDoId(ctx.getClientDoId());
            log.setServerPubkey(getSigner(response));
            log.setServerIP(ctx.getServerIP());
            log.setServerDoId(ctx.getServerDoId());
            return log;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

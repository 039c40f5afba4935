/*
 * Runs audit logging off the caller's thread. Each extract call queues a task on a shared pool,
 * and that task asks the configured LogWriter to build an AuditLog from a request/response pair
 * and then write it. The IRP and DOIP overloads follow the same flow. The pool is static, so every
 * AuditLogPool instance shares its eight worker threads and its queue.
 */
package org.syrorio.doip.audit.writer;

import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.irp.irplib.core.IrpMessage;

public class AuditLogPool {
    static Logger LOGGER = LogManager.getLogger(AuditLogPool.class);
    /**
     * Eight fixed workers; tasks beyond that wait in the pool's queue rather than starting new
     * threads.
     */
    public static ExecutorService executorService =
            Executors.newFixedThreadPool(
                    8,
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r);
                            // Daemon threads do not keep the JVM alive, so tasks still queued at
                            // shutdown are not run.
                            t.setDaemon(true);
                            return t;
                        }
                    });
    /**
     * A null writer passed to the constructor leaves this NoneWriter in place, so the queued tasks
     * never see a null logWriter.
     */
    private LogWriter logWriter = new NoneWriter();

    private static String getProp(JsonObject jo, String field, String defaultValue) {
        if (jo != null && field != null && jo.has(field)) return jo.get(field).getAsString();
        return defaultValue;
    }

    public AuditLogPool(LogWriter writer) {
        if (writer != null) {
            logWriter = writer;
        }
    }

    public void extract(
            EndpointContext ctx,
            IrpMessage request,
            IrpMessage response
            ) {
        executorService.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        AuditLog log = logWriter.extract(ctx, request, response);
                        logWriter.write(log);
                    }
                });
    }

    public void extract(
            EndpointContext ctx,
            DoipMessage request,
            DoipMessage response
            ) {
        executorService.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        AuditLog log = logWriter.extract(ctx, request, response);
                        logWriter.write(log);
                    }
                });
    }
}

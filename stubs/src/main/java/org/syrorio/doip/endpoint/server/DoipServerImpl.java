// Stand-in for the DOIP library's server: listens on a port and dispatches each request by its
// operation to the RepositoryHandler, RegistryHandler.handleSearch or the TopicHandler's publish
// and subscribe of the handler it was given, and sends back the handler's answer. A request the
// handler does not answer gets Invalid, a handler failure UnKnownError.
package org.syrorio.doip.endpoint.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.FrameServer;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.TopicHandler;

public class DoipServerImpl extends FrameServer {
    private static final Gson GSON = new Gson();
    protected RepositoryHandler handler;

    public DoipServerImpl(int port) {
        super(port);
    }

    public void setRepositoryHandler(RepositoryHandler handler) {
        this.handler = handler;
    }

    @Override
    protected JsonObject handle(JsonObject frame, String clientAddress) {
        DoipMessage request = GSON.fromJson(frame.get("msg"), DoipMessage.class);
        DoipMessage answer;
        try {
            answer = onRequest(request, clientAddress);
        } catch (RuntimeException e) {
            answer = error(DoipResponseCode.UnKnownError, request, String.valueOf(e.getMessage()));
        }
        JsonObject ret = new JsonObject();
        ret.add("msg", GSON.toJsonTree(answer));
        return ret;
    }

    /** Dispatches one request; subclasses may wrap it. */
    protected DoipMessage onRequest(DoipMessage request, String clientAddress) {
        DoipMessage answer = dispatch(request);
        return answer != null ? answer : error(DoipResponseCode.Invalid, request, "unsupported operation");
    }

    private DoipMessage dispatch(DoipMessage request) {
        switch (org.syrorio.doip.codec.operations.BasicOperations.getDoOp(request.header.parameters.operation)) {
            case Hello:
                return handler.handleHello(request);
            case ListOps:
                return handler.handleListOps(request);
            case Create:
                return handler.handleCreate(request);
            case Retrieve:
                return handler.handleRetrieve(request);
            case Update:
                return handler.handleUpdate(request);
            case Delete:
                return handler.handleDelete(request);
            case Search:
                return handler instanceof RegistryHandler ? ((RegistryHandler) handler).handleSearch(request) : null;
            case Publish:
                return handler instanceof TopicHandler ? ((TopicHandler) handler).handlePublish(request) : null;
            case Subscribe:
                return handler instanceof TopicHandler ? ((TopicHandler) handler).handleSubscribe(request) : null;
            default:
                return null;
        }
    }

    private static DoipMessage error(DoipResponseCode code, DoipMessage request, String text) {
        return new DoipMessageFactory.DoipMessageBuilder().createResponse(code, request)
                .setBody(text.getBytes(StandardCharsets.UTF_8)).create();
    }
}

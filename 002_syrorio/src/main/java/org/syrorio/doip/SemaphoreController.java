/*
 * A Netty inbound handler that hands each DoipMessage to a wrapped handler and lets at most 20
 * such calls run at once through a semaphore. An exception from the wrapped handler is printed and
 * not passed on.
 */
package org.syrorio.doip;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.Semaphore;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class SemaphoreController extends SimpleChannelInboundHandler<DoipMessage> {
    /**
     * There is one semaphore per controller instance, so the limit of 20 covers every channel that
     * shares this instance; the 21st call blocks in acquire.
     */
    Semaphore semaphore = new Semaphore(20);
    SimpleChannelInboundHandler<DoipMessage> handler;

    public SemaphoreController(SimpleChannelInboundHandler<DoipMessage> handler) {
        this.handler = handler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext,
                                DoipMessage doipMessage) throws Exception {
        // Acquire stays outside the try, so an interrupted acquire never reaches the release in
        // finally, which would add a permit.
        semaphore.acquire();
        try {
            handler.channelRead(channelHandlerContext, doipMessage);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }
}

/*
 * Sheds load for a connection handler: it closes the channel and returns true once the shared
 * request counter exceeds MaxRequestCount, which with the default of 100 first happens at 101.
 */
package org.syrorio.datanet.router;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicInteger;

public class CongestionControl {
    public static AtomicInteger currentRequest = new AtomicInteger(0);
    public static int MaxRequestCount = 100;

    public static boolean connectionControl(ChannelHandlerContext ctx) {
        if (currentRequest.get() > MaxRequestCount) {
            ctx.close();
            return true;
        } else {
            return false;
        }
    }
}

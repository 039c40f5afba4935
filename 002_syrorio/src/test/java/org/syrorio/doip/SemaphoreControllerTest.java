/*
 * Drives 25 threads through one SemaphoreController whose handler blocks on a latch. It checks
 * that at most 20 handlers run at once and that handlers which throw still return their permits.
 */
package org.syrorio.doip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

class SemaphoreControllerTest {
    @Test
    void atMostTwentyMessagesInsideAndFailuresReleaseTheirPermit() throws Exception {
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        CountDownLatch open = new CountDownLatch(1);
        SemaphoreController controller = new SemaphoreController(new SimpleChannelInboundHandler<DoipMessage>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, DoipMessage msg) throws Exception {
                most.accumulateAndGet(inside.incrementAndGet(), Math::max);
                open.await();
                inside.decrementAndGet();
                done.incrementAndGet();
                if (msg.requestID < 0) throw new IllegalStateException("handler failed");
            }
        });
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            DoipMessage message = new DoipMessage();
            // Even indices, 13 of the 25 messages, get requestID -1, so the handler throws for
            // them after counting itself done.
            message.requestID = i % 2 == 0 ? -1 : 1;
            Thread t = new Thread(() -> {
                try {
                    // A null channel context is passed; an exception escaping channelRead only
                    // ends this thread.
                    controller.channelRead(null, message);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            threads.add(t);
        }
        long deadline = System.currentTimeMillis() + 30000;
        while (inside.get() < 20 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        open.countDown();
        for (Thread t : threads) t.join();
        assertEquals(20, most.get());
        assertEquals(25, done.get());
        // All 20 permits are back, including those of the 13 failed messages.
        assertEquals(20, controller.semaphore.availablePermits());
    }
}

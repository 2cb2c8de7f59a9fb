/*
 * Stand-in for the maker's TCP proxy library (uz.yt.network.stunnel), which is not served:
 * the handler of an accepted channel; it connects to the target and relays bytes both ways.
 */
package uz.yt.network.stunnel;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;

public abstract class ProxyClient extends ChannelInboundHandlerAdapter {

    private final InetSocketAddress connect;
    protected final Channel inboundChannel;
    protected volatile Channel outboundChannel;

    public ProxyClient(InetSocketAddress connect, Channel inboundChannel) {
        this.connect = connect;
        this.inboundChannel = inboundChannel;
    }

    /** Sets options of the bootstrap that connects to the target. */
    protected abstract void configure(Bootstrap bootstrap);

    /** Adds handlers to the channel to the target before the relaying handler. */
    protected abstract void buildPipeline(Channel ch) throws Exception;

    /** Sees each message read on either side (the context tells which) before it is relayed. */
    protected abstract void interceptRead(ChannelHandlerContext ctx, Object msg);

    /** Called on an exception on either side. */
    protected abstract void exception(Throwable cause);

    /** Called when the connection to the target is made or has failed; the accepted channel reads nothing before. */
    protected abstract void connection(ChannelFuture future);

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        Bootstrap b = new Bootstrap();
        b.group(inboundChannel.eventLoop())
                .channel(inboundChannel.getClass())
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        buildPipeline(ch);
                        ch.pipeline().addLast("relay", new Relay(inboundChannel));
                    }
                });
        configure(b);
        ChannelFuture f = b.connect(connect);
        outboundChannel = f.channel();
        f.addListener((ChannelFutureListener) future -> {
            connection(future);
            if (!future.isSuccess()) {
                inboundChannel.close();
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        interceptRead(ctx, msg);
        relay(msg, outboundChannel);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        closeOnFlush(outboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        exception(cause);
    }

    private static void relay(Object msg, Channel to) {
        if (to != null && to.isActive()) {
            to.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        } else {
            ReferenceCountUtil.release(msg);
        }
    }

    private static void closeOnFlush(Channel ch) {
        if (ch != null && ch.isActive()) {
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** Relays what the target sends back to the accepted channel. */
    private class Relay extends ChannelInboundHandlerAdapter {

        private final Channel to;

        Relay(Channel to) {
            this.to = to;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            interceptRead(ctx, msg);
            relay(msg, to);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closeOnFlush(to);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            exception(cause);
        }
    }
}

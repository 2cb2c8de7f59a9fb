/*
 * Accepts TLS connections on the listen address and relays the decrypted traffic to the connect
 * address through a plain connection. The constructor builds a single server SslContext, and each
 * accepted channel gets its own TLS handler from it. For each inbound channel, createProxyClient
 * supplies a backend client with a short connect timeout and no extra handlers. That client closes
 * both sides on error and turns on auto-read for the inbound side once the backend connect
 * succeeds.
 */
package uz.yt.capi.ws.tunnel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.SslContext;

import java.net.InetSocketAddress;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import uz.yt.network.stunnel.ProxyClient;
import uz.yt.network.stunnel.ProxyServer;

public class SslTunnel extends ProxyServer {
    private final SslContext sslContext;

    public SslTunnel(InetSocketAddress listen, InetSocketAddress connect, TrustManagerFactory trustManagerFactory, KeyManagerFactory keyManagerFactory) throws SSLException {
        super(listen, connect);
        // A server context built from the given key and trust manager factories; every other
        // argument is null or zero.
        sslContext = SslContext.newServerContext(
                null,
                null,
                trustManagerFactory,
                null,
                null,
                null,
                keyManagerFactory,
                null,
                IdentityCipherSuiteFilter.INSTANCE,
                null,
                0L,
                0L
        );
    }

    @Override
    protected void buildPipeline(Channel ch) throws Exception {
        // newHandler creates a fresh SSLEngine on each call, so every connection keeps its own TLS
        // state.
        ch.pipeline().addLast("ssl", sslContext.newHandler(ch.alloc()));
    }

    @Override
    protected ProxyClient createProxyClient(InetSocketAddress connect, Channel channel) {
        return new ProxyClient(connect, channel) {
            @Override
            protected void configure(Bootstrap bootstrap) {
                // The backend connect attempt is given 100 milliseconds.
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 100);
            }

            @Override
            protected void buildPipeline(Channel ch) throws Exception {

            }

            @Override
            protected void interceptRead(ChannelHandlerContext ctx, Object msg) {

            }

            @Override
            protected void exception(Throwable cause) {
                cause.printStackTrace();
                // outboundChannel is checked for null before closing, while the inbound channel is
                // always closed.
                if (outboundChannel != null) {
                    outboundChannel.close();
                }
                inboundChannel.close();
            }

            @Override
            protected void connection(ChannelFuture future) {
                // Resume reading from the client once the backend connection is up
                if (future.isSuccess()) {
                    // Auto-read is enabled only when the connect succeeded.
                    inboundChannel.config().setAutoRead(true);
                }
            }
        };
    }


}

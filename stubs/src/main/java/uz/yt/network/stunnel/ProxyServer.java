/*
 * Stand-in for the maker's TCP proxy library (uz.yt.network.stunnel), which is not served:
 * a small Netty proxy that accepts connections on one address and relays their bytes to another.
 */
package uz.yt.network.stunnel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

public abstract class ProxyServer {

    private final InetSocketAddress listen;
    private final InetSocketAddress connect;

    public ProxyServer(InetSocketAddress listen, InetSocketAddress connect) {
        this.listen = listen;
        this.connect = connect;
    }

    /**
     * Hook to add handlers (e.g. SSL) to an accepted channel before the relaying handler.
     */
    protected void buildPipeline(Channel ch) throws Exception {
    }

    /**
     * Makes the handler that relays an accepted channel to the connect address.
     */
    protected abstract ProxyClient createProxyClient(InetSocketAddress connect, Channel channel);

    /**
     * Binds the listen address and blocks until the server channel is closed.
     */
    public void start() throws InterruptedException {
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            buildPipeline(ch);
                            ch.pipeline().addLast("proxy", createProxyClient(connect, ch));
                        }
                    })
                    .childOption(ChannelOption.AUTO_READ, false);
            b.bind(listen).sync().channel().closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}

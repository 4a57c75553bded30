/*
 * Transport of the stand-in servers (the sentence-similarity, memory and function servers are not
 * part of this project): one Netty HTTP server on 127.0.0.1 that hands each request to the
 * stand-in registered for its path. The request line may hold raw UTF-8; it is read as UTF-8.
 */
package com.telvevel.stubs;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Passes each aggregated request, of up to 1 MiB, to the first registered prefix that its decoded
 * path starts with, checked in registration order. Only the first value of a repeated query key
 * reaches the handler. A null answer becomes a 404 with an empty body, and a thrown exception
 * becomes a 500 whose body is the exception's text.
 */
public class StubHttpServer {
    /** Answers one request; null means 404. */
    public interface Handler {
        String handle(String path, Map<String, String> query, String body) throws Exception;
    }

    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private EventLoopGroup group;
    private Channel channel;

    /** Requests whose path starts with prefix go to handler. */
    public StubHttpServer route(String prefix, Handler handler) {
        routes.put(prefix, handler);
        return this;
    }

    public void start(String host, int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Dispatcher());
                    }
                }).bind(host, port).sync().channel();
    }

    public void stop() {
        channel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private class Dispatcher extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            // Netty holds the request line as ISO-8859-1 characters, one per byte, so encoding
            // them back that way recovers the raw bytes, which are then read as UTF-8.
            String uri = new String(request.uri().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            QueryStringDecoder decoder = new QueryStringDecoder(uri, StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            for (Map.Entry<String, List<String>> e : decoder.parameters().entrySet()) {
                query.put(e.getKey(), e.getValue().get(0));
            }
            String body = request.content().toString(StandardCharsets.UTF_8);
            String answer = null;
            HttpResponseStatus status = HttpResponseStatus.OK;
            try {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (decoder.path().startsWith(route.getKey())) {
                        answer = route.getValue().handle(decoder.path(), query, body);
                        break;
                    }
                }
                if (answer == null) {
                    status = HttpResponseStatus.NOT_FOUND;
                    answer = "";
                }
            } catch (Exception e) {
                status = HttpResponseStatus.INTERNAL_SERVER_ERROR;
                answer = String.valueOf(e);
            }
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.copiedBuffer(answer, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8");
            HttpUtil.setContentLength(response, response.content().readableBytes());
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}

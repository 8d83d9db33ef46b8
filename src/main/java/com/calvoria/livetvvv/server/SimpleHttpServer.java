/*
 * Wraps the JDK's built-in HttpServer: it binds a port and routes five path prefixes to handlers
 * from Handlers.
 */
package com.calvoria.livetvvv.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHttpServer {
	private int port;
	private HttpServer server;
	private static Logger logger = LoggerFactory.getLogger(SimpleHttpServer.class);

	public SimpleHttpServer() {

	}

	public void Start(int port) {
		try {
			this.port = port;
			// A backlog of 0 lets the system pick its default queue length.
			this.server = HttpServer.create(new InetSocketAddress(port), 0);
			SimpleHttpServer.logger.debug("http server started at " + port);
			this.server.createContext("/", new Handlers.RootHandler());
			this.server.createContext("/lib", new Handlers.LibHandler());
			this.server.createContext("/mypage", new Handlers.MypageHandler());
			this.server.createContext("/admin", new Handlers.AdminHandler());
			this.server.createContext("/test", new Handlers.EchoHeaderHandler());
			// A null executor makes the server use its default executor, running handlers on the
			// thread that start creates.
			this.server.setExecutor(null);
			this.server.start();
		} catch (IOException e) {
			// A bind failure is only logged; server then stays unset and nothing listens.
			logger.error(e.getMessage());
		}
	}



	public void Stop() {
		// stop(0) closes at once without waiting for open exchanges.
		this.server.stop(0);
		SimpleHttpServer.logger.debug("server stopped");
	}



}

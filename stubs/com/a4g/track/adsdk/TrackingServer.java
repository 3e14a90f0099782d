/* Stand-in for the ad tracking server behind A4GTracking.URL_SERVER, for the tests only: it listens on
 * 127.0.0.1, answers every request with 200 and no body, and hands on each request's URI. The tracker reaches
 * it through the JVM's http.proxyHost/http.proxyPort, so the URI is the full tracking URL. */
package com.a4g.track.adsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrackingServer
{
	private final HttpServer server;
	private final BlockingQueue<String> requests=new LinkedBlockingQueue<String>();

	public TrackingServer() throws IOException
	{
		server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
		server.createContext("/",exchange->
		{
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200,-1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost","127.0.0.1");
		System.setProperty("http.proxyPort",String.valueOf(server.getAddress().getPort()));
	}

	/* the next request's URI, or null when none arrives within the time-out */
	public String nextRequest(long millis) throws InterruptedException
	{
		return requests.poll(millis,TimeUnit.MILLISECONDS);
	}

	public void stop()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}

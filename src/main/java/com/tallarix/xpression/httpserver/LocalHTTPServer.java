/*
 * Runs an embedded HTTP server on a free port that serves generated packages, test-pattern images,
 * parameter lists and take thumbnails for an XPression device. The constructor binds and registers
 * this object as the handler for every path; start launches it and tells the device the port it
 * got. handle picks actions by keyword in the lowercased path, decodes the query into a map and
 * answers with text or PNG, falling back to 404 when nothing was sent. Exchanges waiting for a
 * thumbnail can be answered later through returnImageToHttpExchange.
 */
package com.tallarix.xpression.httpserver;

import com.tallarix.xpression.device.XPressionDevice;
import com.tallarix.xpression.patternGenerator.PatternGenerator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalHTTPServer implements HttpHandler {
	private HttpServer httpServer;
	private static Logger logger = LoggerFactory.getLogger(LocalHTTPServer.class);
	private Integer listenPort = 0;
	private XPressionDevice xpressionDevice = null;
	/**
	 * Exchanges waiting for an image, keyed by take id; each is removed when answered.
	 */
	private Map<Integer, HttpExchange> requestingID = null;
	
	public LocalHTTPServer(XPressionDevice xd) {
		xpressionDevice = xd;
		requestingID = new HashMap<Integer, HttpExchange>();
		try {
			// Port 0 lets the system choose a free port, which is read back after binding; a
			// failure is only logged, leaving the server unset.
			httpServer = HttpServer.create(new InetSocketAddress(listenPort), 0);
			// A cached pool lets several requests be handled at once, each on its own thread.
			httpServer.setExecutor(Executors.newCachedThreadPool());
			listenPort = httpServer.getAddress().getPort();
			httpServer.createContext("/", this);
		} catch (IOException e) {
			logger.error("Could not create local http server for XPression");
		}
	}
			
	public void start() {
		logger.info(String.format("XPression Http Server Started on Port [%d]", listenPort));
		httpServer.start();
		xpressionDevice.setHTTPPort(listenPort);
	}
	
	public void stop() {
		httpServer.stop(0);
	}

	private Map<String, String> queryToMap(String query) {
	    Map<String, String> result = new HashMap<String, String>();
	    if (query == null) return result;
	    for (String param : query.split("&")) {
	        // split before decoding, so an encoded '=' stays in its name or value
	        String pair[] = param.split("=");
		    try {
				for (int i = 0; i < pair.length; i++) pair[i] = URLDecoder.decode(pair[i], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        // Only the text up to a second raw '=' is kept: "a=b=c" maps a to b. A name with no
	        // '=' or an empty value maps to an empty string, and repeated names keep the last
	        // value.
	        if (pair.length > 1) {
	            result.put(pair[0], pair[1]);
	        } else {
	            result.put(pair[0], "");
	        }
	    }
	    return result;
	}
	
	@Override
	public void handle(HttpExchange httpexch) throws IOException {
		String path = httpexch.getRequestURI().getPath();
		// Paths are matched by substring after lowercasing, and the checks are independent, not
		// exclusive.
		if (path.toLowerCase().contains("generateimages")) {
			Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
			if (params.containsKey("path")) {
				PatternGenerator pg = new PatternGenerator(params, xpressionDevice);
				String response = pg.getFullPackage();
				sendResponse(httpexch, response);
			}
		}
		if (path.toLowerCase().contains("gettestpattern")) {
			Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
			PatternGenerator pg = new PatternGenerator(params, xpressionDevice);
			BufferedImage thumb = pg.getThumbnail(0.1);
			if (thumb != null) {
				sendImage(httpexch, thumb);
			}
		}		
		
		if (path.toLowerCase().contains("getparamlist")) {
			if (httpexch.getRequestURI().getRawQuery() != null) {
				Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
				if (params.containsKey("search")) {
					String searchString = params.get("search");
					String returnXML = xpressionDevice.getParamList(searchString);
					sendResponse(httpexch, returnXML);
				}
			}
		}
		
		if (path.toLowerCase().contains("getthumbnailfor")) {
			BufferedImage thumb = null;
			int takeID = -1;
			if (httpexch.getRequestURI().getRawQuery() != null) {
				Map<String, String> params = queryToMap(httpexch.getRequestURI().getRawQuery());
				if (params.containsKey("id")) {
					// The id must be a decimal integer; otherwise parseInt throws
					// NumberFormatException.
					takeID = Integer.parseInt(params.get("id"));
					thumb = xpressionDevice.getSequenceManager().getThumbnailThreadsafe(takeID);
					if (thumb != null) {
						sendImage(httpexch, thumb);
					}
				}
			}
		}

		// nothing was sent: an unknown path, a missing parameter or no image
		if (httpexch.getResponseCode() == -1) {
			httpexch.sendResponseHeaders(404, -1);
			httpexch.close();
		}
	}
	
	public void sendImage(HttpExchange t, BufferedImage tn) {
		try {
			OutputStream os = t.getResponseBody();
			// The PNG is encoded to a buffer first so its exact length can be sent in the headers
			// before the body.
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			ImageIO.write(tn, "png", tmp);
			Headers responseHeaders = t.getResponseHeaders();
			responseHeaders.set("Content-Type", "image/png");
			responseHeaders.set("Cache-Control", "no-cache");
			t.sendResponseHeaders(200, tmp.size());
			os.write(tmp.toByteArray());
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendResponse(HttpExchange t, String response) {
		try {
			// getBytes uses the platform default charset, and the length sent is the byte count,
			// not the character count.
			byte[] bytes = response.getBytes();
			t.sendResponseHeaders(200, bytes.length);
			OutputStream os = t.getResponseBody();
			os.write(bytes);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void returnImageToHttpExchange(BufferedImage image, int takeID) {
		// Removing before sending means each waiting exchange is answered at most once; an id with
		// no waiting exchange is ignored.
		if (requestingID.containsKey(takeID)) {
			HttpExchange t = requestingID.get(takeID);
			requestingID.remove(takeID);
			sendImage(t, image);
		}
	}

	public void resetParameters() {
		// Pushes the already bound port to the device again; the port does not change after
		// construction.
		xpressionDevice.setHTTPPort(listenPort);
	}
}

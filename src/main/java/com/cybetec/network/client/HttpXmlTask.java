/*
 * Fetches a response as XML on a BackgroundThread and passes the parsed DOM to a parser the caller
 * supplies. start stores the parser and listener, then starts the thread with this task as both
 * the work and its completion callback. run fills mResult, and complete hands it to the listener.
 * Any failure, from connecting to parsing, ends as a null result, just as a parser that returns
 * null does.
 */
package com.cybetec.network.client;

import com.cybetec.network.HttpBaseClient;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundThread;

import java.io.StringReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HttpXmlTask<T> implements Runnable, CompleteListener {

	private RequestAbstract mRequest;

	private HttpXmlParseInterface<T> mParser;
	private HttpXmlListener<T> mListener;
	private T mResult;

	private HttpBaseClient mClient;

	public HttpXmlTask(RequestAbstract request) {
		mClient = new HttpBaseClient();
		mRequest = request;
	}

	public void useCredentials(String user, String password) {
		mClient.setCredentials(user, password);
	}

	public void start(HttpXmlParseInterface<T> parser, HttpXmlListener<T> listener, boolean parallel) {
		mParser = parser;
		mListener = listener;

		BackgroundThread thread = new BackgroundThread(this, this);
		thread.start(parallel);
	}

	@Override
	public void run() {
		LogSystem.d(LogSystem.Tag.NETWORK, "Send xml request " + mRequest.getURL());
		try {
			// Only the base client is used, so no body is written; getInputStream throws on error
			// status codes, and that ends in the catch below.
			HttpURLConnection conn = mClient.execute(mRequest);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// external entities are never resolved
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document doc = dBuilder.parse(new InputSource(conn.getInputStream()));
			// normalize merges adjacent text nodes, so the parser sees each run of text as one
			// node.
			doc.getDocumentElement().normalize();

			mResult = mParser.parseXml(doc);

		} catch (Exception e) {
			e.printStackTrace();
			// Resets the result, so a partial value never reaches the listener.
			mResult = null;
		}
		LogSystem.d(LogSystem.Tag.NETWORK, "Xml request result: " + mResult);
	}

	@Override
	public void complete() {
		if (mListener != null) {
			// The listener gets the result even when it is null.
			mListener.onFinished(mResult);
		}
	}

}

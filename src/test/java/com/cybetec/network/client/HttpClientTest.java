package com.cybetec.network.client;

import static org.junit.Assert.assertEquals;

import com.cybetec.network.client.part.FormPart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.client.part.TxtFilePart;
import com.cybetec.network.request.RequestPost;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The multipart body an upload sends: params first, then each part, then the closing boundary. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	@Test
	public void uploadSendsEveryPartAndTheClosingBoundary() throws Exception {
		AtomicReference<String> type = new AtomicReference<String>();
		AtomicReference<String> body = new AtomicReference<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			type.set(ex.getRequestHeaders().getFirst("Content-Type"));
			body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			RequestPost request = new RequestPost("http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + server.getAddress().getPort() + "/upload");
			request.addParam("action", "upload");
			HttpClient client = new HttpClient();
			byte[] bytes = {'a', 0, (byte) 0xff, '\r', '\n'};
			client.setParts(Arrays.<Part>asList(new FormPart("title", "Hi"), new TxtFilePart(bytes, "note")));
			assertEquals(200, client.execute(request).getResponseCode());
			client.destroy();
		} finally {
			server.stop(0);
		}
		assertEquals("multipart/form-data; boundary=*****", type.get());
		assertEquals("\r\n--*****\r\nContent-Disposition: form-data; name=\"action\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nupload"
				+ "\r\n--*****\r\nContent-Disposition: form-data; name=\"title\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nHi"
				+ "\r\n--*****\r\nContent-Disposition: form-data; name=\"note\"; filename=\"note.txt\"\r\n"
				+ "Content-Type: text/*\r\nContent-Transfer-Encoding: binary\r\n\r\na\u0000\u00ff\r\n"
				+ "\r\n--*****--\r\n", body.get());
	}
}

package pcms2.client.connect;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Vector;

import org.apache.xmlrpc.DefaultXmlRpcTransport;
import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcTransport;

import pcms2.services.client.ClientStatisticsService;

/**
 * XML-RPC client that reports every call to the client statistics: the call, the bytes of the
 * request and of the response body (keyed by the full method name), and whether the server
 * answered.
 */
public class XmlRpcClient extends org.apache.xmlrpc.XmlRpcClient {

	private final ClientStatisticsService statistics;

	public XmlRpcClient(String url, ClientStatisticsService statistics) throws MalformedURLException {
		super(url);
		this.statistics = statistics;
	}

	public Object execute(String method, Vector params) throws XmlRpcException, IOException {
		statistics.reportCall(method);
		XmlRpcTransport transport = new CountingTransport(method, new DefaultXmlRpcTransport(getURL()));
		Object result;
		try {
			result = execute(new XmlRpcRequest(method, params), transport);
		} catch (IOException e) {
			statistics.reportConnected(false);
			throw e;
		} catch (XmlRpcException e) {
			// a fault is an answer of the server
			statistics.reportConnected(true);
			throw e;
		}
		statistics.reportConnected(true);
		return result;
	}

	/**
	 * Counts the request bytes once sent and the response bytes read when the request ends.
	 */
	private final class CountingTransport implements XmlRpcTransport {

		private final String method;
		private final XmlRpcTransport transport;
		private CountingInputStream response;

		public CountingTransport(String method, XmlRpcTransport transport) {
			this.method = method;
			this.transport = transport;
		}

		public InputStream sendXmlRpc(byte[] request) throws IOException, XmlRpcClientException {
			response = new CountingInputStream(transport.sendXmlRpc(request));
			statistics.reportSent(method, request.length);
			return response;
		}

		public void endClientRequest() throws XmlRpcClientException {
			if (response != null) {
				statistics.reportReceived(method, response.count);
				response = null;
			}
			transport.endClientRequest();
		}
	}

	private static final class CountingInputStream extends FilterInputStream {

		long count;

		public CountingInputStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				count++;
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int read = super.read(b, off, len);
			if (read > 0) {
				count += read;
			}
			return read;
		}

		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			count += skipped;
			return skipped;
		}
	}
}

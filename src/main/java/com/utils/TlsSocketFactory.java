package com.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Layered socket factory that creates TLS sockets from an SSLContext backed by
 * {@link ChainValidatingTrustManager}.
 */
public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

	/** Caches the SSLContext instance. */
	private SSLContext							sslContext		= null;

	/** The protocol requested from SSLContext. */
	private static final String	PROTOCOL	= "TLS";



	/**
	 * @return the SSLContext instance.
	 * @throws IOException
	 */
	private static SSLContext createSslContext() throws IOException {
		// A null key store makes the trust manager use the platform's default trust store. Any
		// setup failure is rethrown as IOException carrying only the message.
		final SSLContext lSslContext;
		try {
			lSslContext = SSLContext.getInstance(PROTOCOL);
			lSslContext.init(null, new TrustManager[] { new ChainValidatingTrustManager(null) }, null);
		} catch(final Exception ex) {
			throw new IOException(ex.getMessage());
		}

		return lSslContext;
	}

	/**
	 * @return the SSLContext instance. Create a new instance if not exists.
	 * @throws IOException
	 */
	private SSLContext getSslContext() throws IOException {
		// Created lazily once per factory. There is no synchronization, so two threads can each
		// build a context.
		if (sslContext == null)
			sslContext = createSslContext();
		return sslContext;
	}

	@Override
	public Socket connectSocket(final Socket asocket, final String ahost, final int aport, final InetAddress alocalAddress, int alocalPort, final HttpParams aparams) throws IOException {
		// Both timeouts come from the HTTP params. Zero means wait without limit.
		int lconnTimeout	= HttpConnectionParams.getConnectionTimeout(aparams);
		int lsoTimeout		= HttpConnectionParams.getSoTimeout(aparams);
		InetSocketAddress	lremoteAddress	= new InetSocketAddress(ahost, aport);
		// A socket passed in by the caller must already be an SSLSocket, or the cast throws
		// ClassCastException.
		SSLSocket				lsocket					= (SSLSocket) ((asocket != null) ? asocket : createSocket());

		if ((alocalAddress != null) || (alocalPort > 0)) {
			// we need to bind explicitly
			if (alocalPort < 0)
				alocalPort = 0; // indicates "any"

			InetSocketAddress	localAddress	=	new InetSocketAddress(alocalAddress, alocalPort);
			lsocket.bind(localAddress);
		}

		lsocket.connect(lremoteAddress, lconnTimeout);
		lsocket.setSoTimeout(lsoTimeout);
		// The certificate must be issued for the host asked for; a socket that fails the check is closed.
		try {
			SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(ahost, lsocket);
		} catch (final IOException ex) {
			lsocket.close();
			throw ex;
		}
		return lsocket;
	}

	@Override
	public Socket createSocket() throws IOException {

		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(final Socket asocket, final String ahost, final int aport, final boolean aautoClose) throws IOException {
		return getSslContext().getSocketFactory().createSocket(asocket, ahost, aport, aautoClose);
	}

	/**
	 * All instances compare equal, matching the class-wide hashCode below.
	 */
	@Override
	public boolean equals(final Object aobj) {
		return ((aobj != null) && aobj.getClass().equals(TlsSocketFactory.class));

	}

	@Override
	public int hashCode() {
		return TlsSocketFactory.class.hashCode();
	}

	/**
	 * Every socket is reported as secure, whatever is passed in.
	 */
	@Override
	public boolean isSecure(final Socket asocket) {

		return true;
	}

}

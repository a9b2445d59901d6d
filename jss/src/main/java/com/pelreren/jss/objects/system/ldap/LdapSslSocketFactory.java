/*
 * Supplies TLS sockets for LDAPS connections whose trust comes from the JVM defaults plus the
 * stored LDAPS keystore, when one exists. Each instance builds its SSLContext once, in the
 * constructor. Because getDefault returns a new instance on every call, keystore changes are
 * picked up when a new factory is created. Every createSocket overload delegates to that context's
 * factory. compare orders host strings naturally.
 */
package com.pelreren.jss.objects.system.ldap;

import com.google.common.collect.Ordering;
import com.pelreren.jss.objects.keystores.JSSKeystore;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.security.ssl.TrustManagerProvider;
import com.pelreren.jss.security.ssl.TrustManagerProviderBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Comparator;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class is a proxy to SSLSocketFactory and Comparator interface. Create socket connections using this proxy to
 * easily pick up any updates to the LDAPS keystore.
 */
public class LdapSslSocketFactory extends SocketFactory implements Comparator<String>
{

	/**
	 * Built once per instance from the trust material read at construction; the instance never
	 * rebuilds it.
	 */
	private SSLSocketFactory socketFactory;

	/**
	 * A new factory on each call, so every call reads the LDAPS keystore again.
	 */
	public static LdapSslSocketFactory getDefault() {
		// This factory should only be called by the JVM via Reflection
		return new LdapSslSocketFactory();
    }

	/**
	 * Null key managers mean no client certificate is presented, and the null random source uses
	 * the default. Any failure is wrapped in a RuntimeException, so construction either fully
	 * succeeds or throws.
	 */
	private LdapSslSocketFactory() {
		try {
			TrustManagerProvider trustManagerProvider = createTrustManagerProvider();

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagerProvider.getTrustManagers(), null);

			this.socketFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			throw new RuntimeException("Error while initializing LdapSslSocketFactory", e);
		}
	}

	/**
	 * JVM trust is always included; the LDAPS keystore is added only when JSSKeystoreHelper has
	 * one for that type.
	 */
	private TrustManagerProvider createTrustManagerProvider() throws GeneralSecurityException, IOException {
		TrustManagerProviderBuilder trustManagerProviderBuilder = new TrustManagerProviderBuilder()
				.withJvmTrust();

		JSSKeystore jssKeystore = JSSKeystoreHelper.getInstance().getKeystoreForType(KeystoreType.LDAPS);
		if (jssKeystore == null) {
			return trustManagerProviderBuilder.build();
		}
		return trustManagerProviderBuilder
				.withKeystore(jssKeystore.loadKeyStore())
				.build();
	}

	@Override
    public Socket createSocket() throws IOException {
        return socketFactory.createSocket();
    }

	@Override
	public Socket createSocket(String socket, int port) throws IOException {
		return this.socketFactory.createSocket(socket, port);
	}

	@Override
	public Socket createSocket(String socket, int port, InetAddress localHost, int localPort) throws IOException {
		return this.socketFactory.createSocket(socket, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return this.socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
		return this.socketFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * Guava's natural ordering throws NullPointerException when either string is null.
	 */
	@Override
	public int compare( String string1, String string2 )
	{
		return Ordering.natural().compare( string1, string2 );
	}
}

package com.pelreren.jss.objects.system.ldap;

import com.google.common.collect.Ordering;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Comparator;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory JNDI uses for an LDAP server reached through a JSAM (LPS) host: its sockets
 * trust only that host's device certificate. JNDI builds the factory by reflection through
 * getDefault, so the certificate is handed over per thread: set it before the directory context
 * is created and remove it afterwards.
 */
public class LpsSslSocketFactory extends SocketFactory implements Comparator<String>
{
	/**
	 * The certificate is held per thread because getDefault is static and takes no arguments. A
	 * thread that never called set gets an IllegalStateException from getDefault.
	 */
	private static final ThreadLocal<X509Certificate> jsamCertificate = new ThreadLocal<X509Certificate>();

	private final SSLSocketFactory socketFactory;

	public static void set(X509Certificate certificate)
	{
		jsamCertificate.set(certificate);
	}

	public static void remove()
	{
		// A reused thread keeps its ThreadLocal value until it is removed, so clearing it stops an
		// old certificate reaching a later directory context.
		jsamCertificate.remove();
	}

	/**
	 * Called by the JVM via reflection, on the thread that set the certificate.
	 */
	public static LpsSslSocketFactory getDefault()
	{
		X509Certificate certificate = jsamCertificate.get();
		if (certificate == null)
		{
			throw new IllegalStateException("No JSAM certificate set for this thread");
		}
		return new LpsSslSocketFactory(certificate);
	}

	private LpsSslSocketFactory(X509Certificate certificate)
	{
		// Each getDefault call builds a new factory for the given certificate. Every createSocket
		// overload passes its arguments to it unchanged.
		this.socketFactory = new LpsSslSocketFactorySupplier(certificate).getLpsSslSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return socketFactory.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}

	/**
	 * JNDI pools connections by socket factory only when the factory compares its names.
	 */
	@Override
	public int compare(String string1, String string2)
	{
		// Ordering.natural() throws NullPointerException when either name is null.
		return Ordering.natural().compare(string1, string2);
	}
}

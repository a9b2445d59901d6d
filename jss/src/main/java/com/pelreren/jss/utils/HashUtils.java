/*
 * Computes MD5, SHA-1 or SHA-256 digests through MessageDigest, each chosen by a HashAlgorithm
 * constant whose getName and toString give the JCA name. Strings are encoded with
 * EncodingUtils.DEFAULT_CHARSET and hashed as bytes. Failures are logged and yield an empty array
 * rather than an exception.
 */
package com.pelreren.jss.utils;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class HashUtils
{
	public enum HashAlgorithm
	{
		MD5("MD5", "md5"),
		SHA1("SHA-1", "sha1"),
		SHA256("SHA-256", "sha256");

		private String algorithm;
		private String shortName;

		private HashAlgorithm(final String algorithm, final String shortName)
		{
			this.algorithm = algorithm;
			this.shortName = shortName;
		}

		/**
		 * Get the full name of the algorithm.
		 * 
		 * @return full name
		 */
		public String getName()
		{
			return algorithm;
		}

		/**
		 * Get the short name of the algorithm.
		 * 
		 * @return short name
		 */
		public String getShortName()
		{
			return shortName;
		}

		/**
		 * @see Enum#toString()
		 */
		@Override
		public String toString()
		{
			return algorithm;
		}
	}

	private static final Logger log = Logger.getLogger(HashUtils.class);

	private HashUtils()
	{

	}

	public static final byte[] MD5(final String input)
	{
		return hash(input, HashAlgorithm.MD5);
	}

	public static final byte[] SHA1(final String input)
	{
		return hash(input, HashAlgorithm.SHA1);
	}

	public static final byte[] SHA256(final String input)
	{
		return hash(input, HashAlgorithm.SHA256);
	}

	public static final byte[] hash(final byte[] message, final HashAlgorithm algorithm)
	{
		try
		{
			final MessageDigest md = MessageDigest.getInstance(algorithm.getName());
			// A new digest per call keeps calls independent; results are 16, 20 or 32 bytes for
			// MD5, SHA-1 and SHA-256.
			return md.digest(message);
		}
		catch (Exception t)
		{
			log.error(t, t);
			// An empty array marks failure, including a null message.
			return new byte[0];
		}
	}

	public static final byte[] hash(final String input, final HashAlgorithm algorithm)
	{
		// A null input throws NullPointerException here, outside the try.
		final byte[] message = input.getBytes(EncodingUtils.DEFAULT_CHARSET);
		return hash(message, algorithm);
	}
}

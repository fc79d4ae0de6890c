package com.google.api.services.storage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Available OAuth 2.0 scopes for use with the Google Cloud Storage JSON API. */
public class StorageScopes {

	/** Manage your data and permissions in Google Cloud Storage */
	public static final String DEVSTORAGE_FULL_CONTROL = "https://www.googleapis.com/auth/devstorage.full_control";

	/** View your data in Google Cloud Storage */
	public static final String DEVSTORAGE_READ_ONLY = "https://www.googleapis.com/auth/devstorage.read_only";

	/** Manage your data in Google Cloud Storage */
	public static final String DEVSTORAGE_READ_WRITE = "https://www.googleapis.com/auth/devstorage.read_write";

	/** Returns an unmodifiable set that contains all scopes declared by this class. */
	public static Set<String> all() {
		// A new set is built on every call, so callers never share one instance; the unmodifiable
		// wrapper makes add and remove throw.
		Set<String> set = new HashSet<String>();
		set.add(DEVSTORAGE_FULL_CONTROL);
		set.add(DEVSTORAGE_READ_ONLY);
		set.add(DEVSTORAGE_READ_WRITE);
		return Collections.unmodifiableSet(set);
	}

	/**
	 * The class only holds constant scope strings and is never instantiated.
	 */
	private StorageScopes() {
	}
}

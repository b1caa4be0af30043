package com.mivorio.dev396765.app392115;

import android.content.ContentProvider;

/**
 * Abstract base for SQLite-backed {@link ContentProvider} implementations.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}

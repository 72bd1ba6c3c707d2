/*
 * Adds a load-complete flag, default true, and a database version, default 0, to ParserFactory,
 * with getters for each.
 */
package com.vivo.upgrade;

import com.vivo.upgrade.net.ParserFactory;

abstract class BaseJsonParser extends ParserFactory {

    public boolean mLoadComplete = true;

    public int mDbVersion = 0;

    public boolean getLoadComplete() {
        return mLoadComplete;
    }

    public int getDbVersion() {
        return mDbVersion;
    }
}

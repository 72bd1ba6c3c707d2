/*
 * Abstract hook: subclasses turn a data string into an object of their choosing.
 */
package com.vivo.upgrade.net;

public abstract class ParserFactory {
    public abstract Object parseData(final String data);
}

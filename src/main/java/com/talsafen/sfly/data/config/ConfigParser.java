/*
 * Base type for parsers whose parse() returns an untyped result.
 */
package com.talsafen.sfly.data.config;

public abstract class ConfigParser {
    public abstract Object parse();
}

/*
 * Replacement for nohttp's response headers (the library is not served by any registry). The SDK only passes it on.
 */
package com.yolanda.nohttp;

/**
 * Carries no header values, unlike nohttp's Headers.
 */
public class Headers {
}

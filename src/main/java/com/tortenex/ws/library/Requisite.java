/*
 * Two-valued option: REQUIRED_ITEMS is the only value besides NONE.
 */
package com.tortenex.ws.library;

public enum Requisite {
	NONE, REQUIRED_ITEMS
}

/*
 * A mutable name and value header whose package fields are filled directly; getElements parses the
 * value again each time it is called.
 */
package com.android.report.impl;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;

/** 请求头 */
final class HeaderEntry implements Header {
	String name;
	String value;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public HeaderElement[] getElements() {
		return BasicHeaderValueParser.parseElements(value, null);
	}
}

/*
 * Plain holder for a result code, message, API name and data map.
 */
package com.calvonia.webview.model;

import java.util.HashMap;

public class OutputModel {
	public int code;
	public String msg;
	public String api;
	public HashMap<String, Object> data;
}

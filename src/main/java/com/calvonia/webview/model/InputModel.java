/*
 * Plain holder for a handle ID, a name and a parameter map.
 */
package com.calvonia.webview.model;

import java.util.HashMap;

public class InputModel {
	public String handleID;
	public String name;
	public HashMap<String, Object> safeParams;
}

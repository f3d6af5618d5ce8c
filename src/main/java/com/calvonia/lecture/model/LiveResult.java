package com.calvonia.lecture.model;

import com.calvonia.network.HttpResult;

/**
 * The envelope the live-stream lookups (play addresses, user sign, stream state) answer with: the
 * same code, msg and data as HttpResult, where code 0 means success.
 */
public class LiveResult<T> extends HttpResult<T> {
}

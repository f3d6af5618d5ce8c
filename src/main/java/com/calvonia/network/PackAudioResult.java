package com.calvonia.network;

/**
 * Result of the pack-audio request. It uses the same envelope as HttpResult and is kept whole by
 * ApiService, so callers read the code and message along with the payload.
 */
public class PackAudioResult<T> extends HttpResult<T> {
}

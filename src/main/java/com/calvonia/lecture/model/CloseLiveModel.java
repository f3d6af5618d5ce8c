package com.calvonia.lecture.model;

/**
 * Payload of the socket notices that close or ban a live lecture. The service only parses it;
 * the event it posts carries its own lecture id.
 */
public class CloseLiveModel {
}

/*
 * Empty Serializable base type that attachment classes such as FileAttachment extend.
 */
package com.calvonia.classroom.helper;

import java.io.Serializable;

public class MsgAttachment implements Serializable {
}

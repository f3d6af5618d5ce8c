package com.calvonia.lecture.model;

/**
 * One lecturer of a lecture, as listed in the lecture info. Nothing reads its fields yet; the
 * list only keeps the lecture info in the shape the server sends.
 */
public class LecturersModel {
}

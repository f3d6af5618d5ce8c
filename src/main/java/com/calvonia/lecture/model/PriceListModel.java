package com.calvonia.lecture.model;

/**
 * One entry of a channel's price list. Nothing reads its fields yet; the list only keeps the
 * channel in the shape the server sends.
 */
public class PriceListModel {
}

/*
 * The four shape kinds Drawing.fromJson maps from lower-cased type strings.
 */
package com.misaro.sem.Models;

public enum DrawingType {
    circle,
    polyline,
    rectangle,
    polygon
}

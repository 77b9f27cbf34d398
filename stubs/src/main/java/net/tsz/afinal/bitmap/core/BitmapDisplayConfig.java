/*
 * Stand-in for the image loader's display settings, which no registry serves: the loader hands
 * one to its Displayer with each picture; it holds no settings of its own.
 */
package net.tsz.afinal.bitmap.core;

/**
 * Empty here, unlike afinal's class, which carries size, animation and placeholder bitmaps.
 */
public class BitmapDisplayConfig {
}

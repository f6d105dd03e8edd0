/*
 * Three layer values with no data or behaviour attached.
 */
package com.torteno.core.model.element;

/**
 * The layer a unit is in: on the ground or water, below the water or in the air.
 */
public enum Level {
	BASE, UNDER, UPPER;
}

/*
 * The ordinals also index UnitType's hosted-mobilities array, so reordering these values changes
 * which units can be hosted.
 */
package com.torteno.core.model.element;

/**
 * How a unit moves. The order matters: the HUD uses the ordinal.
 */
public enum Mobility {
	GROUND, WATER, AIR, AMPHIBIAN;
}

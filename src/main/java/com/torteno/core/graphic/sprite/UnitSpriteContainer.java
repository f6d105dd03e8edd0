/*
 * Maps each unit type to its sprite and returns the sprite for a unit's type. A type absent from
 * the map gives null, which callers must handle.
 */
package com.torteno.core.graphic.sprite;

import java.util.Map;

import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitType;

/**
 * The sprite of each unit type.
 */
public final class UnitSpriteContainer {

	private final Map<UnitType, UnitSprite> sprites;

	public UnitSpriteContainer(Map<UnitType, UnitSprite> sprites) {
		this.sprites = sprites;
	}

	public final UnitSprite get(Unit unit) {
		return sprites.get(unit.getType());
	}

}

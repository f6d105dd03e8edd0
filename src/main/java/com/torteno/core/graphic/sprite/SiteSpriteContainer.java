/*
 * Looks up a site's sprite by the site's type string in the supplied map; a type with no entry
 * yields null.
 */
package com.torteno.core.graphic.sprite;

import java.util.Map;

import com.torteno.core.model.element.Site;

/**
 * The sprite of each site type.
 */
public final class SiteSpriteContainer {

	private final Map<String, SiteSprite> sprites;

	public SiteSpriteContainer(Map<String, SiteSprite> sprites) {
		this.sprites = sprites;
	}

	public final SiteSprite get(Site site) {
		return sprites.get(site.getType());
	}

}

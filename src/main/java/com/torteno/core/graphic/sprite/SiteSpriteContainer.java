package com.torteno.core.graphic.sprite;

import java.util.ArrayList;
import java.util.Map;

import com.torteno.core.model.element.Site;

/**
 * The sprite of each site type; an unknown type draws nothing.
 */
public final class SiteSpriteContainer {

	private static final SiteSprite NONE = new SiteSprite(new ArrayList<SpriteTex[]>());

	private final Map<String, SiteSprite> sprites;

	public SiteSpriteContainer(Map<String, SiteSprite> sprites) {
		this.sprites = sprites;
	}

	public final SiteSprite get(Site site) {
		SiteSprite sprite = sprites.get(site.getType());
		return sprite != null ? sprite : NONE;
	}

}

/*
 * Keeps the map toggle and the two zoom buttons as the first three entries of buttons; setShowMap
 * swaps the toggle's id and caption and moves the whole row either below the diamond or to the
 * top.
 */
package com.torteno.core.graphic;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GLES20Texture;

/**
 * The minimap toggle (200 show, 100 hide) and the zoom buttons (101 in, 102 out) below the
 * 220 by 110 map diamond at (22, 10), which the Minimap draws; no background hides it.
 */
public final class OverviewPanel extends Panel {

	private final GFXLabel map, zoomIn, zoomOut;
	private boolean showMap;

	public OverviewPanel(GLES20Texture texture) {
		super(255, 0);
		back.setVisible(false);
		map = button(200, "", 22, 0);
		zoomIn = button(101, "+", 200, 0);
		zoomOut = button(102, "-", 230, 0);
		setShowMap(false);
	}

	public final boolean isShowMap() {
		return showMap;
	}

	public final void setShowMap(boolean showMap) {
		this.showMap = showMap;
		map.setId(showMap ? 100 : 200);
		text(map, Translator.getString(showMap ? "HideMap[i18n]: Hide map" : "ShowMap[i18n]: Map"));
		// At 124 the row clears the diamond, which ends at y 120 (10 + 110); the panel's height
		// follows the row, 148 or 28.
		float y = showMap ? 124 : 4;
		for (int i = 0; i < 3; i++) {
			buttons.get(i).setY(y);
		}
		setHeight(y + 24);
	}

	public final void setZoomIncEnabled(boolean enabled) {
		enable(zoomIn, 101, enabled);
	}

	public final void setZoomDecEnabled(boolean enabled) {
		enable(zoomOut, 102, enabled);
	}

}

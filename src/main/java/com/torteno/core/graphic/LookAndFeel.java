/*
 * Holds the fonts and click sound as static fields created on first request, so every caller
 * shares one instance of each, plus fixed tutorial regions of the GUI texture. Because the fonts
 * and the sound are built lazily, the first request has to come after graphics and audio are
 * available.
 */
package com.torteno.core.graphic;

import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.torteno.core.config.MainConfig;
import com.torteno.core.render.GFXImage;
import com.torteno.core.sound.AudioPlayer;

/**
 * The shared fonts, GUI texture regions and sounds of the interface, created when first used.
 */
public final class LookAndFeel {

	private static BitmapFont guiFont;
	private static BitmapFont fontSmall;
	private static AudioPlayer audioClick;

	/**
	 * The three regions lie side by side on one row of the GUI texture, at x 0, 48 and 144.
	 */
	private static final GFXImage.TexArea tutorialPatch = new GFXImage.TexArea(0, 960, 48, 48);
	private static final GFXImage.TexArea tutorialButton = new GFXImage.TexArea(48, 960, 96, 32);
	private static final GFXImage.TexArea tutorialArrow = new GFXImage.TexArea(144, 960, 32, 32);

	private LookAndFeel() {}

	/** The font of the GUI, flipped for y down. */
	public static BitmapFont getGUIFont() {
		if (guiFont == null) guiFont = new BitmapFont(true);
		return guiFont;
	}

	/** A smaller font, flipped for y down. */
	public static BitmapFont getFontSmall() {
		if (fontSmall == null) {
			fontSmall = new BitmapFont(true);
			// Scaling to 0.8 shrinks the glyphs, and linear filtering smooths them at that size in
			// place of the texture's default nearest sampling.
			fontSmall.getData().setScale(0.8f);
			fontSmall.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		return fontSmall;
	}

	/** The background of the tutorial panel. */
	public static GFXImage.TexArea getTutorialPatch() {
		return tutorialPatch;
	}

	/** The tutorial's Continue button. */
	public static GFXImage.TexArea getTutorialButton() {
		return tutorialButton;
	}

	/** The arrow pointing at a place on screen. */
	public static GFXImage.TexArea getTutorialArrow() {
		return tutorialArrow;
	}

	public static void playAudioClick() {
		if (audioClick == null) {
			audioClick = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_click.wav"));
		}
		audioClick.play();
	}

}

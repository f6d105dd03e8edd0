/*
 * Collects coloured lines and texts into fixed-size parallel arrays, then draws them all in one
 * pass: a line ShapeRenderer and a SpriteBatch share one y-down orthographic camera. Each frame,
 * callers run prepare, add lines and texts, then call render. The counts reset only in prepare, so
 * without it, entries pile up across frames. Colours arrive as packed ARGB ints and are unpacked
 * into one reused Color. resize must follow every viewport change so that both renderers keep the
 * same projection, and dispose frees the renderer, batch and font.
 */
package com.torteno.core.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;

/**
 * Coloured lines and texts in world pixels (y down), collected between prepare and render; for
 * the AI overlay.
 */
public final class VectorRND {

	private final ShapeRenderer shapes;
	private final SpriteBatch batch = new SpriteBatch();
	/**
	 * Created flipped so that glyphs read upright under the y-down camera.
	 */
	private final BitmapFont font = new BitmapFont(true);
	/** Line height of the font at scale 1. */
	private final float fontSize = font.getLineHeight();
	private final OrthographicCamera camera = new OrthographicCamera();
	/**
	 * Scratch colour reused for every entry, so render allocates nothing per line or text.
	 */
	private final Color color = new Color();

	/** Lines as x1, y1, x2, y2. */
	private final float[] lines;
	private final int[] lineColors;
	private int lineCount;
	/** Texts as x, y. */
	private final float[] textPoints;
	private final String[] texts;
	private final int[] textSizes;
	private final int[] textColors;
	private int textCount;

	public VectorRND(int capacity) {
		// Sized for capacity lines of two vertices each.
		shapes = new ShapeRenderer(capacity * 2);
		lines = new float[capacity * 4];
		lineColors = new int[capacity];
		textPoints = new float[capacity * 2];
		texts = new String[capacity];
		textSizes = new int[capacity];
		textColors = new int[capacity];
		resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	/** Sets the viewport size in world pixels. */
	public final void resize(int width, int height) {
		// Passing true puts y = 0 at the top, which matches the y-down world pixels of the added
		// lines and texts.
		camera.setToOrtho(true, width, height);
		shapes.setProjectionMatrix(camera.combined);
		batch.setProjectionMatrix(camera.combined);
	}

	/** Starts a new set of lines and texts. */
	public final void prepare() {
		lineCount = 0;
		textCount = 0;
	}

	/**
	 * Line number lineCount fills slots lineCount * 4 to lineCount * 4 + 3; for example, the third
	 * line (count 2) fills indexes 8 to 11, and its colour goes to lineColors[2].
	 */
	public final void addLine(float x1, float y1, float x2, float y2, int argb) {
		lines[lineCount * 4] = x1;
		lines[lineCount * 4 + 1] = y1;
		lines[lineCount * 4 + 2] = x2;
		lines[lineCount * 4 + 3] = y2;
		lineColors[lineCount++] = argb;
	}

	/** Adds a text with its top left at (x, y), size in pixels. */
	public final void addText(float x, float y, String text, int size, int argb) {
		textPoints[textCount * 2] = x;
		textPoints[textCount * 2 + 1] = y;
		texts[textCount] = text;
		textSizes[textCount] = size;
		textColors[textCount++] = argb;
	}

	public final void render() {
		// the shapes and the batch draw from client-side arrays: no buffer object may stay bound
		Gdx.gl20.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
		Gdx.gl20.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		shapes.begin(ShapeType.Line);
		for (int i = 0; i < lineCount; i++) {
			Color.argb8888ToColor(color, lineColors[i]);
			shapes.setColor(color);
			shapes.line(lines[i * 4], lines[i * 4 + 1], lines[i * 4 + 2], lines[i * 4 + 3]);
		}
		shapes.end();
		batch.begin();
		for (int i = 0; i < textCount; i++) {
			Color.argb8888ToColor(color, textColors[i]);
			font.setColor(color);
			// Scales the font so that its line height equals the requested size: size 24 with a
			// 12-pixel line height gives scale 2. Sizes below 1 are drawn as 1.
			font.getData().setScale(Math.max(1, textSizes[i]) / fontSize);
			font.draw(batch, texts[i], textPoints[i * 2], textPoints[i * 2 + 1]);
		}
		batch.end();
		Gdx.gl20.glEnable(GL20.GL_BLEND);
		// Leaves standard alpha blending set for whatever draws after the overlay.
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public final void dispose() {
		shapes.dispose();
		batch.dispose();
		font.dispose();
	}

}

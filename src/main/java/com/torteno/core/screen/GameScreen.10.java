package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.torteno.core.config.UserConfig;
import com.torteno.core.graphic.Minimap;
import com.torteno.core.model.World;
import com.torteno.core.render.GLES20Buffer;
import com.torteno.core.render.GLES20Program;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.VectorRND;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.core.store.Endeavor;
import com.torteno.core.store.impl.Multiplayer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public final class GameScreen extends Screen {
	/**
	 * Each mode carries two flags: whether selection is allowed and whether the game counts as
	 * paused. ENDS is the only mode with both flags false.
	 */
	private static enum Mode {
		WARN(false, true), PICK(false, true), WAIT(false, true),
		INFO(false, true), INIT(false, true), NONE(true, false),
		VIEW(true, false), MOVE(true, false), MOVE_PATROL(true, false),
		SHOW(true, false), MENU(false, true), ENDS(false, false),
		DONE(false, true), REDO(false, true), QUIT(false, true),
		LOAD(false, true), EXIT(false, true);
		private boolean select;
		private boolean paused;
		private Mode(final boolean select, final boolean paused) {
			this.select = select;
			this.paused = paused;
		}
		public boolean isSelect() {
			return select;
		}
		public boolean isPaused() {
			return paused;
		}
	}


	private int cropMaxX;
	private int cropMaxY;
	private int cropMinX;
	private int cropMinY;
	private int dynamicBufferIndex;
	private GLES20Buffer[] dynamicIndexBuffers;
	private GLES20Buffer[] dynamicVertexBuffers;
	private int dynamicVertexArrayIndex;
	private int dynamicVertexArrayLength;
	private short[] dynamicVertexArray;
	private GLES20Buffer fogOfWarIndexBuffer;
	private GLES20Buffer fogOfWarVertexBuffer;
	private InputProcessor inputProcessor;
	private Minimap minimap;
	private MusicPlayer musicPlayer;
	private int prgPositionLoc;
	private int prgTexCoordLoc;
	private GLES20Program program;
	private GLES20Buffer selectionIndexBuffer;
	private GLES20Buffer selectionVertexBuffer;
	private long startTime;
	private GLES20Buffer terrainIndexBuffer;
	private GLES20Buffer terrainVertexBuffer;
	private VectorRND via;
	private boolean useFloat;
	private GLES20Texture textureTiles;
	private GLES20Texture textureUnits;
	private Endeavor endeavor;

	// sounds
	private AudioPlayer audioInvalid;
	private AudioPlayer audioOKs[];
	private AudioPlayer audioProjectiles[];
	private AudioPlayer audioImpact;
	private AudioPlayer audioExplosion;

	private AudioPlayer audioTime;
	private AudioPlayer audioConstructing;
	private AudioPlayer audioDoneSong;

	private AudioPlayer audioUnderAttack;
	private AudioPlayer audioUnitLost;
	private AudioPlayer audioStructureLost;
	private AudioPlayer audioIncome;
	private AudioPlayer audioUnitReady;
	private AudioPlayer audioUnitConstructed;
	private AudioPlayer audioStructureReady;
	private AudioPlayer audioSquadReady;
	private AudioPlayer audioStructureCaptured;
	private AudioPlayer audioPlayerEliminated;
	private AudioPlayer audioFlagLost;
	private AudioPlayer audioFlagTaken;

	private AudioPlayer audioDoneText;
	private AudioPlayer audioMissionTerminated;

	// map
	private World world;


	/**
	 * Draws a quad w by h on screen from a w2 by h2 texture region, so the texture may be
	 * stretched. Edges are inclusive, so a quad that only touches the crop rectangle is still
	 * kept.
	 */
	private final void addTexItem(final int x, final int y, final int w, final int h, final int u, final int v, final int w2, final int h2) {
		// A full batch is flushed before a quad is culled, so dynamicVertexArrayLength must be a
		// multiple of 12 that fits the array.
		if (dynamicVertexArrayIndex >= dynamicVertexArrayLength) {
			doRenderDynamic();
		}
		if (x <= cropMaxX && y <= cropMaxY && x + w >= cropMinX && y + h >= cropMinY) {
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) x;
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) y;
			dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(u, v);
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (x + w);
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) y;
			dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(u + w2, v);
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (x + w);
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (y + h);
			dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(u + w2, v + h2);
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) x;
			dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (y + h);
			dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(u, v + h2);

		}
	}
	/**
	 * Texture size equals screen size here, and there is no crop test. A flip swaps the u or v
	 * pair, so hFlip puts u + w at the left edge.
	 */
	private final void addTexItem(final int x, final int y, final int u, final int v, final int w, final int h,
			final boolean hFlip, final boolean vFlip) {
		if (dynamicVertexArrayIndex >= dynamicVertexArrayLength) {
			doRenderDynamic();
		}
		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) x;
		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) y;
		dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(hFlip ? (u + w) : u, vFlip ? (v + h) : v);

		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (x + w);
		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) y;
		dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(hFlip ? u : (u + w), vFlip ? (v + h) : v);

		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (x + w);
		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (y + h);
		dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(hFlip ? u : (u + w), vFlip ? v : (v + h));

		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) x;
		dynamicVertexArray[dynamicVertexArrayIndex++] = (short) (y + h);
		dynamicVertexArray[dynamicVertexArrayIndex++] = getTexCoord(hFlip ? (u + w) : u, vFlip ? v : (v + h));
	}
	private void doRenderDynamic() {
		// each quad takes 12 shorts: 4 vertices of x, y and packed texture coordinates
		final int index = dynamicVertexArrayIndex / 12;
		if (index > 0) {
			final GLES20Buffer buffer = dynamicVertexBuffers[dynamicBufferIndex];
			// Floats cannot carry the packed byte pair, so each 3-short vertex becomes 4 floats:
			// 12 shorts per quad give 16 floats.
			if (useFloat) {
				final FloatBuffer floats = (FloatBuffer) buffer.getData();
				((Buffer) floats).position(0);
				((Buffer) floats).limit(dynamicVertexArrayIndex * 4 / 3);
				for (int i = 0; i < dynamicVertexArrayIndex; i++) {
					// Every third short is a packed texture coordinate. It is split into u from
					// the low byte and v from the high byte.
					if (i % 3 == 2) {
						floats.put(dynamicVertexArray[i] & 0x00FF);
						floats.put((dynamicVertexArray[i] & 0xFF00) >>> 8);
					} else {
						floats.put(dynamicVertexArray[i]);
					}
				}
				((Buffer) floats).flip();
			} else {
				final ShortBuffer shorts = (ShortBuffer) buffer.getData();
				((Buffer) shorts).position(0);
				((Buffer) shorts).limit(dynamicVertexArrayIndex);
				shorts.put(dynamicVertexArray, 0, dynamicVertexArrayIndex);
				((Buffer) shorts).flip();
			}
			buffer.bind();
			buffer.update(0, index * 24);

			final GL20 gl = Gdx.gl20;

			if (useFloat) {
				// The float layout is 4 floats of 4 bytes, so the stride is 16 and the texture
				// pair starts at byte 8.
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			} else {
				// The short layout is two shorts of position and then the two packed bytes, so the
				// stride is 6 and the texture pair starts at byte 4.
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			}

			dynamicIndexBuffers[dynamicBufferIndex].bind();
			// Each quad is two triangles, so there are 6 indices per quad.
			gl.glDrawElements(GL20.GL_TRIANGLES, index * 6, GL20.GL_UNSIGNED_SHORT, 0);

			gl.glDisableVertexAttribArray(prgPositionLoc);
			gl.glDisableVertexAttribArray(prgTexCoordLoc);

			// Batches rotate through the buffers, so the next batch fills a different buffer from
			// the one just drawn.
			dynamicBufferIndex = (dynamicBufferIndex + 1) % dynamicVertexBuffers.length;
			dynamicVertexArrayIndex = 0;
		}
	}
	// packs texture coordinates in 16 pixel steps into one short: low byte u, high byte v
	private final short getTexCoord(final int x, final int y) {
		// For example, u 32 and v 48 give 2 + 3 * 256 = 0x0302. u must stay below 4096 or its step
		// spills into the v byte. Values not on a multiple of 16 are truncated.
		return (short) (x / 16 + y / 16 * 0x100);
	}
	private final void addTexItemScaledTexture(final Buffer data,
			final int x, final int y, final int u, final int v, final int w, final int h) {
		// Nothing is added once the target buffer has no space remaining. The float path writes
		// the same 4-float vertex layout that doRenderDynamic reads.
		if (data.hasRemaining() && x <= cropMaxX && y <= cropMaxY && x + w >= cropMinX && y + h >= cropMinY) {
			if (useFloat) {
				final FloatBuffer floats = (FloatBuffer) data;
				floats.put((short) x);
				floats.put((short) y);
				floats.put(getTexCoordScaledTexture(u, v) & 0x00FF);
				floats.put((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8);

				floats.put((short) (x + w));
				floats.put((short) y);
				floats.put(getTexCoordScaledTexture(u + w, v) & 0x00FF);
				floats.put((getTexCoordScaledTexture(u + w, v) & 0xFF00) >>> 8);

				floats.put((short) (x + w));
				floats.put((short) (y + h));
				floats.put(getTexCoordScaledTexture(u + w, v + h) & 0x00FF);
				floats.put((getTexCoordScaledTexture(u + w, v + h) & 0xFF00) >>> 8);

				floats.put((short) x);
				floats.put((short) (y + h));
				floats.put(getTexCoordScaledTexture(u, v + h) & 0x00FF);
				floats.put((getTexCoordScaledTexture(u, v + h) & 0xFF00) >>> 8);
			} else {
				final ShortBuffer shorts = (ShortBuffer) data;
				shorts.put((short) x);
				shorts.put((short) y);
				shorts.put(getTexCoordScaledTexture(u, v));

				shorts.put((short) (x + w));
				shorts.put((short) y);
				shorts.put(getTexCoordScaledTexture(u + w, v));

				shorts.put((short) (x + w));
				shorts.put((short) (y + h));
				shorts.put(getTexCoordScaledTexture(u + w, v + h));

				shorts.put((short) x);
				shorts.put((short) (y + h));
				shorts.put(getTexCoordScaledTexture(u, v + h));
			}
		}
	}
	private final short getTexCoordScaledTexture(final int x, final int y) {
		// The coordinate is doubled before the division, so steps are 8 pixels: u 24 gives 48 / 16
		// = 3. u must stay below 2048.
		return (short) ((x << 1) / 16 + ((y << 1) / 16 * 0x100));
	}



	@Override
	public void pause() {
		// Whole seconds since startTime are added to the stored playing time, and fractions of a
		// second are dropped.
		UserConfig.setPlayingTime(UserConfig.getPlayingTime() + (System.currentTimeMillis() - startTime) / 1000);
		musicPlayer.pause();
		// Every GL buffer, texture, program and the minimap are released here. The textures are
		// also set to null.
		for (int i = 0; i < dynamicIndexBuffers.length; i++) {
			dynamicIndexBuffers[i].dispose();
		}
		for (int i = 0; i < dynamicVertexBuffers.length; i++) {
			dynamicVertexBuffers[i].dispose();
		}
		terrainIndexBuffer.dispose();
		terrainVertexBuffer.dispose();
		fogOfWarIndexBuffer.dispose();
		fogOfWarVertexBuffer.dispose();
		selectionIndexBuffer.dispose();
		selectionVertexBuffer.dispose();
		disposeGameTextureTiles();
		textureTiles = null;
		disposeGameTextureUnits();
		textureUnits = null;
		program.dispose();
		if (via != null) {
			via.dispose();
		}
		minimap.dispose();
	}


	/**
	 * Each released player is set to null, so a second call skips it. Array elements are disposed
	 * without a null check.
	 */
	private void disposeAudio() {
		if (audioTime != null) {
			audioTime.dispose();
			audioTime = null;
		}
		if (audioUnitReady != null) {
			audioUnitReady.dispose();
			audioUnitReady = null;
		}
		if (audioConstructing != null) {
			audioConstructing.dispose();
			audioConstructing = null;
		}
		if (audioUnitConstructed != null) {
			audioUnitConstructed.dispose();
			audioUnitConstructed = null;
		}
		if (audioStructureReady != null) {
			audioStructureReady.dispose();
			audioStructureReady = null;
		}
		if (audioSquadReady != null) {
			audioSquadReady.dispose();
			audioSquadReady = null;
		}
		if (audioOKs != null) {
			for (int i = 0; i < audioOKs.length; i++) {
				audioOKs[i].dispose();
			}
			audioOKs = null;
		}
		if (audioInvalid != null) {
			audioInvalid.dispose();
			audioInvalid = null;
		}
		if (audioStructureLost != null) {
			audioStructureLost.dispose();
			audioStructureLost = null;
		}
		if (audioProjectiles != null) {
			for (int i = 0; i < audioProjectiles.length; i++) {
				audioProjectiles[i].dispose();
			}
			audioProjectiles = null;
		}
		if (audioImpact != null) {
			audioImpact.dispose();
			audioImpact = null;
		}
		if (audioExplosion != null) {
			audioExplosion.dispose();
			audioExplosion = null;
		}
		if (audioStructureCaptured != null) {
			audioStructureCaptured.dispose();
			audioStructureCaptured = null;
		}
		if (audioFlagLost != null) {
			audioFlagLost.dispose();
			audioFlagLost = null;
		}
		if (audioFlagTaken != null) {
			audioFlagTaken.dispose();
			audioFlagTaken = null;
		}
		// These four players are released only while render details are enabled.
		if (UserConfig.isRenderDetails()) {
			if (audioUnderAttack != null) {
				audioUnderAttack.dispose();
				audioUnderAttack = null;
			}
			if (audioPlayerEliminated != null) {
				audioPlayerEliminated.dispose();
				audioPlayerEliminated = null;
			}
			if (audioUnitLost != null) {
				audioUnitLost.dispose();
				audioUnitLost = null;
			}
			if (audioIncome != null) {
				audioIncome.dispose();
				audioIncome = null;
			}
		}
	}


	@Override
	public void dispose() {
		// The world is persisted before a multiplayer connection is closed.
		endeavor.persistWorld(world);
		if (endeavor instanceof Multiplayer) {
			((Multiplayer) endeavor).exitConnection();
		}
		Gdx.input.setCatchBackKey(false);
		inputProcessor = null;
		musicPlayer.dispose();
		musicPlayer = null;
		disposeAudio();
		// The mission-end players are released here, outside disposeAudio.
		if (audioMissionTerminated != null) {
			audioMissionTerminated.dispose();
			audioMissionTerminated = null;
		}
		if (audioDoneText != null) {
			audioDoneText.dispose();
			audioDoneText = null;
		}
		if (audioDoneSong != null) {
			audioDoneSong.dispose();
			audioDoneSong = null;
		}
	}

}

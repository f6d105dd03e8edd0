/*
 * Checks the music player and two renderers under Headless. Audio is swapped for a proxy that
 * records which files are opened. Each renderer is judged by the GL proxy's draw counter rising
 * during render.
 */
package com.torteno.core.graphic;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.noblemaster.lib.base.app.FilePointer;
import com.torteno.core.Headless;
import com.torteno.core.render.GFXImage;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.render.VectorRND;
import com.torteno.core.sound.MusicPlayer;

class ToolkitTest {

	@BeforeAll
	static void init() {
		Headless.init();
	}

	@Test
	void musicNextSong() {
		final List<String> opened = new ArrayList<String>();
		Audio audio = Gdx.audio;
		// The real audio is saved here and restored after play and update, so later tests get it
		// back.
		Gdx.audio = Headless.zero(Audio.class, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (!method.getName().equals("newMusic")) return null;
				opened.add(((FileHandle) args[0]).path());
				// Each song is a Music proxy that answers false and zero, and the assertion
				// expects update to open b.mp3 after a.mp3.
				return Headless.zero(Music.class, null);
			}
		});
		MusicPlayer player = new MusicPlayer(Arrays.asList(new FilePointer("a.mp3"), new FilePointer("b.mp3")));
		player.play();
		player.update();
		Gdx.audio = audio;
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), opened);
	}

	@Test
	void renderersDraw() {
		ScreenRND screen = new ScreenRND(new GLES20Texture(new FilePointer("shared/texture_gui.png"), GL20.GL_CLAMP_TO_EDGE,
				GL20.GL_CLAMP_TO_EDGE, GL20.GL_NEAREST, GL20.GL_NEAREST), 1);
		screen.setObject(new GFXImage(Panel.BACK));
		// draws is a static counter shared across the JVM, so the test compares against the value
		// read just before render.
		int draws = Headless.draws;
		screen.render();
		assertTrue(Headless.draws > draws);
		VectorRND vector = new VectorRND(8);
		vector.resize(100, 100);
		vector.prepare();
		vector.addLine(0, 0, 10, 10, -1);
		vector.addText(5, 5, "AI", 12, -1);
		draws = Headless.draws;
		vector.render();
		assertTrue(Headless.draws > draws);
	}

}

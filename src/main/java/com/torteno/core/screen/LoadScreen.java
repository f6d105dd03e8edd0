/*
 * Shows a centred loading image and holds it for at least 100 ms after create and for ten update
 * calls. After that it may restart the endeavor's world and, for a Multiplayer endeavor, opens its
 * connection. It then returns a GameScreen, or a MultiplayerScreen carrying the exception if the
 * connection fails. The background texture is built in resume and disposed in pause, so resize and
 * render depend on resume having run first.
 */
package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.torteno.core.config.MainConfig;
import com.torteno.core.render.GFXImage;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.store.Endeavor;
import com.torteno.core.store.impl.Multiplayer;

public final class LoadScreen extends Screen {
    private Endeavor endeavor;
    private boolean restart;

    private ScreenRND back;

    /**
     * Counts the update calls that did not leave this screen. It starts at 0, so the earliest
     * switch is the eleventh call, once ten increments have reached 10.
     */
    private int iteration;

    private long startTime;

    public LoadScreen(Endeavor endeavor) {
        this(endeavor, false);
    }

    public LoadScreen(Endeavor endeavor, boolean restart) {
        this.endeavor = endeavor;
        this.restart = restart;
    }

    @Override
    public void create() {
        startTime = System.currentTimeMillis();
        iteration = 0;
    }

    @Override
    public void resume() {
        GL20 gl = Gdx.gl20;
        gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);

        gl.glEnable(GL20.GL_BLEND);
        gl.glDepthFunc(GL20.GL_LEQUAL);

        gl.glClearDepthf(1.0F);
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glDisable(GL20.GL_DITHER);
        gl.glDisable(GL20.GL_STENCIL_TEST);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glActiveTexture(GL20.GL_TEXTURE0);

        // Rebuilt on every resume, because pause disposes it and clears the field.
        back = new ScreenRND(new GLES20Texture(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "texture_load.png"),
                GL20.GL_CLAMP_TO_EDGE, GL20.GL_CLAMP_TO_EDGE,
                GL20.GL_NEAREST, GL20.GL_NEAREST), 1);
        back.setObject(new GFXImage(new GFXImage.TexArea(0, 0, 256, 256)));
        back.getObject().pack();
    }

    @Override
    public Screen update() {
        // Both the 100 ms wait and the ten-call minimum must hold before leaving.
        if (System.currentTimeMillis() >= startTime + 100 && iteration >= 10) {
            if (restart) {
                endeavor.restartWorld();
            }

            if (endeavor instanceof Multiplayer) {
                try {
                    ((Multiplayer)endeavor).initConnection(getNetAdapter(), getNetMapper());
                } catch (Exception e) {
                    // Any exception from connection setup goes to MultiplayerScreen instead of the
                    // game. By this point a requested world restart has already happened.
                    return new MultiplayerScreen(e);
                }
            }

            return new GameScreen(endeavor);
        }

        iteration++;
        return null;
    }

    @Override
    protected void resize() {
        int w = getScreenWidth();
        int h = getScreenHeight();

        // The viewport uses the backbuffer size, while layout uses getScreenWidth and
        // getScreenHeight.
        Gdx.gl20.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

        back.resize(w, h);
        // Centres the image: an 800-wide screen and a 256-wide image give x = 272.
        back.getObject().setX((w - back.getObject().getWidth()) / 2.0F);
        back.getObject().setY((h - back.getObject().getHeight()) / 2.0F);
    }

    @Override
    public void render() {
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
        back.render();
        super.render();
    }

    @Override
    public void pause() {
        back.dispose();
        back = null;
    }

    @Override
    public void dispose() {

    }
}

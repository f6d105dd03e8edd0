/*
 * Shows a black waiting screen until the grantor reports access granted. The next update then
 * stores whether that grant is limited in MainConfig and switches to StartupScreen. resume sets
 * blending and disables depth, stencil, dither and culling. render clears the colour buffer before
 * the base class draws.
 */
package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.torteno.core.config.MainConfig;

public final class GrantScreen extends Screen {
    @Override
    public void create() {}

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
    }

    @Override
    public Screen update() {
        // Returns null on every frame until a grant arrives. The limited flag is written to
        // MainConfig before the StartupScreen is created.
        if (getGrantor().isGranted()) {
            MainConfig.setLiteGranted(getGrantor().isGrantedLimited());
            return new StartupScreen();
        }

        return null;
    }

    @Override
    protected void resize() {

    }

    @Override
    public void render() {
        // Only the colour buffer is cleared, because resume disables depth and stencil testing.
        Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
        super.render();
    }

    @Override
    public void pause() {

    }

    @Override
    public void dispose() {

    }
}

package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.CustomDialog;
import com.torteno.core.graphic.EndsDialog;
import com.torteno.core.graphic.GameDoneDialog;
import com.torteno.core.graphic.GameInfoDialog;
import com.torteno.core.graphic.HudPanel;
import com.torteno.core.graphic.MenuDialog;
import com.torteno.core.graphic.Minimap;
import com.torteno.core.graphic.NationDialog;
import com.torteno.core.graphic.OverviewPanel;
import com.torteno.core.graphic.ProgressDialog;
import com.torteno.core.graphic.SquadPanel;
import com.torteno.core.graphic.TutorialPanel;
import com.torteno.core.graphic.UnitFullPanel;
import com.torteno.core.graphic.UnitHostPanel;
import com.torteno.core.graphic.UnitInfoPanel;
import com.torteno.core.graphic.UnitListPanel;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GLES20Program;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.render.VectorRND;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Game screen that lays out its dialogs and panels for the current screen size and loads the
 * shader projection matrix.
 */
public final class GameScreen extends Screen {
	// Dialogs:
	private CustomDialog warnDialog;
	private NationDialog pickDialog;
	private ProgressDialog waitDialog;
	private GameInfoDialog infoDialog;
	private ProgressDialog initDialog;
	private EndsDialog endsDialog;
	private CustomDialog redoDialog;
	private GameDoneDialog doneDialog;
	private CustomDialog quitDialog;
	private MenuDialog menuDialog;

	// Renderers:
	private ScreenRND gui;
	private VectorRND via;
	/**
	 * Screen size is divided by this for the vector renderer and multiplied into the projection,
	 * so larger values zoom in.
	 */
	private float scaleFactor;

	// GL resources:
	private int prgMvpMatrixLoc;
	private int prgSamplerLoc;

	// Collaborator and view state:
	private Director director;
	private int worldWidth;
	private int worldHeight;
	private float translationMinX;
	private float translationMaxX;

	private GFXLabel chatPanel;
	private GLES20Program program;

	// Panels:
	private GFXLabel fpsLabel;
	private HudPanel hudPanel;
	private Minimap minimap;
	private OverviewPanel overviewPanel;
	private SquadPanel squadPanel;
	private TutorialPanel tutorialPanel;
	private UnitFullPanel unitFullPanel;
	private UnitHostPanel unitHostPanel;
	private UnitInfoPanel unitInfoPanel;
	private UnitListPanel unitListPanel;

	@Override
	protected void resize() {
		GL20 gl = Gdx.gl20;
		int width = getScreenWidth();
		int height = getScreenHeight();
		gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		updateMVP();

		// 2D rendering:
		Terrain terrain = director.getWorld().getTerrain();
		// The map width and height both add to each extent. For a 10 by 20 terrain: 30 * 128 / 2 =
		// 1920 wide and 30 * 64 / 2 = 960 high.
		worldWidth = (terrain.getWidth() + terrain.getHeight()) * 128 / 2;
		worldHeight = (terrain.getWidth() + terrain.getHeight()) * 64 / 2;
		
		// Minimum horizontal translation so the world matrix doesn't go off limits.
		translationMinX = ((3 * width / 4) - (worldWidth / 2));
		// Maximum horizontal translation so the world matrix doesn't go off limits.
		translationMaxX = ((width / 4) + worldWidth / 2);
		gui.resize(width, height);
		minimap.resize(width, height, worldWidth, worldHeight);
		tutorialPanel.resize(width, height);
		hudPanel.setX(0);
		hudPanel.setY(0);
		fpsLabel.setX(220);
		fpsLabel.setY(6);
		overviewPanel.setX(width - 255);
		overviewPanel.setY(0);
		// Dialogs are centred with float division; one wider than the screen gets a negative X.
		menuDialog.setX((width - menuDialog.getWidth()) / 2.0f);
		menuDialog.setY((height - menuDialog.getHeight()) / 2.0f);
		warnDialog.setX((width - warnDialog.getWidth()) / 2.0f);
		warnDialog.setY((height - warnDialog.getHeight()) / 2.0f);
		pickDialog.setX((width - pickDialog.getWidth()) / 2.0f);
		pickDialog.setY((height - pickDialog.getHeight()) / 2.0f);
		waitDialog.setX((width - waitDialog.getWidth()) / 2.0f);
		waitDialog.setY((height - waitDialog.getHeight()) / 2.0f);
		infoDialog.setX((width - infoDialog.getWidth()) / 2.0f);
		infoDialog.setY((height - infoDialog.getHeight()) / 2.0f);
		initDialog.setX((width - initDialog.getWidth()) / 2.0f);
		initDialog.setY((height - initDialog.getHeight()) / 2.0f);
		// Resize first, because the centring below reads the width and height that this call may
		// change.
		endsDialog.resize(width, height);
		endsDialog.setX((width - endsDialog.getWidth()) / 2.0f);
		endsDialog.setY((height - endsDialog.getHeight()) / 2.0f);
		doneDialog.setX((width - doneDialog.getWidth()) / 2.0f);
		doneDialog.setY((height - doneDialog.getHeight()) / 2.0f);
		redoDialog.setX((width - redoDialog.getWidth()) / 2.0f);
		redoDialog.setY((height - redoDialog.getHeight()) / 2.0f);
		quitDialog.setX((width - quitDialog.getWidth()) / 2.0f);
		quitDialog.setY((height - quitDialog.getHeight()) / 2.0f);
		int hudHeight = 48 + 74;
		int wireSize = 74;
		unitFullPanel.setX(0);
		// Centred in the space above the 122-pixel HUD, with the 74-pixel wire part not counted.
		// For height 720 and panel height 300: 122 + (720 - 122 - 226) / 2 = 308.
		unitFullPanel.setY(hudHeight + (height - hudHeight - (unitFullPanel.getHeight() - wireSize)) / 2.0f);
		unitHostPanel.setX(0);
		unitHostPanel.setY(hudHeight + (height - hudHeight - (unitHostPanel.getHeight() - wireSize)) / 2.0f);
		unitInfoPanel.setX(0);
		unitInfoPanel.setY(hudHeight + (height - hudHeight - (unitInfoPanel.getHeight() - wireSize)) / 2.0f);
		unitListPanel.setX(0);
		unitListPanel.setY(hudHeight + (height - hudHeight - (unitListPanel.getHeight() - wireSize)) / 2.0f);
		// Centred in the width to the right of the 245-pixel left strip.
		squadPanel.setX(245 + (width - 245 - squadPanel.getWidth()) / 2.0f);
		squadPanel.setY(height - squadPanel.getHeight());
		chatPanel.setX(5);
		chatPanel.setY(hudPanel.getHeight() + 10.0f);
		center(director.getPlayer());
	}

	// Update the model view projection matrix.
	private void updateMVP() {
		GL20 gl = Gdx.gl20;
		int width = getScreenWidth();
		int height = getScreenHeight();
		
		// 2D rendering:
		if (via != null)
			via.resize((int) (width / scaleFactor), (int) (height / scaleFactor));

		// The scale factor is used both in rendering and calculation:
		minimap.setScaleFactor(scaleFactor);

		// Doubling maps pixels onto the -1..1 clip range. For width 800 and scale 1, x = 0 gives
		// -1 and x = 400 gives 0. Y is negated so y = 0 is the top edge.
		float factor = scaleFactor * 2.0f;

		// Initialize Model Matrix:
		// Wraps the projection and correction values to be passed into the shader.
		FloatBuffer mvpMatrix = ByteBuffer.allocateDirect(4 * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Fill and wraps the MV matrix values with correction (halfs, displacements and mirroring).
		mvpMatrix.put(new float[] { factor / width, 0.0f, 0.0f, -1.0f, 0.0f, -factor / height, 0.0f, 1.0f, 0.0f, 0.0f,
				-1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f });
		((Buffer) mvpMatrix).flip();
		
		// Load the transformation matrix in the GLES20 vertex shader program.
		program.use();
		// Uniforms go to the program in use, so use() must come before these calls.
		gl.glUniformMatrix4fv(prgMvpMatrixLoc, 1, false, mvpMatrix);
		// The sampler reads texture unit 0.
		gl.glUniform1i(prgSamplerLoc, 0);
	}

}

package com.torteno.core.screen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.noblemaster.lib.math.crypto.HashUtil;
import com.noblemaster.lib.math.random.SeededRandom;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.CustomDialog;
import com.torteno.core.graphic.EndsDialog;
import com.torteno.core.graphic.GameDoneDialog;
import com.torteno.core.graphic.GameInfoDialog;
import com.torteno.core.graphic.HudPanel;
import com.torteno.core.graphic.LookAndFeel;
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
import com.torteno.core.model.World;
import com.torteno.core.model.element.CompList;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.terrain.Street;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GFXGroup;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.GFXSelect;
import com.torteno.core.render.GLES20Buffer;
import com.torteno.core.render.GLES20Program;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.render.VectorRND;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.core.store.Endeavor;
import com.torteno.core.store.impl.Multiplayer;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Game screen: holds the world, the input state, the GL buffers for terrain, fog and sprites, and
 * every HUD panel and dialog with its listener.
 */
public final class GameScreen extends Screen {

	// select: units can be selected; paused: the game is paused
	private enum Mode {
		/**
		 * Only NONE, VIEW, MOVE, MOVE_PATROL and SHOW let units be selected. ENDS is the only mode
		 * that neither selects nor pauses.
		 */
		WARN(false, true),
		PICK(false, true),
		WAIT(false, true),
		INFO(false, true),
		INIT(false, true),
		NONE(true, false),
		VIEW(true, false),
		MOVE(true, false),
		MOVE_PATROL(true, false),
		SHOW(true, false),
		MENU(false, true),
		ENDS(false, false),
		DONE(false, true),
		REDO(false, true),
		QUIT(false, true),
		LOAD(false, true),
		EXIT(false, true);
		
		private boolean select;
		private boolean paused;

		Mode(boolean select, boolean paused) {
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
	
	private World world;
	private Endeavor endeavor;
	private SeededRandom glintRandom;
	private long[] glintTimes;
	private int[] glintXs;
	private int[] glintYs;
	private SeededRandom audioRandom;
	private long lastTime;
	private long startTime;

	private MusicPlayer musicPlayer;
	private AudioPlayer audioConstructing;
	private long audioConstructingTime;
	private AudioPlayer[] audioOKs;
	
	private Director director;
	
	private ScreenRND gui;
	private boolean useFloat;
	
	// selection
	private UnitList selection;
	private UnitList selectionTemp;
	
	// input state
	private Mode mode;
	private boolean lastPointerPressed;
	private boolean scrollDecelerating;
	private int pointerIndex;
	private long[] pointerTimes;
	private int[] pointerXs;
	private int[] pointerYs;
	private boolean touchTimeEnabled;
	private boolean lastPointerActionTarget;
	private boolean lastPointerActionDeselect;
	private boolean lastKeepSelected;
	private int lastKeyPressed;
	private boolean dragSelectActive;
	private Vector translation;
	private int[] dragMobilityCounts;
	
	// zoom
	private float scaleFactor;
	private float scaleFactorNew;
		
	// OpenGL
	private GLES20Program program;
	private GLES20Texture textureTiles;
	private GLES20Texture textureUnits;
	private int prgPositionLoc;
	private int prgTexCoordLoc;
	private int prgSamplerLoc;
	private int prgTranslateLoc;
	private int prgMvpMatrixLoc;

	// for AI
	private VectorRND via;

	// render lists
	private CompList renderCompsBase;
	private CompList renderCompsUnder;
	private CompList renderCompsUpper;
	
	// general terrain / explore / fog of war
	private GLES20Buffer terrainIndexBuffer;
	private GLES20Buffer terrainVertexBuffer;
	private GLES20Buffer exploreIndexBuffer;
	private GLES20Buffer exploreVertexBuffer; 
	private GLES20Buffer fogOfWarIndexBuffer;
	private GLES20Buffer fogOfWarVertexBuffer;
	
	// sprites
	private short[] dynamicVertexArray;
	private int dynamicVertexArrayLength;
	private int dynamicVertexArrayIndex;
	private GLES20Buffer[] dynamicVertexBuffers;
	private GLES20Buffer[] dynamicIndexBuffers;
	private int dynamicBufferIndex;
	private GLES20Buffer selectionVertexBuffer;
	private GLES20Buffer selectionIndexBuffer;
	
	// HUD
	private HudPanel hudPanel;
	private GFXObject.Listener hudListener;
	private Minimap minimap;
	private OverviewPanel overviewPanel;
	private GFXObject.Listener overviewListener;
	private GFXLabel chatPanel;
	private GFXLabel fpsLabel;
	private TutorialPanel tutorialPanel;
	
	// single unit pane
	private UnitInfoPanel unitInfoPanel;
	private GFXObject.Listener unitInfoListener;
	private UnitHostPanel unitHostPanel;
	private GFXObject.Listener unitHostListener;
	private UnitFullPanel unitFullPanel;
	private GFXObject.Listener unitFullListener;
	
	// multi unit pane
	private UnitListPanel unitListPanel;
	private GFXObject.Listener unitListListener;
	private SquadPanel squadPanel;
	private GFXObject.Listener squadListener;
	
	private CustomDialog warnDialog;
	private GFXObject.Listener warnListener;
	
	private NationDialog pickDialog;
	private GFXObject.Listener pickListener;
	
	private ProgressDialog waitDialog;
	
	private GameInfoDialog infoDialog;
	private GFXObject.Listener infoListener;
	
	private ProgressDialog initDialog;
	
	private MenuDialog menuDialog;
	private GFXObject.Listener menuListener;
	
	private GameDoneDialog doneDialog;
	private EndsDialog endsDialog;
	private GFXObject.Listener doneListener;
	
	private CustomDialog redoDialog;
	private GFXObject.Listener redoListener;
	
	private CustomDialog quitDialog;
	private GFXObject.Listener quitListener;
	
	/**
	 * Builds all GL objects, input state and GUI widgets afresh, then re-enters the current mode.
	 */
	@Override
	public void resume() {
		final GL20 gl = Gdx.gl20;
		
		// Standard alpha blending. Depth test and face culling are off, so draw order alone
		// decides overlap and quad winding does not matter.
		gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL20.GL_BLEND);
		gl.glDepthFunc(GL20.GL_LEQUAL);
		gl.glClearDepthf(1);
		gl.glDisable(GL20.GL_DEPTH_TEST);
		gl.glDisable(GL20.GL_DITHER);
		gl.glDisable(GL20.GL_STENCIL_TEST);
		gl.glDisable(GL20.GL_CULL_FACE);
		
		// Everything samples from texture unit 0.
		gl.glActiveTexture(GL20.GL_TEXTURE0);
		
		translation = new Vector();
		lastPointerPressed = false;
		scrollDecelerating = false;
		pointerIndex = 0;
		// Ring of the last 16 pointer samples; pointerIndex is the write position.
		pointerTimes = new long[16];
		pointerXs = new int[pointerTimes.length];
		pointerYs = new int[pointerTimes.length];
		touchTimeEnabled = false;
		lastPointerActionTarget = false;
		lastPointerActionDeselect = false;
		lastKeepSelected = false;
		lastKeyPressed = -1;
		dragSelectActive = false;
		// One counter per Mobility value, indexed by ordinal.
		dragMobilityCounts = new int[Mobility.values().length];

		textureTiles = acquireGameTextureTiles();
		textureUnits = acquireGameTextureUnits();
		
		// OpenGL
		program = new GLES20Program(
				"attribute vec4 a_position;                            \n" +
				"attribute vec2 a_texCoord;                            \n" +
				"varying vec2 v_texCoord;                              \n" +
				"uniform mat4 u_mvpMatrix;                             \n" +
				"uniform vec2 u_translate;                             \n" +
				"void main()                                           \n" +
				"{                                                     \n" +
				"   gl_Position = a_position;                          \n" +
				"   v_texCoord = a_texCoord * 0.0078125;               \n" +
				"   gl_Position.x += u_translate.x;                    \n" +
				"   gl_Position.y += u_translate.y;                    \n" +
				"   gl_Position *= u_mvpMatrix;                        \n" +
				"}                                                     \n",
				"#ifdef GL_ES                                          \n" +
				"precision mediump float;                              \n" +
				"#endif                                                \n" +
				"varying vec2 v_texCoord;                              \n" +
				"uniform sampler2D s_texture;                          \n" +
				"void main()                                           \n" +
				"{                                                     \n" +
				"  gl_FragColor = texture2D(s_texture, v_texCoord);    \n" + 
				"}                                                     \n");
		// The vertex shader multiplies a_texCoord by 0.0078125 (1/128), so texture attributes
		// count in 128ths of a texture unit. It also computes gl_Position * u_mvpMatrix, which in
		// GLSL treats the position as a row vector, so the matrix must be uploaded to suit that
		// order.
		prgPositionLoc = program.getAttribLocation("a_position");
		prgTexCoordLoc = program.getAttribLocation("a_texCoord");
		prgSamplerLoc = program.getUniformLocation("s_texture");
		prgTranslateLoc = program.getUniformLocation("u_translate");
		prgMvpMatrixLoc = program.getUniformLocation("u_mvpMatrix");
		
		// Desktop and WebGL get float vertex buffers; every other platform gets short vertex
		// buffers. All buffer sizes below branch on this flag.
		useFloat = Gdx.app.getType() == Application.ApplicationType.Desktop || Gdx.app.getType() == Application.ApplicationType.WebGL;

		// for AI
		if (UserConfig.isDisplayAI()) via = new VectorRND(4096);
		
		// initialize GUI
		gui = getScreenGUI();
		
		// initialize terrain
		Terrain terrain = director.getWorld().getTerrain();
		// general terrain
		{
			// terrain vertices
			int tw = 128; // node width
			int th = 64; // node height
			// One extra column and row beyond the map hold the rim tiles drawn around the outer
			// edge.
			int countX = terrain.getWidth() + 1;
			int countY = terrain.getHeight() + 1;
			// Each tile is 4 vertices of 3 shorts (x, y, packed texture coordinate), so 12 shorts
			// and 6 indices per tile.
			short[] vertices = new short[6 * 2 * countX * countY];
			short[] indices = new short[6 * countX * countY];
			for (int locY = 0; locY < countY; locY++) {
				for (int locX = 0; locX < countX; locX++) {
					// find suitable texture coordinates
					int tx; int ty;
					float vx; float vy;
					// Tiles inside the map choose their texture from ground and street data. The
					// last column and row become rim tiles.
					if (locY < countY - 1 && locX < countX - 1) { // main terrain
						vx = IsoUtil.getIsoX(locX, locY, tw);
						vy = IsoUtil.getIsoY(locX, locY, tw / 2);
						// th is reset here because a rim tile leaves it at 96, and tw and th are
						// declared outside the loop.
						tw = 128;
						th = 64;
						// terrain flags
						int part = 0;
						// Bit mask of the four corner nodes that are not ground: 1 top-left, 2
						// top-right, 4 bottom-right, 8 bottom-left. 0 means all ground and 15
						// means none.
						if (!terrain.isGroundNode(locX,     locY))     part += 1;
						if (!terrain.isGroundNode(locX + 1, locY))     part += 2;
						if (!terrain.isGroundNode(locX + 1, locY + 1)) part += 4;
						if (!terrain.isGroundNode(locX,     locY + 1)) part += 8;
						// get street definition (if any)
						Street street = terrain.getStreet(locX, locY);
						if (street != null) {
							// road/street
							int config = street.getConfig().ordinal();
							boolean large = street.isLarge();
							// The mask clears the sign bit so the modulo is never negative. For
							// configs 5 and 10, two out of three positions (hash % 3 != 0) use one
							// of two alternate tiles in row 832.
							if (config == 5 && (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 3 != 0) {
								ty = 832;
								tx = (large ? 0 : 512) + (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 2 * 128;
							} else if (config == 10 && (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 3 != 0) {
								ty = 832;
								tx = (large ? 256 : 768) + (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 2 * 128;
							} else {
								 // all road/street combinations
								ty = (large ? 896 : 384) + config / 8 * 64;
								// Eight configs per 64-pixel row, 128 pixels apart. Config 13, for
								// example, gives tx = 5 * 128 = 640 and one row below the base.
								tx = config % 8 * 128;
							}
						} else {
							// Full tiles pick one of six variants per position. The hash keeps the
							// same choice on every rebuild.
							switch (part) {
							case 0:
								// full concrete
								ty = 256;
								tx = (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 6 * 128; 
								break;
							case 15:
								// full mud
								ty = 320;
								tx = (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 6 * 128; 
								break;
							default:
								// terrain combination
								ty = (part >= 8 ? 64 : 0) + (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 2 * 128;
								// Masks 1..7 sit in the row at 0 (or 128) and masks 8..14 in the
								// row at 64 (or 192), one column each. Mask 3 gives tx = 256; mask
								// 9 gives tx = 128 with ty 64 or 192.
								tx = (part >= 8 ? part - 8 : part - 1) * 128;
								break;
							}
						}
					} else {
						// Rim tiles are 96 high, all at column 896, and shifted by half a node
						// toward the map. The corner uses ty 96, the right column 192, and the
						// bottom row 0.
						tx = 896; // full empty terrain (for outer rim)
						th = 96;
						if (locY == countY - 1 && locX == countX - 1) {
							vx = IsoUtil.getIsoX(locX - 0.5f, locY - 0.5f, tw);
							vy = IsoUtil.getIsoY(locX - 0.5f, locY - 0.5f, tw / 2);
							ty = 96;
						} else if (locX == countX - 1) {
							vx = IsoUtil.getIsoX(locX - 0.5f, locY + 0.5f, tw);
							vy = IsoUtil.getIsoY(locX - 0.5f, locY + 0.5f, tw / 2);
							ty = 192;
						} else {
							vx = IsoUtil.getIsoX(locX + 0.5f, locY - 0.5f, tw);
							vy = IsoUtil.getIsoY(locX + 0.5f, locY - 0.5f, tw / 2);
							ty = 0;
						}
					}
					// vertices and indices
					int o = (locY * countX + locX);
					// The quad is centred horizontally on the iso point, and its top edge sits at
					// vy. The short cast drops the fraction.
					int x = (short) vx - (tw / 2); 
					int y = (short) vy; 
					// Corners go top-left, top-right, bottom-right, bottom-left.
					vertices[o * 12 +  0] = (short) x;
					vertices[o * 12 +  1] = (short) (y);
					vertices[o * 12 +  2] = getTexCoordScaledTexture(tx, ty);
					vertices[o * 12 +  3] = (short) (x + tw);
					vertices[o * 12 +  4] = (short) (y);
					vertices[o * 12 +  5] = getTexCoordScaledTexture(tx + tw, ty);
					vertices[o * 12 +  6] = (short) (x + tw);
					vertices[o * 12 +  7] = (short) (y + th);
					vertices[o * 12 +  8] = getTexCoordScaledTexture(tx + tw, ty + th);
					vertices[o * 12 +  9] = (short) (x);
					vertices[o * 12 + 10] = (short) (y + th);
					vertices[o * 12 + 11] = getTexCoordScaledTexture(tx, ty + th);
					// Two triangles per quad, (0,1,2) and (0,2,3). Indices are 16-bit, so 4 *
					// countX * countY vertices must fit in 16 bits, which allows at most 16384
					// tiles including the rim.
					indices [o *  6 +  0] = (short) (o * 4 + 0);
					indices [o *  6 +  1] = (short) (o * 4 + 1);
					indices [o *  6 +  2] = (short) (o * 4 + 2);
					indices [o *  6 +  3] = (short) (o * 4 + 0);
					indices [o *  6 +  4] = (short) (o * 4 + 2);
					indices [o *  6 +  5] = (short) (o * 4 + 3);
				}
			}
			// The float buffer needs 16 floats per tile, since each vertex grows from 3 shorts to
			// 4 floats.
			if (useFloat) {
				terrainVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float[16 * countX * countY], GL20.GL_STATIC_DRAW);
				FloatBuffer buffer = (FloatBuffer) terrainVertexBuffer.getData();
				((Buffer) buffer).position(0);
				for (int i = 0; i < vertices.length; i++) {
					// Every third short is the packed texture value. It is split into its low and
					// high byte as two separate floats.
					if (i % 3 == 2) {
						buffer.put(vertices[i] & 0xff);
						buffer.put((vertices[i] & 0xff00) >>> 8);
					} else buffer.put(vertices[i]);
				}
				((Buffer) buffer).position(0);
				// Uploads the filled float data to the GL buffer; the short path is uploaded by
				// its constructor.
				terrainVertexBuffer.bind();
				terrainVertexBuffer.update();
				terrainVertexBuffer.unbind();
			} else {
				// Uses the short array as it is, 12 shorts per tile.
				terrainVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, vertices, GL20.GL_STATIC_DRAW);
			}
			terrainIndexBuffer = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
		}
		
		// sprites
		{
			// default dynamic buffer
			dynamicVertexArray   = new short[768 * 2];
			// 1536 shorts / 3 per vertex = 512 vertices = 128 quads. The float variant holds 2048
			// / 4 = 512 vertices as well, matching the 128 quads in the shared index array.
			dynamicVertexArrayIndex = 0;
			dynamicVertexArrayLength = dynamicVertexArray.length;
			
			// multiple sprite buffers to update
			int spriteBufferCount = 8;
			// Keeps at least one buffer if the count is ever set to zero.
			if (spriteBufferCount == 0) spriteBufferCount = 1;
			dynamicVertexBuffers = new GLES20Buffer [spriteBufferCount];
			for (int i = 0; i < dynamicVertexBuffers.length; i++) {
				if (useFloat) {
					dynamicVertexBuffers[i] = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float [2048], GL20.GL_STREAM_DRAW);
				} else {
					dynamicVertexBuffers[i] = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, dynamicVertexArray, GL20.GL_STREAM_DRAW);
				}
			}
			
			// One index pattern for 128 quads, reused by every dynamic index buffer.
			short[] indices = new short[128 * 6];
			for (int i = 0; i < 128; i++) {
				indices[i * 6 + 0] = (short) (i * 4 + 0);
				indices[i * 6 + 1] = (short) (i * 4 + 1);
				indices[i * 6 + 2] = (short) (i * 4 + 2);
				indices[i * 6 + 3] = (short) (i * 4 + 0);
				indices[i * 6 + 4] = (short) (i * 4 + 2);
				indices[i * 6 + 5] = (short) (i * 4 + 3);
			}
			dynamicIndexBuffers = new GLES20Buffer[spriteBufferCount];
			for (int i = 0; i < dynamicIndexBuffers.length; i++) {
				dynamicIndexBuffers[i] = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
			}
			
			dynamicBufferIndex = 0;
		}
		
		// explore
		{
			// Explore and fog cover only the map tiles, without the rim. The vertex data starts
			// zero-filled and is written by the update call.
			short[] vertices = new short[6 * 2 * terrain.getWidth() * terrain.getHeight()];
			short[] indices = new short[6 * terrain.getWidth() * terrain.getHeight()];
			for (int locY = 0; locY < terrain.getHeight(); locY++) {
				for (int locX = 0; locX < terrain.getWidth(); locX++) {
					int o = (terrain.getWidth() * locY + locX);
					indices[o * 6 + 0] = (short) (o * 4 + 0);
					indices[o * 6 + 1] = (short) (o * 4 + 1);
					indices[o * 6 + 2] = (short) (o * 4 + 2);
					indices[o * 6 + 3] = (short) (o * 4 + 0);
					indices[o * 6 + 4] = (short) (o * 4 + 2);
					indices[o * 6 + 5] = (short) (o * 4 + 3);
				}
			}
			if (useFloat) {
				exploreVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float[16 * terrain.getWidth() * terrain.getHeight()], GL20.GL_STREAM_DRAW);
			} else {
				exploreVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, vertices, GL20.GL_STREAM_DRAW);
			}
			exploreIndexBuffer = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
			
			exploreVertexBuffer.bind();
			// Without a player the explore data is never filled here and keeps its zeros.
			if (director.getPlayer() != null) updateExplore(0, terrain.getWidth() * terrain.getHeight());
		}
		
		// fog of war
		{
			short[] vertices = new short[6 * 2 * terrain.getWidth() * terrain.getHeight()];
			short[] indices = new short[6 * terrain.getWidth() * terrain.getHeight()];
			for (int locY = 0; locY < terrain.getHeight(); locY++) {
				for (int locX = 0; locX < terrain.getWidth(); locX++) {
					int o = (terrain.getWidth() * locY + locX);
					indices[o * 6 + 0] = (short) (o * 4 + 0);
					indices[o * 6 + 1] = (short) (o * 4 + 1);
					indices[o * 6 + 2] = (short) (o * 4 + 2);
					indices[o * 6 + 3] = (short) (o * 4 + 0);
					indices[o * 6 + 4] = (short) (o * 4 + 2);
					indices[o * 6 + 5] = (short) (o * 4 + 3);
				}
			}
			if (useFloat) {
				fogOfWarVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float[16 * terrain.getWidth() * terrain.getHeight()], GL20.GL_STREAM_DRAW);
			} else {
				fogOfWarVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, vertices, GL20.GL_STREAM_DRAW);
			}
			fogOfWarIndexBuffer = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
			
			fogOfWarVertexBuffer.bind();
			if (director.getPlayer() != null) updateFogOfWar(0, terrain.getWidth() * terrain.getHeight());
		}
		
		// selection buffers
		{ 
			// Room for 64 selection markers per draw.
			int selectionBuffer = 64;
			short[] vertices = new short[6 * 2 * selectionBuffer];
			short[] indices = new short[6 * selectionBuffer];
			for (int i = 0; i < selectionBuffer; i++) {
				indices[i * 6 + 0] = (short) (i * 4 + 0);
				indices[i * 6 + 1] = (short) (i * 4 + 1);
				indices[i * 6 + 2] = (short) (i * 4 + 2);
				indices[i * 6 + 3] = (short) (i * 4 + 0);
				indices[i * 6 + 4] = (short) (i * 4 + 2);
				indices[i * 6 + 5] = (short) (i * 4 + 3);
			}
			if (useFloat) {
				selectionVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float[16 * selectionBuffer], GL20.GL_STREAM_DRAW);
			} else {
				selectionVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, vertices, GL20.GL_STREAM_DRAW);
			}
			selectionIndexBuffer = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
		}

		// gui state
		Goal goal = world.getGoal();
		// The HUD shows a timer only for time-limited goals and a flag display only for
		// capture-the-flag goals.
		hudPanel = new HudPanel(goal.isTimeLimit(), goal instanceof CaptureFlagGoal);
		hudListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				
				// Drops the selection before opening the menu, so no unit panel stays open behind
				// it.
				selection.clear();
				squadPanel.deselect();
				changeMode(Mode.MENU);
			}
		};
		minimap = new Minimap(director); 
		minimap.setVisible(false);
		overviewPanel = new OverviewPanel(gui.getTexture());
		overviewPanel.setShowMap(false);
		// Zoom has two levels, 0.5 and 1. The buttons are enabled from the current scaleFactor.
		overviewPanel.setZoomDecEnabled(scaleFactor > 0.5f);
		overviewPanel.setZoomIncEnabled(scaleFactor < 1.0f);
		overviewListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// Ids: 100 hides the minimap, 101 zooms in, 102 zooms out, 200 shows the minimap.
				int cmd = (Integer) object.getId();
				// hide minimap
				if (cmd == 100) {
					minimap.setVisible(false);
					overviewPanel.setShowMap(false);
				}
				// handle zoom in
				else if (cmd == 101) { 
					// Only scaleFactorNew changes here, clamped to [0.5, 1].
					scaleFactorNew += 0.5f;
					if (scaleFactorNew > 1) scaleFactorNew = 1;
					overviewPanel.setZoomDecEnabled(true);
					overviewPanel.setZoomIncEnabled(scaleFactorNew < 1);
				}
				// handle zoom out
				else if (cmd == 102) { 
					scaleFactorNew -= 0.5f;
					if (scaleFactorNew < 0.5f) scaleFactorNew = 0.5f;
					overviewPanel.setZoomDecEnabled(scaleFactorNew > 0.5f);
					overviewPanel.setZoomIncEnabled(true);
				}
				// show minimap
				else if (cmd == 200) { 
					minimap.setVisible(true);
					overviewPanel.setShowMap(true);
				}
			}
		};
		chatPanel = new GFXLabel(LookAndFeel.getFontSmall());
		chatPanel.setTextWidth(350);
		chatPanel.setText("");
		fpsLabel = new GFXLabel(LookAndFeel.getGUIFont());
		fpsLabel.setColor(-65536);
		fpsLabel.pack();
		
		// single unit pane
		unitInfoPanel = new UnitInfoPanel(director);
		unitInfoListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// Reads the first selected unit before checking cmd, so the selection must be
				// non-empty whenever this panel fires.
				Unit unit = (Unit) selection.get(0);
				int cmd = (Integer) object.getId();
				
				// handle close/cancel
				if (cmd == -10000) {
					// close dialog / unselect everything
					tutorialPanel.handle("ClosePanel");
					selection.clear();
					squadPanel.deselect();
					changeMode(Mode.NONE);
					LookAndFeel.playAudioClick();
				}
				
				// handle squad action
				else if (cmd == 11000) {
					handleUnGroup();
				}
				
				// handle move
				else if (cmd == 0) { 
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				
				// handle patrol
				else if (cmd == 1) {
					handlePatrol();
				}
				
				// handle repair
				else if (cmd == 2) {
					handleRepair();
				}
				
				// handle automate
				else if (cmd == 3) {
					director.enterAuto(unit);
					selection.clear();
					squadPanel.deselect();
					changeMode(Mode.NONE);
					audioOKs[audioRandom.nextInt(audioOKs.length)].play();
				}
				
				// handle stop
				else { 
					// Any id not matched above means stop.
					handleStop();
				}
			}
		};
							
		unitHostPanel = new UnitHostPanel(director);
		unitHostListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				Unit unit = (Unit) selection.get(0);
				int cmd = (Integer) object.getId();

				// handle close/cancel
				if (cmd == -10000) {
					// close dialog / unselect everything
					tutorialPanel.handle("ClosePanel");
					selection.clear();
					squadPanel.deselect();
					changeMode(Mode.NONE);
					LookAndFeel.playAudioClick();
				}
				
				// handle squad mobile
				else if (cmd == 10000) {
					// get all mobile sub-units
					selection.clear();
					squadPanel.deselect();
					for (int i = 0; i < unit.getHostedUnits().size(); i++) {
						Unit u = unit.getHostedUnits().get(i);
						// Commando units stay behind when the whole host moves out.
						if (! u.getType().isCommando()) selection.add(u);
					}

					// handle move
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
		
				// handle squad automate
				else if (cmd == 10001) {
					director.enterAutoHosted(unit);
					squadPanel.deselect();
					selection.clear();
					changeMode(Mode.NONE);
					audioOKs[audioRandom.nextInt(audioOKs.length)].play();
				}
				
				// handle squad action
				else if (cmd == 11000) {
					handleUnGroup();
				}
				
				// handle move
				else if (cmd == 0) { 
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				
				// handle patrol
				else if (cmd == 1) {
					handlePatrol();
				}
				
				// handle repair
				else if (cmd == 2) {
					handleRepair();
				}
				
				// handle automate
				else if (cmd == 3) {
					director.enterAuto(unit);
					squadPanel.deselect();
					selection.clear();
					changeMode(Mode.NONE);
					audioOKs[audioRandom.nextInt(audioOKs.length)].play();
				}
				
				// handle stop
				else if (cmd == 4) { 
					handleStop();
				}
				
				// handle select a unit
				else if (-cmd - 1 < unit.getHostedUnits().size()) {
					// Negative ids -1..-n select hosted unit -cmd - 1 (for example, -3 picks index
					// 2). -10000 is caught earlier, and out-of-range ids do nothing.
					tutorialPanel.handle("SelectGroundInMobileHost");
					selection.clear();
					selection.add(unit.getHostedUnits().get(-cmd - 1));
					squadPanel.deselect();
					changeMode(Mode.VIEW);
					LookAndFeel.playAudioClick();
				}
			}
		};

		unitFullPanel = new UnitFullPanel(director);
		unitFullListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				Unit unit = (Unit) selection.get(0);
				int cmd = (Integer) object.getId();
				// handle close/cancel
				if (cmd == -10000) {
					// close dialog / unselect everything
					tutorialPanel.handle("ClosePanel");
					selection.clear();
					squadPanel.deselect();
					changeMode(Mode.NONE);
					LookAndFeel.playAudioClick();
				}
				// handle squad mobile
				else if (cmd == 10000) {
					// get all mobile sub-units
					selection.clear();
					squadPanel.deselect();
					for (int i = 0; i < unit.getHostedUnits().size(); i++) {
						Unit u = unit.getHostedUnits().get(i);
						if (! u.getType().isCommando()) {
							selection.add(u);
						}
					}
					// handle move
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				// handle squad automate
				else if (cmd == 10001) {
					director.enterAutoHosted(unit);
					squadPanel.deselect();
					selection.clear();
					changeMode(Mode.NONE);
					audioOKs[audioRandom.nextInt(audioOKs.length)].play();
				}
				// handle move
				else if (cmd == 10002) { 
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				// handle squad action
				else if (cmd == 11000) {
					handleUnGroup();
				}
				// handle new build task
				else if (cmd > 0) {
					// The ids 10000 to 11000 are checked first, so only the remaining positive ids
					// map to production index cmd - 1.
					UnitType productType = unit.getType().getProductionCapabilities().get(cmd - 1);
					tutorialPanel.handle("BuildGround");
					director.enterBuild(unit, productType);
					changeMode(Mode.VIEW);
					// play sound
					if (audioConstructingTime <= lastTime) {
						audioConstructing.play();
					}
					// Every build click pushes the window to lastTime + 1000000000, so rapid
					// clicks stay silent until a gap that long.
					audioConstructingTime = lastTime + 1000000000L;
				}
				// handle cancel production
				else if (-cmd - 1 < unit.getHostedUnits().size()) {
					Unit u = unit.getHostedUnits().get(-cmd - 1);
					// A unit still in production is cancelled. An assembled one becomes the new
					// selection instead.
					if (! u.isAssembled()) {
						director.enterCancel(u);
						audioOKs[audioRandom.nextInt(audioOKs.length)].play();
					} else {
						// jump to unit
						tutorialPanel.handle("ClosePanel");
						tutorialPanel.handle("MoveMap");
						tutorialPanel.handle("SelectGround");
						selection.clear();
						selection.add(u);
						squadPanel.deselect();
						changeMode(Mode.VIEW);
						LookAndFeel.playAudioClick();
					}
				}
			}
		};
		
		// multi unit pane
		unitListPanel = new UnitListPanel(director);
		unitListListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				int cmd = (Integer) object.getId();
				
				// handle close/cancel
				if (cmd == -10000) {
					// close dialog / unselect everything
					tutorialPanel.handle("ClosePanel");
					selection.clear();
					squadPanel.deselect();
					changeMode(Mode.NONE);
					LookAndFeel.playAudioClick();
				}
				
				// handle hosted mobile
				else if (cmd == 10000) {						
					// get all mobile sub-units
					selectionTemp.addAll(selection);
					// selectionTemp is scratch space: empty on entry, filled with the old
					// selection, and cleared again below. Unlike the single-unit panes, all hosted
					// units are taken, commandos included.
					selection.clear();
					squadPanel.deselect();
					for (int i = 0; i < selectionTemp.size(); i++) {
						Unit unit = (Unit) selectionTemp.get(i);
						selection.addAll(unit.getHostedUnits());
					}
					selectionTemp.clear();
					
					// handle move
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				
				// handle hosted automate
				else if (cmd == 10001) {
					director.enterAutoHosted(selection);
					squadPanel.deselect();
					selection.clear();
					changeMode(Mode.NONE);
					audioOKs[audioRandom.nextInt(audioOKs.length)].play();
				}
				
				// handle squad action
				else if (cmd == 11000) {
					handleUnGroup();
				}
				
				// handle move
				else if (cmd == 0) { 
					changeMode(Mode.MOVE);
					LookAndFeel.playAudioClick();
				}
				
				// handle group
				else if (cmd == 1) {
					// In this pane id 1 means group, not patrol.
					handleGroup();
				}
				
				// handle repair
				else if (cmd == 2) {
					handleRepair();
				}
				
				// handle stop
				else {
					handleStop();
				}
			}
		};
		
		squadPanel = new SquadPanel(director);
		squadListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				int cmd = (Integer) object.getId();
				handleSquadSelection(cmd);
			}
		};
		
		warnDialog = new CustomDialog(
				Translator.getStringUntranslated("Multiplayer[i18n]: Multiplayer"), 
				Translator.getString("LANGameOnlyETC[i18n]: Your game can only be played in your local LAN but not over the internet. To make your game playable over the internet consider the following options:\n\n(A) Enable UPnP in your Router\n(B) Forward Port {0} in your Router\n(C) Directly Connect to the Internet", String.valueOf(UserConfig.getMultiplayerPort())),
				new String[] {Translator.getString("OK[i18n]: OK")});
		warnListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				changeMode(Mode.PICK);
			}
		};
		
		pickDialog = new NationDialog(world.getPlayers());
		pickListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				int id = (Integer) object.getId();
				// request nation
				Multiplayer multiplayer = (Multiplayer) endeavor;
				// The cast assumes a multiplayer endeavor; pick mode is reached from the warning
				// dialog. The chosen nation id is sent, and the screen waits for the reply.
				multiplayer.getClient().send(id);
				changeMode(Mode.WAIT);
			}
		};
		
		waitDialog = new ProgressDialog(
				Translator.getString("Network[i18n]: Network"), true);
		
		infoDialog = new GameInfoDialog();
		infoDialog.setTitle(Translator.getStringUntranslated("MissionObjective[i18n]: Mission Objective"));
		infoDialog.setText(director.getWorld().getGoal().getDescription(director.getPlayer()));
		infoDialog.setPlayers(director.getWorld().getPlayers());
		infoListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				changeMode(Mode.INIT);
				tutorialPanel.handle("AcceptMission");
			}
		};
		
		initDialog = new ProgressDialog(
				Translator.getString("Loading[i18n]: Loading"));
		
		menuDialog = new MenuDialog(director.getWorld().getGoal().getDescription(director.getPlayer()));
		menuListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				int action = (Integer) object.getId();
				
				// Action 0 matches none of the branches below, so only the mode change happens.
				if (action == 0) changeMode(Mode.NONE);
				if (action == 1) changeMode(Mode.REDO);
				else if (action == 2) changeMode(Mode.QUIT);
				else if (action == 3) {
					// The select index maps to tenths, so selection 7 sets volume 0.7.
					UserConfig.setVolumeAudio(((GFXSelect) object).getSelection() * 0.1f);
					AudioPlayer.setVolume(UserConfig.getVolumeAudio());
				}
				else if (action == 4) {
					UserConfig.setVolumeMusic(((GFXSelect) object).getSelection() * 0.1f);
					MusicPlayer.setVolume(UserConfig.getVolumeMusic());
				}
			}
		};
		
		endsDialog = new EndsDialog();
		
		doneDialog = new GameDoneDialog();
		doneListener =  new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				changeMode(Mode.EXIT);
			}
		};
		
		redoDialog = new CustomDialog(
				Translator.getStringUntranslated("RestartGame[i18n]: Restart Game"), 
				Translator.getString("DoYouReallyWantToRestartETC[i18n]: Do you really want to restart the game? Your current game will be lost."),
				new String[] {
						Translator.getString("Restart[i18n]: Restart"),
						Translator.getString("Cancel[i18n]: Cancel")});
		redoListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				int response = (Integer) object.getId();
				// Response 0 is the first button (Restart); any other response returns to the
				// menu.
				if (response == 0) changeMode(Mode.LOAD); else changeMode(Mode.MENU);
			}
		};
		
		quitDialog = new CustomDialog(
				Translator.getStringUntranslated("QuitGame[i18n]: Quit Game"), 
				Translator.getString("DoYouReallyWantToQuitETC[i18n]: Do you really want to quit the game? Your game will be saved automatically."),
				new String[] {
						Translator.getString("Quit[i18n]: Quit"),
						Translator.getString("Cancel[i18n]: Cancel")});
		quitListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				int response = (Integer) object.getId();
				// Response 0 is Quit; any other response returns to the menu.
				if (response == 0) changeMode(Mode.EXIT); else changeMode(Mode.MENU);
			}
		}; 
		
		// add gui elements to the drawing list
		GFXGroup group = new GFXGroup();
		// The order of addChild sets the stacking: later children draw above earlier ones, as
		// chatPanel does over hudPanel. Dialogs come after the panels, and tutorialPanel comes
		// last.
		group.addChild(hudPanel);
		group.addChild(chatPanel); // on top of HUD
		group.addChild(squadPanel);
		group.addChild(overviewPanel);
		group.addChild(unitFullPanel);
		group.addChild(unitHostPanel);
		group.addChild(unitInfoPanel);
		group.addChild(unitListPanel);
		group.addChild(warnDialog);
		group.addChild(pickDialog);
		group.addChild(waitDialog);
		group.addChild(infoDialog);
		group.addChild(initDialog);
		group.addChild(menuDialog);
		group.addChild(endsDialog);
		group.addChild(doneDialog);
		group.addChild(redoDialog);
		group.addChild(quitDialog);
		group.addChild(tutorialPanel);
		if (UserConfig.isDisplayAI()) group.addChild(fpsLabel);
		gui.setObject(group);
		
		// initialize render list (with initial capacity)
		renderCompsUnder = new CompList(terrain.getWidth() * terrain.getHeight() / 9);
		// Initial capacities scale with map area. A 64x64 map gives 455 under, 8192 base and 1024
		// upper entries.
		renderCompsBase = new CompList(terrain.getWidth() * terrain.getHeight() * 2);
		renderCompsUpper = new CompList(terrain.getWidth() * terrain.getHeight() / 4);
		
		// initialize glinter
		glintRandom = new SeededRandom();
		// The count is derived from the width only. Widths below 3 give zero glints and empty
		// arrays.
		int glintCount = terrain.getWidth() * terrain.getWidth() / 9;
		glintTimes = new long[glintCount];
		glintXs = new int[glintCount];
		glintYs = new int[glintCount];
		for (int i = 0; i < glintCount; i++) {
			// Start times are spread evenly across 1000000000 after lastTime; with 100 glints they
			// are 10000000 apart. The coordinate -1 marks a glint that has no position yet.
			glintTimes[i] = lastTime + i * 1000000000L / glintCount;
			glintXs[i] = -1;
			glintYs[i] = -1;
		}
		
		// start game's condition
		musicPlayer.play();
		startTime = System.currentTimeMillis();
		// Re-enters the current mode now that every panel and dialog exists, so visibility matches
		// the state.
		changeMode(mode);
	}

}

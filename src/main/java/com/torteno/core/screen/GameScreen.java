package com.torteno.core.screen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;
import com.noblemaster.lib.base.app.FilePointer;
import com.noblemaster.lib.base.log.Log;
import com.noblemaster.lib.math.calculate.FastMath;
import com.noblemaster.lib.math.crypto.HashUtil;
import com.noblemaster.lib.math.random.SeededRandom;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.MainApplication;
import com.torteno.core.config.MainConfig;
import com.torteno.core.config.SysConfig;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.Loader;
import com.torteno.core.control.ai.AI;
import com.torteno.core.control.ai.plan.Plan;
import com.torteno.core.control.ai.plan.PlanController;
import com.torteno.core.control.ai.plan.PlanList;
import com.torteno.core.control.ai.stat.impl.Group;
import com.torteno.core.control.ai.stat.impl.GroupList;
import com.torteno.core.control.ai.stat.impl.Intent;
import com.torteno.core.control.io.Director;
import com.torteno.core.control.io.DirectorAction;
import com.torteno.core.control.io.DirectorLocal;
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
import com.torteno.core.graphic.sprite.SiteSprite;
import com.torteno.core.graphic.sprite.SiteSpriteContainer;
import com.torteno.core.graphic.sprite.SpriteTex;
import com.torteno.core.graphic.sprite.UnitSprite;
import com.torteno.core.graphic.sprite.UnitSpriteContainer;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.WorldUpdater;
import com.torteno.core.model.element.Bird;
import com.torteno.core.model.element.BirdList;
import com.torteno.core.model.element.Comp;
import com.torteno.core.model.element.CompList;
import com.torteno.core.model.element.Exhaust;
import com.torteno.core.model.element.ExhaustList;
import com.torteno.core.model.element.Explosion;
import com.torteno.core.model.element.Flag;
import com.torteno.core.model.element.Level;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Projectile;
import com.torteno.core.model.element.ProjectileType;
import com.torteno.core.model.element.Site;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.EscortGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Detection;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.player.Stat;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Steering;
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
import com.torteno.core.store.impl.Campaign;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.core.store.impl.Skirmish;
import com.torteno.core.store.impl.Tutorial;
import com.torteno.core.transfer.WorldGraphicIO;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a running game. It holds the interaction mode, the unit selection, touch and pointer
 * tracking, the camera scale and translation, GL buffers, audio players and dialogs. The
 * constructor only stores the endeavor, so everything else starts at its Java default.
 *
 * Game screen: holds the world, the input state, the GL buffers for terrain, fog and sprites, and
 * every HUD panel and dialog with its listener.
 * Game screen that lays out its dialogs and panels for the current screen size and loads the
 * shader projection matrix.
 * The game screen. Per frame it sets up the view translation and crop area, draws the
 * terrain, collects and draws units, sites, flags and projectiles, draws the selection,
 * fog of war and explore overlays, and finally draws the AI debug overlay and minimap.
 * Draws the on-screen elements of the game: unit selection marks, sites,
 * units with their HUD and explosions, flags and projectiles with their
 * exhaust trails.
 * Batches map overlays, outline shapes and sprites into vertex data. useFloat selects the float or
 * the short vertex layout.
 */
public final class GameScreen extends Screen {

	/**
	 * Each mode says whether touch selection of units is active and whether the game is paused.
	 * Only the modes on the touch-active line below have select set, and none of them pauses.
	 *
	 * Mode flags: "select" lets a map tap select or command units; "paused" sends the pointer only
	 * to the matching dialog and stops single-player AI and world updates. ENDS is neither, so the
	 * world keeps running and the game-over block below keeps being checked until it switches to
	 * DONE.
	 * Each mode carries two flags. Select means map selection and move orders are active. Paused
	 * marks the modes whose dialog covers the game. ENDS is the only mode with neither flag set.
	 * Each mode fixes whether units can be selected and whether the game is paused.
	 * select: units can be selected; paused: the game is paused
	 * Each mode carries two flags: whether selection is allowed and whether the game counts as
	 * paused. ENDS is the only mode with both flags false.
	 * ENDS is the only mode that neither allows selection nor pauses.
	 * Only NONE, VIEW, MOVE, MOVE_PATROL and SHOW let units be selected. ENDS is the only mode
	 * that neither selects nor pauses.
	 */
	private static enum Mode {
		/**
		 * The setup sequence. When no player is assigned yet, the listeners and update move WARN
		 * to PICK and PICK to WAIT. WAIT moves to INFO once a player exists, INFO to INIT when the
		 * player accepts, and INIT to NONE once the loader finishes.
		 */
		WARN(false, true), PICK(false, true), WAIT(false, true), INFO(false, true), INIT(false, true),
		/**
		 * These five modes keep the map live. NONE has nothing selected, VIEW shows the
		 * selection's panel, and MOVE and MOVE_PATROL make the next map tap an order. SHOW keeps
		 * the selection after an order while changeMode hides the unit panels.
		 */
		NONE(true, false), VIEW(true, false), MOVE(true, false), MOVE_PATROL(true, false), SHOW(true, false), // touch active modes
		/**
		 * MENU opens from the HUD button or from back/escape. REDO confirms into LOAD and QUIT
		 * into EXIT, and update returns a new screen for those two. ENDS lasts about seven seconds
		 * of world time before the game-over code switches to DONE, whose button leads to EXIT.
		 */
		MENU(false, true), ENDS(false, false), DONE(false, true), REDO(false, true), QUIT(false, true), LOAD(false, true), EXIT(false, true);
		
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
			return this.paused;
		}
	}

	/**
	 * Source of the world and of the game kind. instanceof checks on it choose between multiplayer
	 * syncing and local AIs, decide whether the tutorial panel is real, and pick the screen
	 * returned on exit or reload.
	 */
	private Endeavor endeavor;
	
	/**
	 * World pixels (pointer divided by zoom) a press may move on either axis and still count as a
	 * tap. Moving further turns the press into a scroll and cancels the long-press timer.
	 */
	private final int minScrollDistance = 25;
	// input state
	private Mode mode;
	
	// selection
	// selection and input
	// units and touch events
	private UnitList selection;
	/**
	 * Scratch list used while swapping a selection of transports for their hosted units; it is
	 * cleared right after each use.
	 */
	private UnitList selectionTemp;
	/**
	 * Current corner of the drag box in world pixels; the other corner is pointerX0, pointerY0
	 * from the press.
	 */
	private int dragSelectX;
	private int dragSelectY;
	/**
	 * Set by a long press, by Shift or Ctrl at press start, or by an empty squad toggle. Update
	 * then collects the units inside the box, and render draws the box while the pointer is held.
	 */
	private boolean dragSelectActive;
	/**
	 * Set only for an escort goal; render draws an animated marker on it.
	 */
	private Location locationTarget; // user target selected
	/**
	 * True when this press began less than 0.4 s after the previous one; the release code uses it
	 * for the same-type flood select.
	 */
	private boolean touchDouble;
	/**
	 * Candidate units under the pointer or inside the drag box. Rebuilt every frame while the
	 * pointer is pressed, acted on at release, then cleared; render draws faint rings on them.
	 */
	private UnitList touchUnits;
	/**
	 * Fractional tile coordinates of the last map press, from the inverse isometric projection;
	 * release orders and rally points use them.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Screen-clock time (nanoseconds) of the last press start, used for double-press and
	 * long-press timing.
	 */
	private long touchTime;
	/**
	 * Allows the long press to start drag select; cleared once the press moves beyond
	 * minScrollDistance.
	 */
	private boolean touchTimeEnabled;
	private final long touchTimeTrigger = 1000000000L; // 1'000'000'000 nano seconds = 1 second

	// rendering stuff
	private int cropMinX, cropMinY;
	private int cropMaxX, cropMaxY;
	/**
	 * Screen clock in nanoseconds: starts at 0 in create and grows by the raw frame delta in each
	 * update. Animations, fling timing and sound throttling read it.
	 */
	private long lastTime;
	/**
	 * Wall-clock milliseconds at the end of resume; pause adds the elapsed seconds to the stored
	 * playing time.
	 */
	private long startTime;

	/**
	 * Fling velocity in pointer pixels per second, measured at release and reduced each frame
	 * while scrollDecelerating is set.
	 */
	private float scrollVelocityX, scrollVelocityY;
	private boolean scrollDecelerating;
	
	/**
	 * Horizontal translation bounds set in resize from the screen width and the projected world
	 * width; translateTo clamps to them.
	 */
	private float translationMinX;
	private float translationMaxX;
	
	/**
	 * AI pacing: aiTime sums unpaused frame time and aiUpdates counts AI steps, so at most 30
	 * steps run per second in total.
	 */
	private float aiTime;
	private int aiUpdates;

	/**
	 * Sprite lookups built from the world setup; the add methods ask them for each unit's or
	 * site's texture frames.
	 */
	private UnitSpriteContainer unitSprites;
	private SiteSpriteContainer siteSprites;
	
	/**
	 * Becomes true when the loader finishes during INIT. After that, WAIT means waiting for other
	 * players rather than for a nation.
	 */
	private boolean ready;
	private Loader loader;

	/**
	 * Screen-clock time of the last income tick; addUnit draws the income animation for one second
	 * after it.
	 */
	private long incomeTime;
	/**
	 * lastTime in milliseconds; the drawing code derives its animation frames from it.
	 */
	private long lastTimeMillis;
	// time values
	private float ended;
	/**
	 * Makes the one-minute time warning play only once per game.
	 */
	private boolean timeNotify;
	/**
	 * Frame counter; its low bits decide on which frames fog of war and explore are refreshed.
	 */
	private int renderIteration;
	// render lists
	private CompList renderCompsBase;
	private CompList renderCompsUnder;
	private CompList renderCompsUpper;
	/**
	 * World time before which the under-attack clip stays silent; each play pushes it 6 s ahead.
	 */
	private float nextUnderAttackTime;
	
	private MusicPlayer musicPlayer;
	private AudioPlayer audioTime;
	/**
	 * Screen-clock time until which the constructing clip stays silent.
	 */
	private long audioConstructingTime;
	/**
	 * Acknowledge clips; each accepted order plays one picked by audioRandom.
	 */
	private AudioPlayer[] audioOKs;
	private AudioPlayer audioIncome;
	// sounds
	private AudioPlayer audioInvalid;
	private AudioPlayer audioSquadReady, audioUnitReady, audioStructureReady, audioUnitConstructed, audioConstructing;
	private AudioPlayer audioUnitLost, audioStructureLost;
	private AudioPlayer audioStructureCaptured;
	private AudioPlayer audioFlagTaken, audioFlagLost;
	/**
	 * One clip per ProjectileType, indexed by ordinal.
	 */
	private AudioPlayer[] audioProjectiles; // to spread out several projectile sounds
	private AudioPlayer audioImpact;
	private AudioPlayer audioExplosion;
	private AudioPlayer audioUnderAttack;
	private SeededRandom audioRandom;
	private AudioPlayer audioMissionTerminated;
	private AudioPlayer audioDoneSong;
	private AudioPlayer audioDoneText;
	private AudioPlayer audioPlayerEliminated;
	
	/**
	 * Projected map size in pixels, set in resize; translateTo uses worldHeight to clamp y.
	 */
	private int worldWidth;
	private int worldHeight;

	private Minimap minimap;
	// for AI
	// ai debugger
	private VectorRND via; // AI debug overlay
	/**
	 * Offset from world pixels to the view, in unzoomed pixels. The shader adds it to every
	 * vertex, and hit tests subtract it from the zoomed pointer. A new one is created in each
	 * resume.
	 */
	private Vector translation;
	/**
	 * Translation at press start; a touch scroll sets translation to this plus the drag offset.
	 */
	private float translationX0;
	private float translationY0;
	
	/**
	 * Whether the pointer was pressed on the previous frame; a true-to-false change is what the
	 * release code reacts to.
	 */
	private boolean lastPointerPressed;
	/**
	 * Mouse flags from the previous frame. They are reused on the release frame, when no button is
	 * down, so the release acts on the press's meaning.
	 */
	private boolean lastPointerActionDeselect;
	private boolean lastPointerActionTarget;
	/**
	 * Ring buffer of the last 16 pointer samples; pointerIndex points at the newest, and the fling
	 * velocity search reads back through it.
	 */
	private int pointerIndex;
	private int pointerX0; // for mouse scrolling
	private int pointerY0; // for mouse scrolling
	private int[] pointerXs;
	private int[] pointerYs;
	private long[] pointerTimes;
	
	/**
	 * Key that last fired an action, or -1. It stops a held key from repeating its action every
	 * frame.
	 */
	private int lastKeyPressed;
	private boolean lastKeepSelected;
	
	// zoom
	// display metrics
	private float scaleFactor;
	private float scaleFactorNew;

	/**
	 * Zoom button step and zoom range; with these values the buttons switch between 0.5 and 1,
	 * while the wheel can set values in between.
	 */
	private final float incScaleFactor = 0.5f;
	private final float minScaleFactor = 0.5f;
	private final float maxScaleFactor = 1f;
	
	/**
	 * Projected tile size in pixels; the map is drawn as 128 by 64 diamonds.
	 */
	private final int tileWidth = 128;
	private final int tileHeight = 64;
	/**
	 * Pixels per unit of height, 64 divided by √2 and rounded: 45. Unit heights, projectile z and
	 * hit offsets are multiplied by it.
	 */
	private final int tileFactorZ = FastMath.round(tileHeight / FastMath.sqrt(2));
	
	// sprites
	private short[] dynamicVertexArray;
	private int dynamicVertexArrayIndex;
	private int dynamicVertexArrayLength;
	
	/**
	 * Ring position among the sprite buffers, advanced after every flush.
	 */
	private int dynamicBufferIndex;
	private GLES20Buffer[] dynamicVertexBuffers;
	private GLES20Buffer[] dynamicIndexBuffers;
	
	/**
	 * Explore overlay buffers, one quad per terrain cell, refreshed by updateExplore.
	 */
	private GLES20Buffer exploreVertexBuffer;
	private GLES20Buffer exploreIndexBuffer;

	/**
	 * Static terrain mesh built once in resume.
	 */
	private GLES20Buffer terrainVertexBuffer;
	// general terrain / explore / fog of war
	private GLES20Buffer terrainIndexBuffer;

	/**
	 * Per-frame buffer for move arrows and the invalid marker.
	 */
	private GLES20Buffer selectionVertexBuffer;
	private GLES20Buffer selectionIndexBuffer;

	/**
	 * Fog-of-war buffers, one quad per terrain cell, refreshed by updateFogOfWar.
	 */
	private GLES20Buffer fogOfWarVertexBuffer;
	private GLES20Buffer fogOfWarIndexBuffer;
	
	// OpenGL
	// shader and buffers
	private GLES20Program program;
	/**
	 * Tile texture used with the u/8 packing; unit texture used with the u/16 packing.
	 */
	private GLES20Texture textureTiles;
	private GLES20Texture textureUnits;

	// GL resources:
	private int prgMvpMatrixLoc;
	private int prgTranslateLoc;
	private int prgTexCoordLoc;
	private int prgPositionLoc;
	private int prgSamplerLoc;
	private final short programTexCoordMultiplier = 16;
	
	// Panels:
	private GFXLabel fpsLabel;
	/**
	 * Multiplayer chat text, refreshed from the client each frame.
	 */
	private GFXLabel chatPanel;
	
	private ProgressDialog initDialog;
	private NationDialog pickDialog;
	private ProgressDialog waitDialog;
	private GameInfoDialog infoDialog;
	// Dialogs:
	private CustomDialog warnDialog;
	private MenuDialog menuDialog;
	private EndsDialog endsDialog;
	private GameDoneDialog doneDialog;
	private CustomDialog redoDialog;
	private CustomDialog quitDialog;
	// Renderers:
	// gui
	private ScreenRND gui;

	// HUD
	// game screen control panels
	private HudPanel hudPanel;
	private OverviewPanel overviewPanel;
	// single unit pane
	private UnitInfoPanel unitInfoPanel;
	private UnitHostPanel unitHostPanel;
	// multi unit pane
	private UnitListPanel unitListPanel;
	private UnitFullPanel unitFullPanel;
	private TutorialPanel tutorialPanel;
	private SquadPanel squadPanel;

	/**
	 * Per-mobility counters reused by drag select to find the most common mobility inside the box.
	 */
	private int[] dragMobilityCounts;
	
	/**
	 * Panel listeners, created in resume with their panels; update passes each to its panel's fire
	 * call.
	 */
	private GFXObject.Listener hudListener;
	private GFXObject.Listener overviewListener;
	private GFXObject.Listener unitInfoListener;
	private GFXObject.Listener unitHostListener;
	private GFXObject.Listener unitListListener;
	private GFXObject.Listener unitFullListener;
	private GFXObject.Listener squadListener;
	
	private GFXObject.Listener pickListener;
	private GFXObject.Listener infoListener;
	private GFXObject.Listener menuListener;
	private GFXObject.Listener doneListener;
	private GFXObject.Listener warnListener;
	private GFXObject.Listener redoListener;
	private GFXObject.Listener quitListener;

	/**
	 * Receives world events and plays the matching clips. The single-player world update and
	 * multiplayer sync both call it.
	 */
	private WorldListener worldListener;
	// map
	private World world;
	// ai related
	private AI[] ais;

	// Collaborator and view state:
	// game
	private Director director;
	/**
	 * Pointer sentinel stored in samples taken while no finger is down on a touch device; the
	 * fling search skips samples holding it.
	 */
	private final int noTouchCoordinateAndroid = Integer.MIN_VALUE;
	/**
	 * True on Desktop and WebGL, where vertices go to GL as floats; other platforms upload packed
	 * shorts.
	 */
	private boolean useFloat;

	private InputProcessor inputProcessor;
	
	/**
	 * Debug colours for the AI overlay, indexed by the AI's position in ais.
	 */
	private final int[] aiColors = new int[] { 0xffe00000, 0xff0000e0, 0xffe000e0, 0xffe0e000, 0xff00e000, 0xff00e0e0, 0xffe0e0e0, 0xff000000 };
	/**
	 * Invalid-marker state: end time in world seconds, and either a unit to follow or a fixed
	 * world-pixel point.
	 */
	private float invalidEnded;
	private Unit invalidUnit; 
	private int invalidX, invalidY;
	/**
	 * Seconds of world time the invalid marker stays visible.
	 */
	private final float invalidDuration = 0.2f;
	private final float airOffset = 0.9f; // how much does an air unit fly above ground?
	
	// glints
	private SeededRandom glintRandom; // random for dust and flares
	/**
	 * Glint slots: start time on the screen clock and the chosen water tile, or -1 when the slot's
	 * tile was rejected.
	 */
	private long[] glintTimes;
	private int[] glintXs;
	private int[] glintYs;
	private final long glintDuration = 1000000000L; // 1 second
	
	public GameScreen(Endeavor endeavor) {
		this.endeavor = endeavor;
	}

  /**
   * Runs once per frame before render and returns the next screen, or null to stay. It drops
   * destroyed units from the selection, reads pointer and key state and handles press, drag and
   * release on the map. Then it records the frame's pointer sample, refreshes the HUD time and
   * tutorial triggers, and routes the pointer to the current dialog or to the panels and hotkeys.
   * Finally it syncs multiplayer or steps the AI and world, and checks for game over.
   */
  @Override
  public Screen update() {
    // Destroyed units are removed in place; i steps back after each removal so the element shifted
    // into slot i is still checked. If this empties the selection, the squad toggle is cleared
    // and, outside paused modes, the mode falls back to NONE so VIEW never reads an empty list.
    boolean dirtySelection = false;
    Player player = this.director.getPlayer();
    for (int i = 0; i < this.selection.size(); i++) {
      if (this.selection.get(i).isDestroyed()) {
        this.selection.remove(i);
        i--;
        dirtySelection = true;
      }
    }
    if (dirtySelection && selection.size() == 0) {
      this.squadPanel.deselect();
      if (!this.mode.isPaused()) changeMode(Mode.NONE);
    }

    // normal game operation
    float dt = Gdx.graphics.getRawDeltaTime();
    // Advance the screen's own clock by the raw frame delta. Example: dt 0.016 adds 16,000,000 ns.
    long time = this.lastTime + (long)(1000000000 * dt);
    
    // find pointer location
    boolean pointer;
    // Touch defaults: a tap may target units. The mouse branches below override these flags every
    // frame.
    boolean pointerActionTarget = true;
    boolean pointerActionUnload = false;
    boolean pointerActionDeselect = false;
    boolean keepSelected = false;
    Input input = Gdx.input;
    if (SysConfig.hasMouse()) {
      // With mouse control, the first input press selects or drag-selects, and the second input
      // press gives orders while keeping the selection. On the release frame neither is pressed,
      // so the previous frame's flags carry over.
      if (UserConfig.isMouseControl()) {
        if (hasInputTouch()) {
          pointer = true;
          pointerActionTarget = false;
          keepSelected = false;
          
        } else if (hasInputTouchNext()) {
          pointer = true;
          pointerActionTarget = true;
          keepSelected = true;
          
        } else {
          pointer = false;
          
          if (lastPointerPressed) {
            pointerActionTarget = lastPointerActionTarget;
          } else {
            pointerActionTarget = false;
          }
          
          if (lastPointerPressed) keepSelected = lastKeepSelected;
          else keepSelected = false;
        }
        
        // Shift with units selected turns the order into an unload: the hosted units of each
        // selected transport get the order instead of the transports.
        if (selection.size() > 0 && 
            (input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
            input.isKeyPressed(Input.Keys.SHIFT_RIGHT))) {
          pointerActionUnload = true;
        }
        
        pointerActionDeselect = false;
        
      } else {
        pointer = hasInputTouch();
        pointerActionTarget = true;
        pointerActionUnload = false;
        keepSelected = false;

        pointerActionDeselect = hasInputTouchNext();
        if (pointerActionDeselect) {
          dragSelectActive = false;
          
        } else if (lastPointerActionDeselect) {
          handleDeselect();
          pointer = false;
        }
      }
      
    } else {
      pointer = hasInputTouch();
    }
    // Input coordinates are multiplied by the application scale into the pixel space the panels
    // use. Dialogs and panels are hit-tested with these values.
    int pointerX = FastMath.round(getInputX() * MainApplication.scaleFactor);
    int pointerY = FastMath.round(getInputY() * MainApplication.scaleFactor);
    // On touch devices with no finger down, mark this frame's sample as empty so the fling
    // velocity search skips it.
    if (!pointer && !this.lastPointerPressed && !SysConfig.hasMouse()) {
      pointerX = noTouchCoordinateAndroid;
      pointerY = noTouchCoordinateAndroid;
    }
    
    // check / scale x /y
    int scaledPointerX = (int)(pointerX / scaleFactor);
    int scaledPointerY = (int)(pointerY / scaleFactor);
    
    // if tutorial is modal don't handle any underlying events
    if (!this.tutorialPanel.isModal()) {

      // A tap is an order when isMoving says the selection awaits a target, or when the unload
      // modifier is active; both cases also require the tap to be allowed to target.
      boolean moving = (isMoving() && pointerActionTarget) || 
                        (pointerActionUnload && pointerActionTarget);
      
      // check for touch actions?
      if (pointer) {
        if (!this.mode.isPaused()) {
          
          // track touch
          if (!lastPointerPressed) { // down
            // Remember pointer and translation at press start. Scrolling then moves the map by the
            // total drag distance, not by per-frame deltas, so small jitter cannot accumulate.
            pointerX0 = scaledPointerX;
            pointerY0 = scaledPointerY;
            translationX0 = translation.getX();
            translationY0 = translation.getY();
            
            touchTimeEnabled = true;
            // Two presses less than 0.4 s apart on the screen clock count as a double press.
            touchDouble = time - touchTime < 400000000;
            touchTime = time;

            // At press start, Shift clears the selection and starts a fresh drag box, while Ctrl
            // keeps the selection so the box adds to it. Neither applies while Shift serves as the
            // unload modifier.
            if (SysConfig.hasMouse() && UserConfig.isMouseControl()) {
              if (!pointerActionUnload) {
                if (input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
                    input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
                  this.squadPanel.deselect();
                  this.selection.clear();
                  changeMode(Mode.NONE);
                  dragSelectActive = true;
                  
                } else if (input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
                   input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                  this.squadPanel.deselect();
                  dragSelectActive = true;
                }
              }
            }

          } else if (!dragSelectActive && (!SysConfig.hasMouse() || UserConfig.isTouchScroll())) { // scroll screen
            // The map follows the finger: translation becomes the press-time translation plus the
            // drag offset.
            int dx = scaledPointerX - pointerX0;
            int dy = scaledPointerY - pointerY0;
            
            translateTo(translationX0 + dx, translationY0 + dy);
          }
          
          // pan map (tap on world map)
          boolean guiClicked = false;
          // A tap inside the overview map recentres the view. The pointer is shifted into the
          // overview's 220 by 110 pixel diamond and converted to fractions of the terrain size;
          // only fractions in 0 to 1 count. They are scaled to a tile, which is centred the same
          // way center(x, y) does it.
          if (!dragSelectActive && this.overviewPanel.isShowMap()) {
            float x = pointerX - overviewPanel.getX() - 22f - 110f;
            float y = pointerY - 10;
            float locX = IsoUtil.getLocX(x, y, 220, 110);
            float locY = IsoUtil.getLocY(x, y, 220, 110);
            if (locX >= 0f && locX < 1f && locY >= 0f && locY < 1f) {
              int locXScaled = (int)(this.world.getTerrain().getWidth() * locX);
              int locYScaled = (int)(this.world.getTerrain().getHeight() * locY);
              int w = getScreenWidth();
              int h = getScreenHeight();
              translateTo(w / 2 / scaleFactor - IsoUtil.getIsoX(locXScaled, locYScaled, tileWidth), 
                  h / 2 / scaleFactor - IsoUtil.getIsoY(locXScaled, locYScaled, tileHeight));
              guiClicked = true;
            }
          }
          
          // squad panel?
          if (!guiClicked && squadPanel.contains(pointerX0, pointerY0)) {
            guiClicked = true;
            dragSelectActive = false;
          }
          
          if (!guiClicked) { // map touched?
            World world = director.getWorld();
            Terrain terrain = world.getTerrain();
            int width = terrain.getWidth();
            int height = terrain.getHeight();
            
            // calculate touch grid
            float isoX = -translation.getX() + scaledPointerX;
            // Inverse of the isometric projection: world pixels relative to the map origin become
            // fractional tile coordinates, kept for the release handler.
            float isoY = -translation.getY() + scaledPointerY;
            this.touchX = IsoUtil.getLocX(isoX, isoY, tileWidth, tileHeight);
            this.touchY = IsoUtil.getLocY(isoX, isoY, tileWidth, tileHeight);
            
            // find unit
            Unit touchUnit = null;
            // Find the nearest pickable unit within 0.7 tiles of the touch, over the 5 by 5 tiles
            // around it. Fixed units always qualify here, while mobile units must pass the
            // ownership test below; each closer match lowers minDistance.
            float minDistance = 0.7f;
            int x0 = (int)touchX;
            int y0 = (int)touchY;
            int range = 2;
            for (int ty = y0 - range; ty <= y0 + range; ty++) {
              for (int tx = x0 - range; tx <= x0 + range; tx++) {
                if (tx >= 0 && ty >= 0 && tx < width && ty < height) {
                  
                  // fixed
                  Unit fixedUnit = terrain.getFixedUnit(tx, ty);
                  if (fixedUnit != null) {
                    Location location = fixedUnit.getPosition();
                    float distance = location.distance(touchX, touchY);
                    if (distance < minDistance) {
                      touchUnit = fixedUnit;
                      minDistance = distance;
                    }
                  }
                  
                  // mobile
                  UnitList mobileUnits = terrain.getMobileUnits(tx, ty);
                  for (int i = 0, n = mobileUnits.size(); i < n; i++) {
                    Unit mobileUnit = mobileUnits.get(i);
                    Location location = mobileUnit.getPosition();
                    float distance;
                    if (mobileUnit.getType().getMobility() == Mobility.AIR) { // slightly shift planes
                      // Aircraft are hit-tested with the touch point shifted by airOffset on both
                      // axes. The invalid marker applies the same shift to air units.
                      distance = location.distance(touchX + airOffset, touchY + airOffset);
                    } else { // all others
                      distance = location.distance(touchX, touchY);
                    }
                    if (distance < minDistance) {
                      // special logic for unit selection
                      if (
                           // target enemy units while moving
                          (moving && mobileUnit.getOwner().isEnemy(player))
                          ||
                          // don't select AI controlled units
                          (mobileUnit.getOwner() == player && mobileUnit.getMode() != Unit.Mode.AUTO)
                         ) {
                        touchUnit = mobileUnit;
                        minDistance = distance;
                      }
                    }
                  }
                }
              }
            }
            
            // check for detection edge cases
            if (touchUnit != null) {
              if (moving && selection.contains(touchUnit)) { // don't target selected
                touchUnit = null;
                
              } else if (!director.getPlayer().getDetection().canSee(touchUnit)) {
                touchUnit = null;
                
              } else if (selection.size() > 0 && moving && selection.get(0).canFollow(touchUnit) 
                  && !touchUnit.canHost(selection.get(0))) { // don't follow units that can't host us
                touchUnit = null;
                
              } else if (selection.size() > 0 && moving && touchUnit.getOwner() == player
                  && !touchUnit.canHost(selection.get(0))) { // don't target own units that can't host us
                touchUnit = null;
              }
            }
            
            // minScroll stays true while the press is within minScrollDistance of its start on
            // both axes, so it still counts as a tap or a long press.
            boolean minScroll = 
                FastMath.abs(scaledPointerX - pointerX0) < minScrollDistance &&
                FastMath.abs(scaledPointerY - pointerY0) < minScrollDistance;

            // handle touch units (depends on drag select)
            touchUnits.clear();
            // Inside the tap range, a still press held longer than touchTimeTrigger (1 s) turns
            // into drag select; otherwise the picked unit becomes the only candidate. Leaving the
            // range clears touchTimeEnabled, so a long press cannot start after a scroll.
            if (minScroll) { 
              if (!dragSelectActive) {

                // long touch engages drag select (not while moving)
                if (!moving && touchTimeEnabled && time > touchTime + touchTimeTrigger) {
                  dragSelectActive = true;
                  
                } else if (touchUnit != null) {
                  touchUnits.add(touchUnit);
                }
              }
              
            } else {
              // spoil long touches
              touchTimeEnabled = false;
            }
            // Drag select runs when it is already active, or with a mouse and touch scroll off
            // once the press leaves the tap range; never while the press is an order.
            if ((dragSelectActive ||
                (SysConfig.hasMouse() && !UserConfig.isTouchScroll() && !minScroll)
                )
                && !moving) {
              if (SysConfig.hasMouse() && UserConfig.isMouseControl()) {
                this.squadPanel.deselect();
                if (!input.isKeyPressed(Input.Keys.CONTROL_LEFT) &&
                    !input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                  this.selection.clear();
                  changeMode(Mode.NONE);
                }
              }
              
              dragSelectActive = true;
              dragSelectX = scaledPointerX;
              dragSelectY = scaledPointerY;
              // Normalize the box so that sx0 ≤ sx1 and sy0 ≤ sy1 whichever way the drag went.
              // Subtracting translation then gives world pixels comparable with the units'
              // projected positions.
              int sx0, sx1;
              int sy0, sy1;
              if (pointerX0 < dragSelectX) {
                sx0 = pointerX0;
                sx1 = dragSelectX;
              } else {
                sx0 = dragSelectX;
                sx1 = pointerX0;
              }
              if (pointerY0 < dragSelectY) {
                sy0 = pointerY0;
                sy1 = dragSelectY;
              } else {
                sy0 = dragSelectY;
                sy1 = pointerY0;
              }
              sx0 -= translation.getX();
              sx1 -= translation.getX();
              sy0 -= translation.getY();
              sy1 -= translation.getY();

              // grab all mobile units within area
              UnitList units = world.getUnits();
              int unitsSize = units.size();
              
              // find mobility type with highest count
              for (int i = 0; i < dragMobilityCounts.length; i++) {
                dragMobilityCounts[i] = 0;
              }
              for (int i = 0; i < unitsSize; i++) {
                Unit unit = units.get(i);
                if (!unit.isFixed() && unit.getPosition().getUnit() == null &&
                    unit.getOwner() == player && !unit.getType().isLimitedFuel()) {
                  Position position = unit.getPosition();
                  int x = FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
                  int y = FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));
                  if (x >= sx0 && x <= sx1 && y >= sy0 && y <= sy1) {
                    dragMobilityCounts[unit.getType().getMobility().ordinal()]++;
                  }
                }
              }
              int maxCount = dragMobilityCounts[0];
              Mobility mobility = Mobility.values()[0];
              for (int i = 1; i < dragMobilityCounts.length; i++) {
                if (dragMobilityCounts[i] > maxCount) {
                  maxCount = dragMobilityCounts[i];
                  mobility = Mobility.values()[i];
                }
              }
              
              // add units to touched units
              for (int i = 0; i < unitsSize; i++) {
                Unit unit = units.get(i);
                if (!unit.isFixed() && unit.getPosition().getUnit() == null && 
                    unit.getOwner() == player && unit.getType().getMobility() == mobility &&
                    !unit.getType().isLimitedFuel()) {
                  Position position = unit.getPosition();
                  int x = FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
                  int y = FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));
                  if (x >= sx0 && x <= sx1 && y >= sy0 && y <= sy1) {
                    this.touchUnits.add(unit);
                  }
                }
              }
            }
          }

        }
      } else {
        // Release frame: the pointer was down on the previous frame and is up now.
        if (lastPointerPressed) {

          // map scrolled?
          if (!dragSelectActive &&
              (FastMath.abs(scaledPointerX - pointerX0) >= minScrollDistance || 
              FastMath.abs(scaledPointerY - pointerY0) >= minScrollDistance)) {
            // release while scrolling map (swipe)
            if (!mode.isPaused()) {
              tutorialPanel.handle("MoveMap");
    
              // find the pointer sample closest to 160 ms ago
              scrollDecelerating = true;
              long target = time - 160000000;
              long minDifference = Long.MAX_VALUE;
              int index = pointerIndex;
              for (int i = 0; i < pointerTimes.length; i++) {
                int sampleIndex = (pointerTimes.length + pointerIndex - i) % pointerTimes.length;
                long difference = FastMath.abs(target - pointerTimes[sampleIndex]);
                if (difference < minDifference && pointerXs[sampleIndex] != noTouchCoordinateAndroid) {
                  index = sampleIndex;
                  minDifference = difference;
                }
              }
              
              // calculate speed
              float duration = (time - pointerTimes[index]) / 1000000000f;
              this.scrollVelocityX = (pointerX - pointerXs[index]) / duration;
              this.scrollVelocityY = (pointerY - pointerYs[index]) / duration;
            }
    
          } else {
            // released from map touch
            dragSelectActive = false;
            
            // Only a selection tap settles the squad toggle. An empty toggled squad takes the
            // touched units minus structures, or loses its toggle when none remain.
            if (!moving) { // don't deselect squad w/target moves
              
              // new squad selection?
              if (this.squadPanel.getToggleSelected() >= 0) {
                Squad squad = director.getPlayer().getSquads().get(this.squadPanel.getToggleSelected());
                
                // enter new squad?
                if (squad.getUnits().size() == 0) {
                  
                  // don't enter fixed units
                  for (int i = 0; i < touchUnits.size(); i++) {
                    if (touchUnits.get(i).isFixed()) {
                      touchUnits.remove(i);
                      i--;
                    }
                  }
        
                  if (touchUnits.size() > 0) {
                    director.enterSquad(squad, touchUnits);
                  } else {
                    this.squadPanel.deselect();
                  }
                }
                
              } else {
                this.squadPanel.deselect(); // every order rescinds this
              }
            }
            
            // A tap ends any running fling.
            this.scrollDecelerating = false;
  
            // emptyClicked marks a release on a panel, or one that touches no unit outside the
            // valid terrain; it decides below whether the selection is dropped.
            boolean insidePanel = insidePanel(pointerX, pointerY);
            boolean emptyClicked = false;
            if (insidePanel || (touchUnits.size() == 0 && !this.world.getTerrain().isValid(touchX, touchY))) {
              emptyClicked = true;
  
            } else {
              if (moving) {
                boolean success;
                if (touchUnits.size() > 0) { // unit touched: target it
                  // Patrol mode handles one unit, so only the first selected unit gets the patrol
                  // order.
                  if (mode != Mode.MOVE_PATROL) {
                    
                    // player unload from this transport?
                    if (pointerActionUnload) {
                      // Unload onto a unit: each selected transport's hosted units are sent to it,
                      // and one success is enough. On success the selection is swapped for those
                      // hosted units via selectionTemp, and the mode returns to MOVE so the next
                      // tap orders them.
                      success = false;
                      for (int i = 0; i < selection.size(); i++) {
                        UnitList hostedUnits = selection.get(i).getHostedUnits();
                        if (hostedUnits.size() > 0) {
                          if (this.director.enterTarget(hostedUnits, touchUnits.get(0))) success = true;
                        }
                      }
                      
                      if (success) {
                        // select the unloaded units so we can issue new move commands
                        selectionTemp.addAll(selection);
                        selection.clear();
                        for (int i = 0; i < selectionTemp.size(); i++) {
                          selection.addAll(selectionTemp.get(i).getHostedUnits());
                        }
                        selectionTemp.clear();
                        changeMode(Mode.MOVE);
                      }
                      
                    // normal move to target
                    } else {
                      // One selected unit takes the single-unit order; two or more go through the
                      // director's list order.
                      if (selection.size() == 1) {
                        success = this.director.enterTarget(selection.get(0), touchUnits.get(0));
                      } else {
                        success = this.director.enterTarget(selection, touchUnits.get(0));
                      }
                    }
                    
                  } else {
                    success = this.director.enterPatrol(selection.get(0), touchUnits.get(0));
                  }
                } else { // open area: enter new position
                  if (mode != Mode.MOVE_PATROL) {
                    
                    // player unload from this transport?
                    if (pointerActionUnload) {
                      success = false;
                      for (int i = 0; i < selection.size(); i++) {
                        UnitList hostedUnits = selection.get(i).getHostedUnits();
                        if (hostedUnits.size() > 0) {
                          if (this.director.enterTarget(hostedUnits, touchX, touchY)) success = true;
                        }
                      }
                      
                      if (success) {
                        // select the unloaded units so we can issue new move commands
                        selectionTemp.addAll(selection);
                        selection.clear();
                        for (int i = 0; i < selectionTemp.size(); i++) {
                          selection.addAll(selectionTemp.get(i).getHostedUnits());
                        }
                        selectionTemp.clear();
                        changeMode(Mode.MOVE);
                      }
                      
                    // normal move to target 
                    } else {
                      if (selection.size() == 1) {
                        // tap on the unit's own position orders a stop
                        if (selection.get(0).getTarget() != null && 
                            selection.get(0).getPosition().distanceSquared(touchX, touchY) <= 0.25f) {
                          success = this.director.enterStop(selection.get(0));
                        } else { // normal 
                          success = this.director.enterTarget(selection.get(0), touchX, touchY);
                        }
                      } else {
                        success = this.director.enterTarget(selection, touchX, touchY);
                      }
                    }
                    
                  } else {
                    success = this.director.enterPatrol(selection.get(0), touchX, touchY);
                  }
                }
                // After an accepted order the mode becomes SHOW, unless the mouse's second input
                // asked to keep the selection. A random acknowledge clip plays.
                if (success) {
                  if (!keepSelected) {
                    changeMode(Mode.SHOW);
                    this.squadPanel.deselect();
                  }
                  audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                  
                } else {
                  // A refused order drops a multi-selection, goes to NONE when nothing is
                  // selected, and returns a single unit to VIEW. The invalid marker then shows at
                  // the touched unit or point for invalidDuration seconds.
                  if (selection.size() >= 2) {
                    selection.clear();
                    this.squadPanel.deselect();
                    changeMode(Mode.NONE);
                  } else if (selection.size() == 0) {
                    this.squadPanel.deselect();
                    changeMode(Mode.NONE);
                  } else {
                    changeMode(Mode.VIEW);
                  }
                  this.audioInvalid.play();
                  this.invalidEnded = this.world.getTime() + invalidDuration;
                  this.invalidUnit = touchUnits.size() > 0 ? touchUnits.get(0) : null;
                  this.invalidX = (int)IsoUtil.getIsoX(this.touchX, this.touchY, tileWidth);
                  this.invalidY = (int)IsoUtil.getIsoY(this.touchX, this.touchY, tileHeight);
                }
  
              } else if (!insidePanel && mode.isSelect()) {
                if (touchUnits.size() > 0) {
                  if (touchUnits.get(0).getOwner() == this.director.getPlayer()) {
                    
                    // double-click selects nearby units of the same type
                    if (SysConfig.hasMouse() && UserConfig.isMouseControl() &&
                        touchDouble && selection.size() == 1 && 
                        !selection.get(0).isFixed() && touchUnits.get(0) == selection.get(0) &&
                        !selection.get(0).getType().isLimitedFuel()) {
                      float maxDistanceSquared = 3 * 3;
                      UnitList units = world.getUnits();
                      int unitsSize = units.size();
                      boolean added = true;
                      while (added) {
                        added = false;
                        for (int k = 0; k < selection.size(); k++) {
                          Unit selectedUnit  = selection.get(k);
                          UnitType selectedUnitType = selectedUnit.getType();
                          float sx = selectedUnit.getPosition().getX();
                          float sy = selectedUnit.getPosition().getY();
                          for (int i = 0; i < unitsSize; i++) {
                            Unit unit = units.get(i);
                            if (!selection.contains(unit) && unit.getPosition().getUnit() == null && 
                                unit.getOwner() == player && unit.getType() == selectedUnitType) {
                              Position position = unit.getPosition();
                              float dx = sx - position.getX();
                              float dy = sy - position.getY();
                              if (dx * dx + dy * dy <= maxDistanceSquared) {
                                selection.add(unit);
                                added = true;
                              }
                            }
                          }
                        }
                      }
                      
                    } else if (((SysConfig.hasMouse() && UserConfig.isMouseControl()) || mode == Mode.MOVE) && 
                         selection.size() > 0 && selection.get(0).isFixed() && pointerActionTarget) { 
                      // (un)-rally structures
                      if (selection.get(0) == touchUnits.get(0) && this.director.enterUnRally(selection.get(0))) {
                        audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                      } else if (this.director.enterRally(selection.get(0), touchX, touchY)) {
                        audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                      } else {
                        this.audioInvalid.play();
                        this.invalidEnded = this.world.getTime() + invalidDuration;
                        this.invalidUnit = null;
                        this.invalidX = (int)IsoUtil.getIsoX(touchX, touchY, tileWidth);
                        this.invalidY = (int)IsoUtil.getIsoY(touchX, touchY, tileHeight);
                      }
                      changeMode(Mode.SHOW);
                      
                    } else { // replace or add to selection
                      // Without Ctrl the tap replaces the selection; with Ctrl it adds the touched
                      // units not already selected.
                      if (!input.isKeyPressed(Input.Keys.CONTROL_LEFT) &&
                          !input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                        selection.clear();
                        selection.addAll(touchUnits);
                        
                      } else {
                        for (int i = 0; i < touchUnits.size(); i++) {
                          if (!selection.contains(touchUnits.get(i))) selection.add(touchUnits.get(i));
                        }
                      }
                      
                      // A toggled squad stays toggled only if the selection and the squad hold the
                      // same units, checked by containment both ways; any extra or missing unit
                      // drops the toggle.
                      if (this.squadPanel.getToggleSelected() >= 0) {
                        Squad squad = director.getPlayer().getSquads().get(this.squadPanel.getToggleSelected());
                        boolean matches = true;
                        UnitList squadUnits = squad.getUnits();
                        for (int i = 0; i < selection.size(); i++) {
                          if (!squadUnits.contains(selection.get(i))) {
                            matches = false;
                            break;
                          }
                        }
                        for (int i = 0; i < squadUnits.size(); i++) {
                          if (!selection.contains(squadUnits.get(i))) {
                            matches = false;
                            break;
                          }
                        }
                        
                        if (!matches) this.squadPanel.deselect();
                      }
                    }
                    // VIEW shows the panel for the new selection. The clip depends on whether it
                    // is a squad, a structure or one mobile unit.
                    changeMode(Mode.VIEW);
                    if (selection.size() >= 2) { // multiple selected
                      this.audioSquadReady.play();
                    } else { // single selected
                      if (selection.get(0).isFixed()) {
                        this.audioStructureReady.play();
                      } else {
                        this.audioUnitReady.play();
                      }
                    }
                    
                  } else { // enemy or neutral unit
                    // Touching an enemy or neutral unit in a select mode is refused with the
                    // invalid sound and marker.
                    this.audioInvalid.play();
                    this.invalidEnded = this.world.getTime() + invalidDuration;
                    this.invalidUnit = touchUnits.size() > 0 ? touchUnits.get(0) : null;
                    this.invalidX = (int)IsoUtil.getIsoX(this.touchX, this.touchY, tileWidth);
                    this.invalidY = (int)IsoUtil.getIsoY(this.touchX, this.touchY, tileHeight);
                  }
                  
                } else {
                  
                  // (un)-rally structures
                  if (((SysConfig.hasMouse() && UserConfig.isMouseControl()) || mode == Mode.MOVE) && 
                      selection.size() > 0 && selection.get(0).isFixed() && pointerActionTarget) {
                    if (this.director.enterRally(selection.get(0), touchX, touchY)) {
                      audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                    } else {
                      this.audioInvalid.play();
                      this.invalidEnded = this.world.getTime() + invalidDuration;
                      this.invalidUnit = null;
                      this.invalidX = (int)IsoUtil.getIsoX(touchX, touchY, tileWidth);
                      this.invalidY = (int)IsoUtil.getIsoY(touchX, touchY, tileHeight);
                    }
                    changeMode(Mode.SHOW);
                    
                  } else { // empty field
                    emptyClicked = true;
                  }
                }
              }
            }
            
            // clear selection if clicked on empty field
            if (emptyClicked && !insidePanel && 
                this.selection.size() > 0) { // only if units are selected
              // An empty click drops the selection. While an order is pending, only SHOW allows
              // this, so a missed tap in MOVE keeps the units selected for another try.
              if (!moving || mode == Mode.SHOW) {
                this.tutorialPanel.handle("ClosePanel");
                this.selection.clear();
                this.squadPanel.deselect();
                changeMode(Mode.NONE);
                LookAndFeel.playAudioClick();
              }
            }
          }
          // touchUnits lives only for one press; clearing it also removes the faint touch rings
          // render draws.
          touchUnits.clear();
  
        } else { // pointer not pressed
          // update map scrolling
          if (this.scrollDecelerating) {
            // The fling slows by 79.2 pixels per second every second (2.64 times 30) along its
            // direction. Example: a 500 pixels per second fling stops after about 6.3 s; once
            // speed falls below one frame's reduction it stops at once.
            float reduction = 2.64f * (30f * dt);
            float speed = FastMath.sqrt( scrollVelocityX * scrollVelocityX + scrollVelocityY * scrollVelocityY );
            if (speed > reduction) {
              this.scrollVelocityX = this.scrollVelocityX - (reduction * this.scrollVelocityX) / speed;
              this.scrollVelocityY = this.scrollVelocityY - (reduction * this.scrollVelocityY) / speed;
              float dx = scrollVelocityX * dt;
              float dy = scrollVelocityY * dt;
              translateTo(translation.getX() + dx, translation.getY() + dy);
              
            } else {
              this.scrollDecelerating = false;
            }
          }
    
          // auto-scroll map if pointer at screen edges
          if (!this.mode.isPaused() && SysConfig.hasMouse()) {
            // Edge scrolling. With touch scroll the position is fixed at 2, 2, which is never an
            // edge, so only keys scroll; otherwise fixMouseX and fixMouseY adjust the mouse
            // position first.
            int mouseX = pointerX;
            int mouseY = pointerY;
            if (UserConfig.isTouchScroll()) {
              mouseX = 2;
              mouseY = 2;
              
            } else {
              // fix mouse position
              mouseX = fixMouseX(mouseX, getScreenWidth());
              mouseY = fixMouseY(mouseY, getScreenHeight());
            }
            
            // keyboard scrolling
            if (Gdx.input.isKeyPressed(UserConfig.getScrollKeyLeft())) {
              mouseX = 0;
              
            } else if (Gdx.input.isKeyPressed(UserConfig.getScrollKeyRight())) {
              mouseX = getScreenWidth();
              
            } else if (Gdx.input.isKeyPressed(UserConfig.getScrollKeyUp())) {
              mouseY = 0;
              
            } else if (Gdx.input.isKeyPressed(UserConfig.getScrollKeyDown())) {
              mouseY = getScreenHeight();
            }
            
            // The map moves away from the edge the pointer is at: at the left edge dx is positive,
            // shifting the world right. Speed is the configured scroll speed times dt.
            int dx = 0;
            int dy = 0;
            if (mouseX <= 1) {
              dx = UserConfig.getScrollSpeed();
              this.tutorialPanel.handle("MoveMap");
              
            } else if (mouseX >= getScreenWidth() - 2) {
              dx = -UserConfig.getScrollSpeed();
              this.tutorialPanel.handle("MoveMap");
            }
            if (mouseY <= 1) {
              dy = UserConfig.getScrollSpeed();
              this.tutorialPanel.handle("MoveMap");
              
            } else if (mouseY >= getScreenHeight() - 2) {
              dy = -UserConfig.getScrollSpeed();
              this.tutorialPanel.handle("MoveMap");
            }
            
            translateTo(translation.getX() + dx * dt, translation.getY() + dy * dt);
          }
        }
      }
    }
    
    // remember previous states
    this.lastTime = time;
    this.lastTimeMillis = lastTime / 1000000;
    this.lastPointerPressed = pointer;
    this.pointerIndex = (pointerIndex + 1) % pointerTimes.length;
    this.pointerTimes[pointerIndex] = time;
    this.pointerXs[pointerIndex] = pointerX;
    this.pointerYs[pointerIndex] = pointerY;
    this.lastPointerActionTarget = pointerActionTarget;
    this.lastPointerActionDeselect = pointerActionDeselect;
    this.lastKeepSelected = keepSelected;

    // money
    hudPanel.setMoney(player != null ? player.getMoney() : 0L);
    
    // show FPS counter
    if (UserConfig.isDisplayAI()) {
      this.fpsLabel.setText("FPS: " + Gdx.graphics.getFramesPerSecond());
    }
    
    // set goal count-down
    Goal goal = this.world.getGoal();
    // timeLeft is world time minus the time limit, so it is negative while time remains. Example:
    // limit 600 at time 550 gives -50, which is past -60, so the warning plays once. After the
    // limit the HUD shows 0.
    if (goal.isTimeLimit()) {
      float timeLeft = this.world.getTime() - this.world.getGoal().getTimeLimit();
      if (timeLeft > -60 && !this.timeNotify) {
        this.timeNotify = true;
        this.audioTime.play();
      }
      if (timeLeft > 0) timeLeft = 0;
      hudPanel.setTime(timeLeft);
      
    } else if (goal instanceof CaptureFlagGoal) {
      // Capture-flag countdown. While the flag unit has an owner it runs from minus the capture
      // duration towards 0 as time passes the capture time; without an owner it stays at the full
      // duration.
      CaptureFlagGoal captureFlagGoal = (CaptureFlagGoal)goal;
      float timeLeft;
      if (captureFlagGoal.getCaptureUnit().getOwner() != null) {
        timeLeft = -captureFlagGoal.getCaptureDuration() + 
            (this.world.getTime() - captureFlagGoal.getCaptureTime());
      } else {
        timeLeft = -captureFlagGoal.getCaptureDuration();
      }
      if (timeLeft > 0) timeLeft = 0;
      hudPanel.setTime(timeLeft);
    }
    
    // key in tutorial flags
    if (tutorialPanel.isVisible()) {
      // check host target move
      boolean capturedNeutral = true;
      boolean destroyedEnemyFixed = true;
      UnitList units = world.getUnits();
      for (int i = 0; i < units.size(); i++) {
        Unit unit = units.get(i);
        UnitType unitType = unit.getType();
        if (!unitType.isFixed() && unitType.canHost()) {
          if (unit.getTarget() != null) {
            int x = (int)unit.getTarget().getX();
            int y = (int)unit.getTarget().getY();
            String option = tutorialPanel.getOption();
            // Option format: with 'Z' at index 7, each following group of 4 characters holds a
            // two-digit x and a two-digit y, and charAt minus 48 turns an ASCII digit into its
            // value. Example: the group 1203 gives x 12, y 3, so a transport targeting tile 12, 3
            // fires MoveMobileHost.
            if (option != null && option.length() > 7 && option.charAt(7) == 'Z') {
              for (int p = 8; p < option.length(); p += 4) {
                int posX = 10 * (option.charAt(p) - 48) + (option.charAt(p + 1) - 48);
                int posY = 10 * (option.charAt(p + 2) - 48) + (option.charAt(p + 3) - 48);
                if (x == posX && y == posY) tutorialPanel.handle("MoveMobileHost");
              }
            }
          }
          
          int x = (int)unit.getPosition().getX();
          int y = (int)unit.getPosition().getY();
          String option = tutorialPanel.getOption();
          // Same format starting at index 1 when the option begins with 'Z'; a transport standing
          // on a listed tile fires LandMobileHost.
          if (option != null && option.charAt(0) == 'Z') {
            for (int p = 1; p < option.length(); p += 4) {
              int posX = 10 * (option.charAt(p) - 48) + (option.charAt(p + 1) - 48);
              int posY = 10 * (option.charAt(p + 2) - 48) + (option.charAt(p + 3) - 48);
              if (x == posX && y == posY) tutorialPanel.handle("LandMobileHost");
            }
          }
        } else if (!unitType.isFixed() && unitType.getMobility() == Mobility.GROUND) {
          Position position = unit.getPosition();
          Position target = unit.getTarget();
          if (position.getUnit() != null && 
                !position.getUnit().getType().isFixed() && 
                position.getUnit().getType().canHost()) {
            tutorialPanel.handle("LoadGroundIntoMobileHost");
          } else if (target != null && 
                target.getUnit() != null && 
                !target.getUnit().getType().isFixed() && 
                target.getUnit().getType().canHost()) {
            tutorialPanel.handle("MoveGroundToMobileHost");
          } else if (target != null && 
                target.getUnit() != null && 
                target.getUnit().getType().isFixed() && 
                target.getUnit().getOwner() != player && target.getUnit().getOwner() != null) {
            tutorialPanel.handle("MoveGroundToEnemyFixed");
          }
        } else if (unitType.isFixed()) {
          if (unit.getOwner() != player && unit.getOwner() != null) {
            destroyedEnemyFixed = false;
          }
          if (unit.getOwner() == null) {
            capturedNeutral = false;
          }
        }
      }
      // With no enemy structure left, both the move and the destroy events fire.
      if (destroyedEnemyFixed) {
        tutorialPanel.handle("MoveGroundToEnemyFixed");
        tutorialPanel.handle("DestroyEnemyFixed");
      }
      if (capturedNeutral) {
        tutorialPanel.handle("CapturedNeutral");
      }

      if (selection.size() > 0 && selection.get(0).getType().getMobility() == Mobility.GROUND) {
        tutorialPanel.handle("SelectGround");
      }
      
      // handle tutorial location arrow
      String option = tutorialPanel.getOption();
      // Arrow options start with 'A'. With 'D' at index 1, the position id is at index 3 and the
      // view centres only when nothing is selected or in SHOW. Otherwise the id is at index 3 with
      // nothing selected and at index 7 once units are selected. Id 'Z' reads a two-digit tile x
      // and y from indices 8 to 11, plus 0.5 for the tile centre; ids '1' to '5' point at the
      // first unit of a category.
      if (option != null && option.charAt(0) == 'A') {
        char posId;
        boolean posCenter;
        if (option.charAt(1) == 'D') {
          posId = option.charAt(3);
          
          if (selection.size() == 0 || mode == Mode.SHOW) {
            posCenter = true;
          } else {
            posCenter = false;
          }

        } else if (selection.size() == 0 || mode == Mode.SHOW) {
          posId = option.charAt(3);
          posCenter = true;
        } else {
          posId = option.charAt(7);
          posCenter = false;
        }
        
        float posX = 0;
        float posY = 0;
        
        if (posId == 'Z') {
          posX = (option.charAt(8) - 48) * 10 + (option.charAt(9) - 48) + 0.5f;
          posY = (option.charAt(10) - 48) * 10 + (option.charAt(11) - 48) + 0.5f;
        } else {
          // look for the first matching unit
          for (int i = 0; i < units.size(); i++) {
            Unit unit = units.get(i);
            if ((posId == '1' && unit.isFixed() && unit.getOwner() == player) || 
                (posId == '2' && unit.isFixed() && unit.getOwner() != player && unit.getOwner() != null) ||
                (posId == '3' && !unit.isFixed() && unit.getType().canHost()) ||
                (posId == '4' && !unit.isFixed() && unit.getType().getMobility() == Mobility.GROUND) ||
                (posId == '5' && unit.isFixed() && unit.getOwner() == null)
                ) {
              posX = unit.getPosition().getX();
              posY = unit.getPosition().getY();
              break;
            }
          }
        }
        
        // look at position
        if (posCenter) center(posX - 1, posY - 1);
        
        // show arrow
        short arrowX = (short) ((translation.getX() + IsoUtil.getIsoX(posX, posY, tileWidth)) * this.scaleFactor);
        short arrowY = (short) ((translation.getY() + IsoUtil.getIsoY(posX, posY, tileHeight)) * this.scaleFactor);
        tutorialPanel.showArrow(arrowX, arrowY - 50);
        
      } else {
        tutorialPanel.hideArrow();
      }
    }
    
    // update panels with unit selection
    if (selection.size() > 0) {
      // Visible unit panels are refreshed every frame with the first selected unit (or the whole
      // selection for the list panel), so their values stay current.
      if (this.unitFullPanel.isVisible()) this.unitFullPanel.show(selection.get(0));
      if (this.unitHostPanel.isVisible()) this.unitHostPanel.show(selection.get(0));
      if (this.unitInfoPanel.isVisible()) this.unitInfoPanel.show(selection.get(0));
      if (this.unitListPanel.isVisible()) this.unitListPanel.show(selection, this.squadPanel.getToggleSelected());
    }
    if (squadPanel.isVisible()) this.squadPanel.update();

    // Pointer routing: a modal tutorial takes all input; a paused mode sends it only to its own
    // dialog; otherwise every panel receives it and hotkeys are read.
    if (this.tutorialPanel.isModal()) {
      this.tutorialPanel.handle(pointerX, pointerY, pointer);
      
    } else if (this.mode.isPaused()) {
      if (this.mode == Mode.MENU) {
        this.menuDialog.fire(this.menuListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.WARN) {
        this.warnDialog.fire(this.warnListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.PICK) {
        // The nation list and client usernames are refreshed every frame, since players can join
        // while the dialog is open.
        this.pickDialog.set(this.director.getWorld().getPlayers(), 
            ((Multiplayer)this.endeavor).getClient().usernames());
        this.pickDialog.fire(this.pickListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.WAIT) {
        // Before loading, WAIT ends as soon as a player is assigned: the view centres on that
        // player's units and the mission info opens.
        if (!this.ready) {
          if (this.director.getPlayer() != null) {
            center(this.director.getPlayer());
            changeMode(Mode.INFO);
          } else {
            this.waitDialog.setText(Translator.getString("JoiningGame[i18n]: Joining Game..."));
          }
          
        } else {
          // After loading, WAIT means waiting for other players. The HUD still works so the menu
          // can be opened, and the text shows connected clients over total players.
          this.hudPanel.fire(this.hudListener, pointerX, pointerY, pointer);
          this.waitDialog.setText(
              Translator.getString("WaitingForPlayers[i18n]: Waiting for Players...") + " (" + 
                  ((Multiplayer)this.endeavor).getClient().connected() + "/" + this.director.getWorld().getPlayers().size() + ")");
        }
        
      } else if (this.mode == Mode.INFO) {
        this.infoDialog.fire(this.infoListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.INIT) {
        // Loading ends here: ready is set and the tutorial is told. In multiplayer, the host first
        // sets up its server with the world, then the client sends its ready flag.
        if (this.loader.hasFinished()) {
          this.ready = true;
          changeMode(Mode.NONE);
          this.tutorialPanel.handle("InitComplete");
          
          // init multiplayer
          if (this.endeavor instanceof Multiplayer) {
            Multiplayer multiplayer = (Multiplayer)this.endeavor;
            if (multiplayer.getServer() != null) multiplayer.getServer().setup(this.director.getWorld());
            multiplayer.getClient().send(true);
          }
          
        } else {
          this.initDialog.setProgress(this.loader.getProgress());
          // Progress is a fraction from 0 to 1, shown as a whole percent: 0.427 shows 42%.
          this.initDialog.setText(Translator.getString("InitializingMap[i18n]: Initializing Map") + "... " + (int)(this.loader.getProgress() * 100f) + "%");
        }
        
      } else if (this.mode == Mode.DONE) {
        this.doneDialog.fire(this.doneListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.REDO) {
        this.redoDialog.fire(this.redoListener, pointerX, pointerY, pointer);
  
      } else if (this.mode == Mode.QUIT) {
        this.quitDialog.fire(this.quitListener, pointerX, pointerY, pointer);
      }

    } else {
      // fire panel events
      this.hudPanel.fire(this.hudListener, pointerX, pointerY, pointer);
      this.overviewPanel.fire(this.overviewListener, pointerX, pointerY, pointer);
      this.unitFullPanel.fire(this.unitFullListener, pointerX, pointerY, pointer);
      this.unitHostPanel.fire(this.unitHostListener, pointerX, pointerY, pointer);
      this.unitInfoPanel.fire(this.unitInfoListener, pointerX, pointerY, pointer);
      this.unitListPanel.fire(this.unitListListener, pointerX, pointerY, pointer);
      this.squadPanel.fire(this.squadListener, pointerX, pointerY, pointer);
      
      // key presses
      if (SysConfig.hasMouse()) {
        // Hotkeys fire on the press edge: lastKeyPressed holds the key that already fired, so a
        // held key does not repeat. Squad keys take priority over action keys.
        boolean actionKeySelectSquadPressed = false;
        int[] actionKeySelectSquad = UserConfig.getActionKeySelectSquad();
        for (int i = 0; i < actionKeySelectSquad.length; i++) {
          if (Gdx.input.isKeyPressed(actionKeySelectSquad[i])) {
            actionKeySelectSquadPressed = true;
            if (lastKeyPressed != actionKeySelectSquad[i]) {
              // For squad key i: Shift makes squad i from the selection, Ctrl adds the selection
              // to squad i, and no modifier toggles squad i.
              if (input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
                  input.isKeyPressed(Input.Keys.SHIFT_RIGHT)) {
                // make squad
                this.handleGroup(i);
              } else if (input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
                    input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                // add units to squad
                this.handleGroupAdd(i);
              } else {
                // toggle squad
                this.handleSquadSelection(i);
              }
              lastKeyPressed = actionKeySelectSquad[i];
            }
          }
        }
        
        if (!actionKeySelectSquadPressed) {
          // Only one action key runs per frame, in the order stop, repair, patrol, deselect,
          // group, ungroup; -1 means no action key is held.
          if (Gdx.input.isKeyPressed(UserConfig.getActionKeyStop())) {
            if (lastKeyPressed != UserConfig.getActionKeyStop()) {
              handleStop();
              lastKeyPressed = UserConfig.getActionKeyStop();
            }
          } else if (Gdx.input.isKeyPressed(UserConfig.getActionKeyRepair())) {
            if (lastKeyPressed != UserConfig.getActionKeyRepair()) {
              handleRepair();
              lastKeyPressed = UserConfig.getActionKeyRepair();
            }
          } else if (Gdx.input.isKeyPressed(UserConfig.getActionKeyPatrol())) {
            if (lastKeyPressed != UserConfig.getActionKeyPatrol()) {
              handlePatrol();
              lastKeyPressed = UserConfig.getActionKeyPatrol();
            }
          } else if (Gdx.input.isKeyPressed(UserConfig.getActionKeyDeselect())) {
            if (lastKeyPressed != UserConfig.getActionKeyDeselect()) {
              handleDeselect();
              lastKeyPressed = UserConfig.getActionKeyDeselect();
            }
          } else if (Gdx.input.isKeyPressed(UserConfig.getActionKeyGroup())) {
            if (lastKeyPressed != UserConfig.getActionKeyGroup()) {
              handleGroup();
              lastKeyPressed = UserConfig.getActionKeyGroup();
            }
          } else if (Gdx.input.isKeyPressed(UserConfig.getActionKeyUnGroup())) {
            if (lastKeyPressed != UserConfig.getActionKeyUnGroup()) {
              handleUnGroup();
              lastKeyPressed = UserConfig.getActionKeyUnGroup();
            }
          } else {
            lastKeyPressed = -1;
          }
        }
      }
    }
    
    // check multiplayer connection
    if (this.endeavor instanceof Multiplayer) {
      Multiplayer multiplayer = (Multiplayer)this.endeavor;
      // A dead client ends the game at once with the disconnect screen; nothing after this runs on
      // that frame.
      if (!multiplayer.getClient().alive()) {
        // connection lost
        return new MultiplayerScreen(Translator.getString("DisconnectedETC[i18n]: Disconnected from game. Possible causes include:\n\n" +
            "(1) Host Closed\n(2) Bad Connection"));
      }
      
      // sync with server
      if (multiplayer.getClient().sync(this.worldListener)) {
        if (this.ready && this.mode == Mode.WAIT) changeMode(Mode.NONE);

      } else {
        if (this.ready && !(
            this.mode == Mode.WAIT || this.mode == Mode.MENU || this.mode == Mode.LOAD || 
            this.mode == Mode.REDO || this.mode == Mode.QUIT || this.mode == Mode.EXIT)
            ) {
          changeMode(Mode.WAIT);
        }
      }
      
      // show messages
      this.chatPanel.setText(multiplayer.getClient().chat());
      
    } else if (!this.mode.isPaused()) {
      // AI
      this.aiTime += dt;
      // At most one AI steps per frame, and only while AI steps lag behind 30 per second of
      // unpaused time; the AIs take turns in order. Example: three AIs at 60 frames per second
      // step every other frame, so each AI updates 10 times a second.
      if (this.aiUpdates < this.aiTime * 30f) {
        this.ais[this.aiUpdates % this.ais.length].update();
        this.aiUpdates++;
      }

      // update single-player
      WorldUpdater.update(this.world, this.worldListener, dt);
    }
    
    // game over
    if (!this.mode.isPaused() && 
        (this.world.getGoal().hasEnded() || !this.director.getPlayer().isAlive())) {
      if (this.ended < this.world.getTime() - 7.0f) {
        // total up stats
        Stat stat = this.director.getPlayer().getStat();
        Stat playingStat = UserConfig.getPlayingStat();
        playingStat.setUnitsDestroyed(playingStat.getUnitsDestroyed() + stat.getUnitsDestroyed());
        playingStat.setUnitsLost(playingStat.getUnitsLost() + stat.getUnitsLost());
        playingStat.setDamageInflicted(playingStat.getDamageInflicted() + stat.getDamageInflicted());
        playingStat.setDamageReceived(playingStat.getDamageReceived() + stat.getDamageReceived());
        playingStat.setBasesCaptured(playingStat.getBasesCaptured() + stat.getBasesCaptured());
        playingStat.setBasesLost(playingStat.getBasesLost() + stat.getBasesLost());
        UserConfig.setPlayingStat(playingStat);
        
        // The game clips are released first; the victory or defeat clips are created fresh below.
        disposeAudio();
        
        // build dialog message
        String title;
        String text;
        
        // Victory means the goal has ended with the player among its victors; dying while the goal
        // has not ended counts as defeat.
        if (this.world.getGoal().hasEnded() && this.world.getGoal().getVictors().contains(this.director.getPlayer())) {
          // victory
          title = Translator.getStringUntranslated("Victory[i18n]: Victory!");
          text = this.endeavor.handleSuccess(playingStat);
          // play music
          this.audioDoneSong = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "music_success_song.mp3"), false);
          this.audioDoneSong.play(UserConfig.getVolumeMusic());
          this.audioDoneText = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "music_success_text.mp3"), false);
          this.audioDoneText.play();
          
        } else {
          // defeat
          title = Translator.getStringUntranslated("Defeat[i18n]: Defeat!");
          text = this.endeavor.handleFailure(playingStat);
          // play music
          this.audioDoneSong = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "music_failure_song.mp3"), false);
          this.audioDoneSong.play(UserConfig.getVolumeMusic());
          this.audioDoneText = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "music_failure_text.mp3"), false);
          this.audioDoneText.play();
        }
        this.doneDialog.setTitle(title);
        this.doneDialog.setText(text);
        this.doneDialog.setStat(this.director.getPlayer().getStat());
        
        changeMode(Mode.DONE);
        
      } else if (this.ended == Float.MAX_VALUE) {
        this.ended = this.world.getTime(); // kickoff
        this.musicPlayer.pause();
        this.audioMissionTerminated = new AudioPlayer(MainConfig.getAccess()
            .pathAssets(MainConfig.getShared() + "audio_mission_terminated.wav"), false);
        this.audioMissionTerminated.play();
        
        this.endsDialog.setVictory(this.world.getGoal().hasEnded() && 
            this.world.getGoal().getVictors().contains(this.director.getPlayer()));
        this.selection.clear();
        this.squadPanel.deselect();
        changeMode(Mode.ENDS);
      }
    }
    
    // EXIT returns to the screen matching the endeavor type, and LOAD reloads the game or returns
    // to the multiplayer screen. Any other mode returns null to keep this screen.
    return this.mode == Mode.EXIT ? 
        (this.endeavor instanceof Campaign ? new CampaignScreen() : 
          (this.endeavor instanceof Skirmish ? new CreateScreen((Skirmish)this.endeavor) : 
            (this.endeavor instanceof Multiplayer ? new MultiplayerScreen() : new MenuScreen()))) : 
        (this.mode == Mode.LOAD ? 
            (this.endeavor instanceof Multiplayer ? new MultiplayerScreen() :
            new LoadScreen(this.endeavor, true)) : null);
  }

	/**
	 * Decides whether a tap is an order. The first selected unit must be mobile, and the mode must
	 * be MOVE or MOVE_PATROL, or VIEW when the director's checkTarget accepts the selection
	 * (single-unit or list check by selection size).
	 */
	private boolean isMoving() {
		return selection.size() > 0 && !selection.get(0).isFixed() && (mode == Mode.MOVE || mode == Mode.MOVE_PATROL || 
				(mode == Mode.VIEW && ((selection.size() == 1 && director.checkTarget(selection.get(0))) || 
				(selection.size() > 1 && director.checkTarget(selection)))));
	}

	/**
	 * True when x, y lies on a visible unit panel or the overview. The squad panel is tested
	 * whether it is visible or not.
	 */
	private boolean insidePanel(float x, float y) {
		return (this.unitFullPanel.isVisible() && this.unitFullPanel.contains(x, y)) ||
				(this.unitHostPanel.isVisible() && this.unitHostPanel.contains(x, y)) ||
				(this.unitInfoPanel.isVisible() && this.unitInfoPanel.contains(x, y)) ||
				(this.unitListPanel.isVisible() && this.unitListPanel.contains(x, y)) ||
				(this.overviewPanel.isVisible() && this.overviewPanel.contains(x,  y)) ||
				this.squadPanel.contains(x, y);
	}

	/**
	 * Every mode change first hides the four unit panels and all ten dialogs, then shows what the
	 * new mode needs, so at most one dialog is visible. The HUD, squad panel, minimap and overview
	 * map change only for WARN, PICK and INFO.
	 */
	private void changeMode(Mode mode) {
		this.unitFullPanel.setVisible(false);
		this.unitHostPanel.setVisible(false);
		this.unitInfoPanel.setVisible(false);
		this.unitListPanel.setVisible(false);
		this.warnDialog.setVisible(false);
		this.pickDialog.setVisible(false);
		this.waitDialog.setVisible(false);
		this.infoDialog.setVisible(false);
		this.initDialog.setVisible(false);
		this.menuDialog.setVisible(false);
		this.endsDialog.setVisible(false);
		this.doneDialog.setVisible(false);
		this.redoDialog.setVisible(false);
		this.quitDialog.setVisible(false);
		
		switch (mode) {
			case WARN:
				this.warnDialog.setVisible(true);
				this.hudPanel.setVisible(false);
				this.squadPanel.setVisible(false);
				this.minimap.setVisible(false);
				this.overviewPanel.setShowMap(false);
				break;
				
			case PICK:
				this.pickDialog.setVisible(true);
				this.hudPanel.setVisible(false);
				this.squadPanel.setVisible(false);
				this.minimap.setVisible(false);
				this.overviewPanel.setShowMap(false);
				break;
				
			case WAIT:
				this.waitDialog.setVisible(true);
				this.waitDialog.setProgress(0);
				break;
				
			case INFO:
				this.infoDialog.setVisible(true);
				this.hudPanel.setVisible(true);
				this.squadPanel.setVisible(true);
				this.minimap.setVisible(UserConfig.isRenderDetails());
				this.overviewPanel.setShowMap(UserConfig.isRenderDetails());
				break;
				
			case INIT:
				this.initDialog.setVisible(true);
				break;
				
			case NONE:
				// nothing selected
				break;

			case MOVE:
			case MOVE_PATROL:
			case SHOW:
				break;

			case VIEW:
				// units shown, but not yet selected
				Unit unit = selection.get(0);
				if (selection.size() >= 2) {
					this.unitFullPanel.setVisible(false);
					this.unitHostPanel.setVisible(false);
					this.unitInfoPanel.setVisible(false);
					this.unitListPanel.setVisible(true);
					this.unitListPanel.show(selection, this.squadPanel.getToggleSelected());
				} else {
					UnitType unitType = unit.getType();
					if (unitType.isFixed()) {
						this.unitFullPanel.setVisible(true);
						this.unitFullPanel.show(unit);
						this.unitHostPanel.setVisible(false);
						this.unitInfoPanel.setVisible(false);
						this.unitListPanel.setVisible(false);
					} else if (unitType.getHostCapacity() > 0) {
						this.unitFullPanel.setVisible(false);
						this.unitHostPanel.setVisible(true);
						this.unitHostPanel.show(unit);
						this.unitInfoPanel.setVisible(false);
						this.unitListPanel.setVisible(false);
					} else {
						this.unitFullPanel.setVisible(false);
						this.unitHostPanel.setVisible(false);
						this.unitInfoPanel.setVisible(true);
						this.unitInfoPanel.show(unit);
						this.unitListPanel.setVisible(false);
					}
				}
				break;
				
			case MENU:
				// showing in game menu
				this.menuDialog.setVisible(true);
				break;
				
			case ENDS:
				// showing in game ends
				this.endsDialog.setVisible(true);
				break;
				
			case DONE:
				// showing game done
				this.doneDialog.setVisible(true);
				break;
				
			case REDO:
				// showing game redo dialog
				this.redoDialog.setVisible(true);
				break;
				
			case QUIT:
				// showing game quit dialog
				this.quitDialog.setVisible(true);
				break;

			case LOAD:
				break;

			case EXIT:
				break;

			default: {
				Log.err("Mode not implemented: " + mode);
			}
		}
		
		// The field is written after the switch, so this.mode still holds the previous mode while
		// the panels are set.
		this.mode = mode;
	}

	/**
	 * Squad button or key. Id -1 clears everything and arms drag select. The already toggled id
	 * centres the view on its units. An empty squad with no toggle and mobile units selected takes
	 * those units. Otherwise the squad is toggled and its units become the selection, or drag
	 * select is armed if the squad is empty.
	 */
	private void handleSquadSelection(int id) {
		if (id == -1) {
			// toggle deselect
			this.selection.clear();
			this.squadPanel.deselect();
			this.squadPanel.setButtonSelected();
			changeMode(Mode.NONE);
			this.dragSelectActive = true;
			LookAndFeel.playAudioClick();
		} else {
			Player player = this.director.getPlayer();
			Squad squad = player.getSquads().get(id);
			if (this.squadPanel.getToggleSelected() == id) {
				// squad selected, center
				UnitList units = squad.getUnits();
				// The view centres on the mean position of the squad. Example: units at 4, 6 and
				// 8, 10 centre on 6, 8.
				if (units.size() > 0) {
					float x = 0;
					float y = 0;
					for (int i = 0; i < units.size(); i++) {
						x += units.get(i).getPosition().getX();
						y += units.get(i).getPosition().getY();
					}
					x /= units.size();
					y /= units.size();
					center(x, y);
				}
			} else if (this.squadPanel.getToggleSelected() == -1 && this.selection.size() > 0 && !this.selection.get(0).isFixed() && squad.getUnits().size() == 0) {
				// squad empty and units selected -> move into squad
				this.squadPanel.setToggleSelected(id);
				this.director.enterSquad(squad, this.selection);
				changeMode(Mode.VIEW);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			} else {
				// squad selected
				this.selection.clear();
				this.squadPanel.setToggleSelected(id);
				if (squad.getUnits().size() == 0) {
					// empty -> none mode
					changeMode(Mode.NONE);
					this.dragSelectActive = true;
					LookAndFeel.playAudioClick();
				} else {
					// select squad units
					this.selection.addAll(squad.getUnits());
					changeMode(Mode.VIEW);
					this.audioSquadReady.play();
				}
			}
		}
	}

	/**
	 * Stops the selection when it is led by a mobile unit: one unit uses the single-unit order,
	 * more use the list order. Afterwards the selection is cleared and the mode returns to NONE.
	 */
	private void handleStop() {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			if (selection.size() == 1) {
				this.director.enterStop(selection.get(0));
				this.selection.clear();
				this.squadPanel.deselect();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			} else {
				this.director.enterStop(selection);
				this.selection.clear();
				this.squadPanel.deselect();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			}
		}
	}

	/**
	 * Repair order with the same rules as handleStop: mobile lead unit, single or list order, then
	 * the selection is cleared.
	 */
	private void handleRepair() {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			if (selection.size() == 1) {
				this.director.enterRepair(selection.get(0));
				this.selection.clear();
				this.squadPanel.deselect();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			} else {
				this.director.enterRepair(selection);
				this.selection.clear();
				this.squadPanel.deselect();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			}
		}
	}

	/**
	 * Arms patrol for exactly one mobile unit, so the next map tap goes to enterPatrol. Calling it
	 * again while in MOVE_PATROL does nothing.
	 */
	private void handlePatrol() {
		if (selection.size() == 1 && !selection.get(0).isFixed() && mode != Mode.MOVE_PATROL) {
			changeMode(Mode.MOVE_PATROL);
			LookAndFeel.playAudioClick();
		}
	}

	/**
	 * Shift plus a squad key: puts the mobile selection into the squad found by id, toggles that
	 * squad on and shows it in VIEW.
	 */
	private void handleGroup(int id) {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			Player player = this.director.getPlayer();
			Squad squad = player.getSquads().find(id);
			this.director.enterSquad(squad, selection);
			this.squadPanel.setToggleSelected(squad.getId());
			changeMode(Mode.VIEW);
			this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
		}
	}

	/**
	 * Ctrl plus a squad key. If the squad has units, selected units whose mobility differs from
	 * its first unit are removed, and the rest are merged with the squad and entered together.
	 * Example: a ground squad plus two ground and one air unit selected becomes the squad with the
	 * two ground units. If nothing remains, the selection is dropped; an empty squad simply takes
	 * the selection.
	 */
	private void handleGroupAdd(int id) {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			Player player = this.director.getPlayer();
			Squad squad = player.getSquads().find(id);
			if (squad.getUnits().size() > 0) {
				// filter by mobile
				Mobility mobility = squad.getUnits().get(0).getType().getMobility();
				for (int index = 0; index < selection.size(); ) {
					if (selection.get(index).getType().getMobility() == mobility) {
						index ++;
					} else {
						selection.remove(index);
					}
				}
				if (selection.size() > 0) {
					// move all selected into squad
					selection.addAll(squad.getUnits());
					this.director.enterSquad(squad, selection);
					this.squadPanel.setToggleSelected(squad.getId());
					changeMode(Mode.VIEW);
					this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
				} else {
					handleDeselect();
				}
			} else {
				// squad empty -> enter it
				this.director.enterSquad(squad, selection);
				this.squadPanel.setToggleSelected(squad.getId());
				changeMode(Mode.VIEW);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			}
		}
	}

	/**
	 * Forms a squad from the selection through the director, which chooses the squad; the
	 * selection is then dropped.
	 */
	private void handleGroup() {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			this.director.enterSquad(selection);
			this.squadPanel.deselect();
			this.selection.clear();
			changeMode(Mode.NONE);
			this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
		}
	}

	/**
	 * Removes the selected units from their squads, single or list order by selection size, then
	 * drops the selection.
	 */
	private void handleUnGroup() {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			if (selection.size() == 1) {
				this.director.enterUnSquad(selection.get(0));
				this.squadPanel.deselect();
				this.selection.clear();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			} else {
				this.director.enterUnSquad(selection);
				this.squadPanel.deselect();
				this.selection.clear();
				changeMode(Mode.NONE);
				this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
			}
		}
	}

	/**
	 * Drops the selection, the squad toggle and the touch candidates. Clearing lastPointerPressed
	 * means the next frame is not handled as a release. Paused modes keep their mode.
	 */
	private void handleDeselect() {
		this.selection.clear();
		this.squadPanel.deselect();
		if (!mode.isPaused()) {
			changeMode(Mode.NONE);
		}
		this.lastPointerPressed = false;
		this.touchUnits.clear();
	}

	/**
	 * Picks the unit to look at. For an escort goal it is the first own unit, replaced by a later
	 * truck if it is not one. Otherwise it is the first own unit, replaced by a later mobile unit
	 * while it is a structure, or by a later commando while it is not a commando. With no own
	 * unit, focus stays null.
	 */
	private void center(Player player) {
		Unit focus = null;
		if (world.getGoal() instanceof EscortGoal) {
			// center on our truck
			UnitList units = this.director.getWorld().getUnits();
			for (int i = 0; i < units.size(); i++) {
				Unit unit = units.get(i);
				if (unit.getOwner() == this.director.getPlayer()) {
					if (focus == null) {
						focus = unit;
					} else if (!focus.getType().isTruck() && unit.getType().isTruck()) {
						focus = unit;
					}
				}
			}
		} else {
			// center on our comando
			UnitList units = this.director.getWorld().getUnits();
			for (int i = 0; i < units.size(); i++) {
				Unit unit = units.get(i);
				if (unit.getOwner() == this.director.getPlayer()) {
					if (focus == null) {
						focus = unit;
					} else if ((focus.isFixed() && !unit.isFixed()) || (!focus.isCommando() && unit.isCommando())) {
						focus = unit;
					}
				}
			}
		}
		
		// center
		center(focus);
	}

	/**
	 * Centres the view on the unit's projected position: translation puts that point at half the
	 * screen size divided by the zoom. Without a unit, x is half the width and y is 0.
	 */
	private void center(Unit unit) {
		int w = getScreenWidth();
		int h = getScreenHeight();
		if (unit != null) {
			// center on unit
			Position position = unit.getPosition();
			translateTo(((w/2)/this.scaleFactor - IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth)), 
					(h/2)/this.scaleFactor - IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));
		} else {
			// display over map
			translateTo((w/2)/this.scaleFactor, 0);
		}
	}

	/**
	 * Same centring for a fractional tile position.
	 */
	private void center(float x, float y) {
		int w = getScreenWidth();
		int h = getScreenHeight();
		translateTo(((w/2)/this.scaleFactor - IsoUtil.getIsoX(x, y, tileWidth)), 
				   (h/2)/this.scaleFactor - IsoUtil.getIsoY(x, y, tileHeight));
	}

	/**
	 * Every view change goes through here. x is clamped to the range set in resize; y is then
	 * clamped between two pairs of lines with slope plus and minus one half, which keeps the view
	 * over the diamond-shaped map. Example: with x 500, the first pair bounds y between 250 minus
	 * worldHeight and 250. The minimap viewport follows the result.
	 */
	private void translateTo(float x, float y) {
		int w = getScreenWidth();
		
		// limits
		if (x < this.translationMinX) x = this.translationMinX;
		else if (x > this.translationMaxX) x = this.translationMaxX;

		if (y < x*tileHeight/tileWidth - this.worldHeight)
			y = x*tileHeight/tileWidth - this.worldHeight;
		else if (y > x*tileHeight/tileWidth)
			y = x*tileHeight/tileWidth;

		if (y < (x-w)*-tileHeight/tileWidth - this.worldHeight)
			y = (x-w)*-tileHeight/tileWidth - this.worldHeight;
		else if (y > (x-w)*-tileHeight/tileWidth)
			y = (x-w)*-tileHeight/tileWidth;
		
		// translate
		this.translation.setX(x);
		this.translation.setY(y);
		
		this.minimap.setViewportX((int)x);
		this.minimap.setViewportY((int)y);
	}

    /**
     * Builds everything that needs no GL: the input processor, the world listener, the clips, the
     * directors and AIs, the tutorial panel, the lists, the initial mode and the loader. The mode
     * field is set directly because the panels changeMode uses only exist after resume, which
     * applies it.
     */
    @Override
	public void create() {
    	scaleFactorNew = 1f;
    	scaleFactor = scaleFactorNew;
		renderIteration = 0;		
    	    	    	
    	// The existing processor comes first in the multiplexer, so it sees events before this
    	// one. This processor only claims back/escape in select modes and wheel scrolling.
    	inputProcessor = new InputMultiplexer(Gdx.input.getInputProcessor(), new InputProcessor() {
					@Override
					public boolean keyDown(int keycode) {
						boolean ret;
						
						// back or escape opens the menu while playing
						if ((keycode == Input.Keys.BACK || 
								keycode == Input.Keys.ESCAPE) && mode.isSelect()) {
							LookAndFeel.playAudioClick();
							selection.clear();
							squadPanel.deselect();
							changeMode(Mode.MENU);
							ret = true;
						} else {
							ret = false;
						}
						
						return ret;
					}

					@Override
					public boolean keyUp(int keycode) {
						return false;
					}

					@Override
					public boolean keyTyped(char character) {
						return false;
					}

					@Override
					public boolean touchDown(int screenX, int screenY, int pointer, int button) {
						return false;
					}

					@Override
					public boolean touchUp(int screenX, int screenY, int pointer, int button) {
						return false;
					}

					@Override
					public boolean touchDragged(int screenX, int screenY, int pointer) {
						return false;
					}

					@Override
					public boolean mouseMoved(int screenX, int screenY) {
						return false;
					}

					@Override
					public boolean scrolled(float amountX, float amountY) {
						// Each wheel step changes the zoom by 4% of its current value, clamped to
						// 0.5 to 1, and only scaleFactorNew is set. Example: at 1.0, amountY 1
						// gives 0.96; at 0.98, amountY -1 gives about 1.019, clamped to 1.
						float s = scaleFactor * (1f - amountY * 0.04f);
						if (s < minScaleFactor) {
							s = minScaleFactor;
						} else if (s > maxScaleFactor) {
							s = maxScaleFactor;
						}
						scaleFactorNew = s;
						
						overviewPanel.setZoomDecEnabled(s > minScaleFactor);
						overviewPanel.setZoomIncEnabled(s < maxScaleFactor);
						
						return true;
					}			
	    	}
		);
    	Gdx.input.setInputProcessor(inputProcessor);
    	// The back key is caught so that it reaches keyDown; dispose releases it.
    	Gdx.input.setCatchBackKey(true);
    	
    	// events
    	ended = Float.MAX_VALUE;
    	
    	// load the world
    	world = endeavor.getWorld();
    	
    	// NOTIFICATIONS    			
		// listen to events        			
    	worldListener = new WorldListener() {
			// The elimination clip plays only while at least two players are still alive, so an
			// elimination that leaves one player stays silent.
			public void handlePlayerEliminated(Player player) {
				if (director.getWorld().getPlayers().getAlivePlayerCount() >= 2 && 
						UserConfig.isRenderDetails()) {
    				audioPlayerEliminated.play();
				}
			}
			
			public void handleUnitConstructed(Unit unit) {
				if (unit.getOwner() == director.getPlayer()) {
					// constructed unit/structure
					audioUnitConstructed.play();
				}
			}			
			
			public void handleUnitCaptured(Unit unit) {
				if (unit.getOwner() == director.getPlayer()) {
					// captured structure
					audioStructureCaptured.play();
				}
			}			
			
			// A destroyed structure sounds only if the player was its previous owner. A destroyed
			// mobile unit sounds if the player owned, previously owned or attacked it, with an
			// extra loss clip for the player's own units.
			public void handleUnitDestroyed(Unit unit, Player attacker, Player previousOwner) {
				// get player
				Player player = director.getPlayer();
				
				// eliminated?
				if (unit.isFixed()) {
					// structure or site
					if (previousOwner == player) {
						audioStructureLost.play();
					}
				} else {
					// unit elimination tally
					if (unit.getOwner() == player || previousOwner == player || attacker == player) {
						audioExplosion.play();
						if (unit.getOwner() == player) {
							if (UserConfig.isRenderDetails()) {
								audioUnitLost.play();
							}
						}
					}
				}
			}			
			
			public void handleUnitAttacked(Unit unit, Player attacker) {
				// get player
				Player player = director.getPlayer();
				
				// player under attack?
				if (unit.getOwner() == player) {
					// The under-attack clip plays at most once every 6 s of world time.
					if (UserConfig.isRenderDetails() && nextUnderAttackTime <= director.getWorld().getTime()) {
						audioUnderAttack.play();
						nextUnderAttackTime = director.getWorld().getTime() + 6f;
					}
				}
				
				// player attacking or being attacked
				if (unit.getOwner() == player || attacker == player) {
					audioImpact.play();
				}
			}
			
			public void handleProjectile(Unit unit) {
				Projectile projectile = unit.getProjectile();
				Player player = director.getPlayer();
				
				// unit belongs to player or projectile fired at unit of player
				if (unit.getOwner() == player || (projectile != null && projectile.getTarget() != null && projectile.getTarget().getOwner() == player)) {
					ProjectileType type = projectile.getType();
					audioProjectiles[type.ordinal()].play();
				}
			}
			
			public void handleFlagTaken(Player player) {
				audioFlagTaken.play();
			}
			
			public void handleFlagLost(Player player) {
				audioFlagLost.play();
			}
			
			public void handleIncome() {
				// incomeTime is stamped on every income tick, even when no sound plays, so addUnit
				// can animate it.
				incomeTime = lastTime;
				if (UserConfig.isRenderDetails() && 
						director.getPlayer().getIncome() > 0 && 
						director.getWorld().getUnits().containsIncome(director.getPlayer())) {
					audioIncome.play();
				}
			}
		};
		
		//locate primary target
		if (world.getGoal() instanceof EscortGoal) {
			// Only an escort goal sets the target location.
			locationTarget = ((EscortGoal) world.getGoal()).getTarget();
		}
		
		// map look and feel
        siteSprites = WorldGraphicIO.readSiteSpriteContainer(world.getSetup());
    	unitSprites = WorldGraphicIO.readUnitSpriteContainer(
    			world.getSetup());
        
        // media
    	{
        	// Playlist built from the configured music entries and shuffled; playback starts at
        	// the end of resume.
        	List<FilePointer> songs = new ArrayList<FilePointer>();
        	for (int i = 0; i < MainConfig.getMusicPlay().length; i++) {
        		songs.add(MainConfig.getAccess().pathAssets(MainConfig.getConfig() + MainConfig.getMusicPlay()[i]));
        	}
        	musicPlayer = new MusicPlayer(songs);
        	musicPlayer.randomize();
    	}
		
		timeNotify = false;
		audioRandom = new SeededRandom();
    	
    	audioTime = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_time.wav"));
    	
		audioUnitReady = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_unit_ready.wav"));
    	audioConstructing = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_constructing.wav"));
    	// Long.MIN_VALUE lets the first build order play the constructing clip at once.
    	audioConstructingTime = Long.MIN_VALUE;
    	audioUnitConstructed = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_unit_constructed.wav"));

    	audioStructureReady = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_structure_ready.wav"));
    	audioSquadReady = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_squad_ready.wav"));

    	boolean goodOK = true;
    	
    	if (goodOK) {
    		// With goodOK set, six acknowledge clips, audio_ok_0 to audio_ok_5, are loaded;
    		// otherwise only the first.
    		audioOKs = new AudioPlayer[6];
	    	for (int i = 0; i < audioOKs.length; i++) {
	    		audioOKs[i] = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_ok_" + i + ".wav"));
	    	}
    	} else {
    		audioOKs = new AudioPlayer[1];
	    	audioOKs[0] = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_ok_0.wav"));
    	}
		audioInvalid = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_invalid.wav"));

    	audioStructureLost = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_structure_lost.wav"));
		nextUnderAttackTime = 0f;
		// One clip per ProjectileType, named from its lowercase tag and indexed by ordinal, as
		// handleProjectile expects.
		audioProjectiles = new AudioPlayer[ProjectileType.values().length];
		for (int i = 0; i < audioProjectiles.length; i++) {
    		audioProjectiles[i] = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_projectile_" + ProjectileType.values()[i].getTag().toLowerCase() + ".wav"));
		}
		audioImpact = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_impact.wav"));
		audioExplosion = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_explosion.wav"));
    	audioStructureCaptured = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_structure_captured.wav"));
		audioFlagLost = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_flag_lost.wav"));
		audioFlagTaken = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_flag_taken.wav"));    	
		// These four clips exist only with render details on. Every place that plays them checks
		// the same setting, and so does disposeAudio.
		if (UserConfig.isRenderDetails()) {
    		audioUnderAttack = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_under_attack.wav"));
			audioPlayerEliminated = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_player_eliminated.wav"));
			audioUnitLost = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_unit_lost.wav"));
			audioIncome = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_income.wav"));
		}
	            
        // start world?
        if (endeavor instanceof Multiplayer) {
        	// Multiplayer orders go through the client; single player builds a local director for
        	// each player.
        	director = new DirectorAction(((Multiplayer) endeavor).getClient());
        } else {
        	// create AIs for each player but local player
        	{
				PlayerList players = world.getPlayers();
				// ais has room for every player but one. The HUMAN player's director becomes the
				// screen's director, and every other player gets an AI with its own local
				// director.
				ais = new AI[players.size() - 1];
				int i = 0;
				for (int j = 0; j < players.size(); j++) {
        			Player player = players.get(j);
        			
	            	Director d = new DirectorLocal(world, player);
	            	if (player.getType() == PlayerType.HUMAN) {
	        			director = d;
	            	} else {
	            		ais[i++] = new AI(d);
	            	}
				}
            	
            	aiTime = 0f;
            	aiUpdates = 0;
        	}
        }
		
        // tutorial
        if (endeavor instanceof Tutorial) {
	        // Only a tutorial gets a working tutorial panel. Other games get an empty one, so
	        // update can call it without null checks.
	        tutorialPanel = new TutorialPanel(MainConfig.getTutorial(), LookAndFeel.getGUIFont(), LookAndFeel.getTutorialPatch(), LookAndFeel.getTutorialButton(), LookAndFeel.getTutorialArrow());
        } else {
        	tutorialPanel = new TutorialPanel();
        }
    	
        // create data
    	selection = new UnitList(64);
    	selectionTemp = new UnitList(64);
    	touchUnits = new UnitList(64);
		touchTime = Long.MIN_VALUE;
		touchDouble = false;
		
		invalidEnded = 0f;
    	
                
        // what to do next
        if (director.getPlayer() == null) {
        	// spectator/estimator?
        	if (((Multiplayer) endeavor).getServer() != null && !((Multiplayer) endeavor).getServer().getMatch().isExternalOpen()) { 
        		mode = Mode.WARN;
        	} else {
        		mode = Mode.PICK;
        	}
        } else {
        	// play mode on enter
        	mode = Mode.INFO;        	        	
        }
        
        
        // loader
        loader = new Loader(world);
        
        // ready to play
        ready = false;
        
    	// init time    	
    	lastTime = 0; 
    	lastTimeMillis = lastTime / 1000000;
    }

	/**
	 * Builds every GL resource and the GUI: blend state, textures, shader, the static terrain
	 * mesh, the sprite, explore, fog-of-war and selection buffers, then all panels and dialogs
	 * with their listeners, the draw lists and the glints. It ends by starting the music and
	 * applying the initial mode. pause disposes most GL objects, and this rebuilds them and resets
	 * the view and pointer state.
	 */
	@Override
	public void resume() {
		final GL20 gl = Gdx.gl20;
		
		// Alpha blending on; depth, dither, stencil and culling off, so the 2D layers rely purely
		// on draw order.
		gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL20.GL_BLEND);
		gl.glDepthFunc(GL20.GL_LEQUAL);
		gl.glClearDepthf(1);
		gl.glDisable(GL20.GL_DEPTH_TEST);
		gl.glDisable(GL20.GL_DITHER);
		gl.glDisable(GL20.GL_STENCIL_TEST);
		gl.glDisable(GL20.GL_CULL_FACE);
		
		gl.glActiveTexture(GL20.GL_TEXTURE0);
		
		translation = new Vector();
		lastPointerPressed = false;
		scrollDecelerating = false;
		pointerIndex = 0;
		// 16 pointer samples cover the 160 ms fling window at up to 100 frames per second.
		pointerTimes = new long[16];
		pointerXs = new int[pointerTimes.length];
		pointerYs = new int[pointerTimes.length];
		touchTimeEnabled = false;
		lastPointerActionTarget = false;
		lastPointerActionDeselect = false;
		lastKeepSelected = false;
		lastKeyPressed = -1;
		dragSelectActive = false;
		dragMobilityCounts = new int[Mobility.values().length];

		// Tile texture for terrain, fog, explore and the selection overlay, using the u/8 packing;
		// unit texture for sprites, using the u/16 packing.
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
		// The shader adds u_translate to each world-pixel position, then applies u_mvpMatrix, and
		// scales texture coordinates in 0..255 steps by 1/128. getTexCoord stores u/16, so u
		// samples at u/2048; getTexCoordScaledTexture stores u/8, so u samples at u/1024. Example:
		// tile u 896 is stored as 112 and sampled at 0.875.
		prgPositionLoc = program.getAttribLocation("a_position");
		prgTexCoordLoc = program.getAttribLocation("a_texCoord");
		prgSamplerLoc = program.getUniformLocation("s_texture");
		prgTranslateLoc = program.getUniformLocation("u_translate");
		prgMvpMatrixLoc = program.getUniformLocation("u_mvpMatrix");
		
		// Desktop and WebGL get float vertices, 16 floats per quad, with the packed texture bytes
		// split into two floats. Other platforms upload shorts, 12 per quad, read as two shorts
		// and two unsigned bytes.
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
			int tw = tileWidth; // node width
			int th = tileHeight; // node height
			// One quad per terrain node over (width+1) by (height+1) nodes; the extra row and
			// column hold rim quads. Each quad is 4 vertices of x, y and a packed texture
			// coordinate (12 shorts) plus 6 indices for two triangles.
			int countX = terrain.getWidth() + 1;
			int countY = terrain.getHeight() + 1;
			short[] vertices = new short[6 * 2 * countX * countY];
			short[] indices = new short[6 * countX * countY];
			for (int locY = 0; locY < countY; locY++) {
				for (int locX = 0; locX < countX; locX++) {
					// find suitable texture coordinates
					int tx; int ty;
					float vx; float vy;
					if (locY < countY - 1 && locX < countX - 1) { // main terrain
						vx = IsoUtil.getIsoX(locX, locY, tw);
						vy = IsoUtil.getIsoY(locX, locY, tw / 2);
						tw = tileWidth;
						th = tileHeight;
						// terrain flags
						int part = 0;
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
							// Street configs 5 and 10 use one of two variant tiles in row 832 on
							// roughly two thirds of their tiles. A position hash makes the choice
							// stable across rebuilds. All other configs index an 8-wide grid,
							// large streets from row 896 and others from row 384.
							if (config == 5 && (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 3 != 0) {
								ty = 832;
								tx = (large ? 0 : 512) + (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 2 * 128;
							} else if (config == 10 && (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 3 != 0) {
								ty = 832;
								tx = (large ? 256 : 768) + (HashUtil.hashXY(locX, locY) & 0x7fffffff) % 2 * 128;
							} else {
								 // all road/street combinations
								ty = (large ? 896 : 384) + config / 8 * 64;
								tx = config % 8 * 128;
							}
						} else {
							// Without a street, part 0 and part 15 pick one of six plain variants
							// by hash. Mixed masks take their column from the mask, and masks 8
							// and above sit in a band 64 rows lower. Example: part 3 gives column
							// 256 in row 0 or 128; part 9 gives column 128 in row 64 or 192.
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
								tx = (part >= 8 ? part - 8 : part - 1) * 128;
								break;
							}
						}
					} else {
						// Rim nodes on the last row or column use column 896 with 96-pixel-tall
						// quads placed half a tile outside the map. The corner, the last column
						// and the last row each use their own texture row.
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
					// Quads start half a tile left of the node's projected point, so the tile is
					// centred on it.
					int x = (short) vx - (tw / 2); 
					int y = (short) vy; 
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
					indices [o *  6 +  0] = (short) (o * 4 + 0);
					indices [o *  6 +  1] = (short) (o * 4 + 1);
					indices [o *  6 +  2] = (short) (o * 4 + 2);
					indices [o *  6 +  3] = (short) (o * 4 + 0);
					indices [o *  6 +  4] = (short) (o * 4 + 2);
					indices [o *  6 +  5] = (short) (o * 4 + 3);
				}
			}
			// Float path: the packed texture short of each vertex (every third value) is split
			// into its low and high byte, giving 16 floats per quad, then uploaded once.
			if (useFloat) {
				terrainVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float[16 * countX * countY], GL20.GL_STATIC_DRAW);
				FloatBuffer buffer = (FloatBuffer) terrainVertexBuffer.getData();
				((Buffer) buffer).position(0);
				for (int i = 0; i < vertices.length; i++) {
					if (i % 3 == 2) {
						buffer.put(vertices[i] & 0xff);
						buffer.put((vertices[i] & 0xff00) >>> 8);
					} else buffer.put(vertices[i]);
				}
				((Buffer) buffer).position(0);
				terrainVertexBuffer.bind();
				terrainVertexBuffer.update();
				terrainVertexBuffer.unbind();
			} else {
				terrainVertexBuffer = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, vertices, GL20.GL_STATIC_DRAW);
			}
			terrainIndexBuffer = new GLES20Buffer(GL20.GL_ELEMENT_ARRAY_BUFFER, indices, GL20.GL_STATIC_DRAW);
		}
		
		// sprites
		{
			// default dynamic buffer
			dynamicVertexArray   = new short[768 * 2];
			dynamicVertexArrayIndex = 0;
			dynamicVertexArrayLength = dynamicVertexArray.length;
			
			// multiple sprite buffers to update
			int spriteBufferCount = 8;
			if (spriteBufferCount == 0) spriteBufferCount = 1;
			dynamicVertexBuffers = new GLES20Buffer [spriteBufferCount];
			for (int i = 0; i < dynamicVertexBuffers.length; i++) {
				if (useFloat) {
					dynamicVertexBuffers[i] = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, new float [2048], GL20.GL_STREAM_DRAW);
				} else {
					dynamicVertexBuffers[i] = new GLES20Buffer(GL20.GL_ARRAY_BUFFER, dynamicVertexArray, GL20.GL_STREAM_DRAW);
				}
			}
			
			// Index pattern for 128 quads: vertices 0,1,2 and 0,2,3 of each quad. The largest
			// index is 511.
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
			// Explore overlay: one quad slot per terrain cell. The vertices are written by
			// updateExplore, in full here when a player exists and in slices during render.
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
			// The buffer is bound before the first full fill, just as render binds it before its
			// partial updates.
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
			// Selection overlay with room for 64 quads of move arrows and the invalid marker;
			// addTexItemScaledTexture writes nothing once the buffer has no space left.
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
		hudPanel = new HudPanel(goal.isTimeLimit(), goal instanceof CaptureFlagGoal);
		// The HUD's one action drops the selection and opens the in-game menu.
		hudListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				LookAndFeel.playAudioClick();
				
				selection.clear();
				squadPanel.deselect();
				changeMode(Mode.MENU);
			}
		};
		minimap = new Minimap(director); 
		minimap.setVisible(false);
		overviewPanel = new OverviewPanel(gui.getTexture());
		overviewPanel.setShowMap(false);
		overviewPanel.setZoomDecEnabled(scaleFactor > minScaleFactor);
		overviewPanel.setZoomIncEnabled(scaleFactor < maxScaleFactor);
		overviewListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// Overview ids: 100 hides and 200 shows the minimap; 101 and 102 zoom in and out
				// by 0.5, clamped to 0.5 to 1, and enable or disable each other's button.
				int cmd = (Integer) object.getId();
				// hide minimap
				if (cmd == 100) {
					minimap.setVisible(false);
					overviewPanel.setShowMap(false);
				}
				// handle zoom in
				else if (cmd == 101) { 
					scaleFactorNew += incScaleFactor;
					if (scaleFactorNew > maxScaleFactor) scaleFactorNew = maxScaleFactor;
					overviewPanel.setZoomDecEnabled(true);
					overviewPanel.setZoomIncEnabled(scaleFactorNew < maxScaleFactor);
				}
				// handle zoom out
				else if (cmd == 102) { 
					scaleFactorNew -= incScaleFactor;
					if (scaleFactorNew < minScaleFactor) scaleFactorNew = minScaleFactor;
					overviewPanel.setZoomDecEnabled(scaleFactorNew > minScaleFactor);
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
		fpsLabel.setColor(0xffff0000);
		fpsLabel.pack();
		
		// single unit pane
		unitInfoPanel = new UnitInfoPanel(director);
		unitInfoListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// Ids of the info panel: -10000 closes, 11000 ungroups, 0 arms a move, 1 patrol, 2
				// repair and 3 automate; any other id stops.
				Unit unit = selection.get(0);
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
					handleStop();
				}
			}
		};
							
		unitHostPanel = new UnitHostPanel(director);
		unitHostListener = new GFXObject.Listener() {
			@Override
			public void handle(GFXObject object) {
				// The host panel adds 10000, which selects the hosted units except commandos and
				// arms a move; 10001 automates the hosted units; 4 stops. A negative id -k-1
				// selects hosted unit k, so id -1 selects the first.
				Unit unit = selection.get(0);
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
				// Full panel of a structure: 10002 arms a move. A positive id k orders the
				// structure's production capability at index k-1. A negative id -k-1 refers to
				// hosted unit k, which is cancelled while still being built and selected once
				// assembled.
				Unit unit = selection.get(0);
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
					UnitType productType = unit.getType().getProductionCapabilities().get(cmd - 1);
					tutorialPanel.handle("BuildGround");
					director.enterBuild(unit, productType);
					changeMode(Mode.VIEW);
					// play sound
					if (audioConstructingTime <= lastTime) {
						audioConstructing.play();
					}
					audioConstructingTime = lastTime + 1000000000L;
				}
				// handle cancel production
				else if (-cmd - 1 < unit.getHostedUnits().size()) {
					Unit u = unit.getHostedUnits().get(-cmd - 1);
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
					selection.clear();
					squadPanel.deselect();
					for (int i = 0; i < selectionTemp.size(); i++) {
						Unit unit = selectionTemp.get(i);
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
				// Menu ids: 0 resumes, 1 asks to restart, 2 asks to quit; 3 and 4 set sound and
				// music volume from a 0 to 10 selection in tenths.
				int action = (Integer) object.getId();
				
				if (action == 0) changeMode(Mode.NONE);
				if (action == 1) changeMode(Mode.REDO);
				else if (action == 2) changeMode(Mode.QUIT);
				else if (action == 3) {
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
				// Restart confirmed goes to LOAD, which update turns into the next screen; cancel
				// returns to the menu.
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
				// Quit confirmed goes to EXIT; the world is saved in dispose.
				if (response == 0) changeMode(Mode.EXIT); else changeMode(Mode.MENU);
			}
		}; 
		
		// add gui elements to the drawing list
		GFXGroup group = new GFXGroup();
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
		renderCompsBase = new CompList(terrain.getWidth() * terrain.getHeight() * 2);
		renderCompsUpper = new CompList(terrain.getWidth() * terrain.getHeight() / 4);
		
		// initialize glinter
		glintRandom = new SeededRandom();
		// Glint slots: the map width squared divided by nine. Their start times are spread evenly
		// over one glintDuration; with 9 slots they start 1/9 s apart.
		int glintCount = terrain.getWidth() * terrain.getWidth() / 9;
		glintTimes = new long[glintCount];
		glintXs = new int[glintCount];
		glintYs = new int[glintCount];
		for (int i = 0; i < glintCount; i++) {
			glintTimes[i] = lastTime + i * glintDuration / glintCount;
			glintXs[i] = -1;
			glintYs[i] = -1;
		}
		
		// start game's condition
		musicPlayer.play();
		startTime = System.currentTimeMillis();
		// Apply the mode set in create now that every panel and dialog exists.
		changeMode(mode);
	}

	/**
	 * Called on size change. It sets the viewport, reloads the projection, derives the projected
	 * world size and horizontal translation limits, lays out every panel and dialog, and centres
	 * on the player. Example: a 64 by 64 map gives worldWidth 8192 and worldHeight 4096 pixels.
	 */
	@Override
	protected void resize() {
		GL20 gl = Gdx.gl20;
		int width = getScreenWidth();
		int height = getScreenHeight();
		gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		updateMVP();

		// 2D rendering:
		Terrain terrain = director.getWorld().getTerrain();
		worldWidth = (terrain.getWidth() + terrain.getHeight()) * tileWidth / 2;
		worldHeight = (terrain.getWidth() + terrain.getHeight()) * tileHeight / 2;
		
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
		endsDialog.resize(width, height);
		endsDialog.setX((width - endsDialog.getWidth()) / 2.0f);
		endsDialog.setY((height - endsDialog.getHeight()) / 2.0f);
		doneDialog.setX((width - doneDialog.getWidth()) / 2.0f);
		doneDialog.setY((height - doneDialog.getHeight()) / 2.0f);
		redoDialog.setX((width - redoDialog.getWidth()) / 2.0f);
		redoDialog.setY((height - redoDialog.getHeight()) / 2.0f);
		quitDialog.setX((width - quitDialog.getWidth()) / 2.0f);
		quitDialog.setY((height - quitDialog.getHeight()) / 2.0f);
		// Unit panels are centred vertically in the space between the 122-pixel offset and the
		// screen height, each treated as 74 pixels shorter than it is.
		int hudHeight = 48 + 74;
		int wireSize = 74;
		unitFullPanel.setX(0);
		unitFullPanel.setY(hudHeight + (height - hudHeight - (unitFullPanel.getHeight() - wireSize)) / 2.0f);
		unitHostPanel.setX(0);
		unitHostPanel.setY(hudHeight + (height - hudHeight - (unitHostPanel.getHeight() - wireSize)) / 2.0f);
		unitInfoPanel.setX(0);
		unitInfoPanel.setY(hudHeight + (height - hudHeight - (unitInfoPanel.getHeight() - wireSize)) / 2.0f);
		unitListPanel.setX(0);
		unitListPanel.setY(hudHeight + (height - hudHeight - (unitListPanel.getHeight() - wireSize)) / 2.0f);
		// The squad panel is centred in the width right of the first 245 pixels, at height minus
		// its own height.
		squadPanel.setX(245 + (width - 245 - squadPanel.getWidth()) / 2.0f);
		squadPanel.setY(height - squadPanel.getHeight());
		chatPanel.setX(5);
		chatPanel.setY(hudPanel.getHeight() + 10.0f);
		center(director.getPlayer());
	}

	// Update the model view projection matrix.
	private void updateMVP() {
		// Column-major matrix, used by the shader as row vector times matrix: x becomes
		// x·2·scaleFactor/width − 1 and y becomes 1 − y·2·scaleFactor/height, so the translated
		// world origin lands at the top left. Example: at scaleFactor 0.5 and width 800, x 1600
		// reaches the right edge.
		GL20 gl = Gdx.gl20;
		int width = getScreenWidth();
		int height = getScreenHeight();
		
		// 2D rendering:
		if (via != null)
			via.resize((int) (width / scaleFactor), (int) (height / scaleFactor));

		// The scale factor is used both in rendering and calculation:
		minimap.setScaleFactor(scaleFactor);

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
		gl.glUniformMatrix4fv(prgMvpMatrixLoc, 1, false, mvpMatrix);
		// The sampler reads texture unit 0, the unit resume activated.
		gl.glUniform1i(prgSamplerLoc, 0);
	}

	/**
	 * Draws one frame in layers. First terrain, under-level units, torpedoes, water glints,
	 * selection and touch rings and the escort target. Then sites, structures, base units and
	 * rally flags, other projectiles, birds, upper units and the drag box. Last come fog of war,
	 * explore, move arrows with the invalid marker, the AI overlay, the minimap and the GUI. While
	 * no player is assigned, only the GUI and the music update run.
	 */
	@Override
	public void render() {
		renderIteration++;
		
		// update if necessary
		if (scaleFactor != scaleFactorNew) {
			scaleFactor = scaleFactorNew;
			updateMVP();
		}

		final GL20 gl = Gdx.gl20;

		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// render all tiled items in correct order
		program.use();
		int tx;
		int ty;
		if (scaleFactor == 0.5f) {
			// correct translation to avoid additional half pixel
			tx = (int)translation.getX() / 2 * 2;
			ty = (int)translation.getY() / 2 * 2;
		} else {
			// use translation as is
			tx = (int)translation.getX();
			ty = (int)translation.getY();
		}
		// game over shaking action
		if (ended < Float.MAX_VALUE) {
			if (!world.getGoal().getVictors().contains(director.getPlayer())) {
				final float sec = world.getTime() - ended;
				if (sec < 2.0f) {
					tx += (int)((((int)(world.getTime() * 30) & 1) == 0 ? -1 : 1) * (2.0f - sec));
				}
			}
		}
		// set translation
		gl.glUniform2f(prgTranslateLoc, tx, ty);
		
		// get crop area
		cropMinX = -tx;
		cropMinY = -ty;
		cropMaxX = (int)(cropMinX + getScreenWidth() / scaleFactor + 1);
		cropMaxY = (int)(cropMinY + getScreenHeight() / scaleFactor + 1);
		
		final Player player = director.getPlayer(); // reuse where possible
		if (player != null) {
			textureTiles.bind();

			terrainVertexBuffer.bind();
			if (useFloat) {
				// vertex coords
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				// texture coords
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			} else {
				// vertex coords
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				// texture coords
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);						
			}
			terrainIndexBuffer.bind();
			// The index count is the buffer size in bytes divided by 2, one short per index.
			gl.glDrawElements(GL20.GL_TRIANGLES, terrainIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
			
			gl.glDisableVertexAttribArray(prgPositionLoc);
			gl.glDisableVertexAttribArray(prgTexCoordLoc);

			// render all units and selection indicators (also in correct order)
			textureUnits.bind();

			// Shared animation counter that advances every 100 ms of screen clock.
			final int animation = (int)(lastTimeMillis / 100);
			final Terrain terrain = director.getWorld().getTerrain();
			final UnitList units = director.getWorld().getUnits();
			final int unitsSize = units.size();
			// Diagonal walk over every tile, starting at the corner width-1, height-1. Each
			// diagonal steps x down and y up until it leaves the map; the start then moves to y-1
			// until y is 0, and after that to x-1, ending when x goes negative.
			final int x0 = terrain.getWidth() - 1;
			final int y0 = terrain.getHeight() - 1;
			int startX = x0;
			int startY = y0;
			int x = startX;
			int y = startY;
			// iterate all tiles diagonally to pull up their sites and units in the right order
			iterateArea:
			for (;;) {
				// are we inside the viewing area?
				int isox = x-y;
				// x-y and x+y are the tile's projected column and row. Comparing them with the
				// crop area divided by 64 and 32, with two steps of margin, skips off-screen
				// tiles.
				int isoy = x+y;
				if (isox >= cropMinX / 64 - 2 && isox <= cropMaxX / 64 + 2 && isoy >= cropMinY / 32 - 2 && isoy <= cropMaxY / 32 + 2) {
					// site
					final Site site = terrain.getSite(x, y);
					if (site != null) renderCompsBase.insert(site);
	
					// fixed unit
					final Unit fixedUnit = terrain.getFixedUnit(x, y);
					if (fixedUnit != null) renderCompsBase.insert(fixedUnit);
	
					// mobile units
					final UnitList mobileUnits = terrain.getMobileUnits(x, y);
					for (int i = 0; i < mobileUnits.size(); i++) {
						final Unit nextUnit = mobileUnits.get(i);
						
						// skip if inside fixed unit.
						if (nextUnit.getPosition().getUnit() != null) continue;
						
						// skip if not visible to the player
						if (!player.getDetection().canSee(nextUnit)) continue;
						
						// add unit depending on its priority level.
						switch (nextUnit.getType().getLevel()) {
						case UPPER: 
							renderCompsUpper.insert(nextUnit);
							break;
						case UNDER: 
							renderCompsUnder.insert(nextUnit);
							renderCompsBase.insert(nextUnit); // drawn in both the under and the base pass
							break;
						case BASE:
							renderCompsBase.insert(nextUnit);
							break;
						default:
							Log.err("Level not implemented: " + nextUnit.getType().getLevel());
							break;
						}
					}
				}
				
				// is there a fixed unit with a rally point?
				final Unit fixedUnitForRally = terrain.getFixedUnit(x, y);
				if (fixedUnitForRally != null && fixedUnitForRally.getOwner() == player && fixedUnitForRally.hasRallyPoint()) {
					Position rallyPoint = fixedUnitForRally.getRallyPoint();
					short rx = (short)FastMath.round(IsoUtil.getIsoX(rallyPoint.getX(), rallyPoint.getY(), tileWidth));
					short ry = (short)FastMath.round(IsoUtil.getIsoY(rallyPoint.getX(), rallyPoint.getY(), tileHeight));
					if (rx >= cropMinX && rx <= cropMaxX && ry >= cropMinY && ry <= cropMaxY) {
						renderCompsBase.insert(fixedUnitForRally.getRallyFlag());
					}
				}
				
				// move to the next tile
				y++;
				x--;
				if (y > y0 || x < 0) {
					if (startY > 0) {
						// make sure to also do all lower tiles
						startY--;
					} else {
						startX--;
					}
					
					// go back to the start of the next diagonal
					x = startX;
					y = startY;
					
					// need to iterate?
					if (x < 0 || y < 0) break iterateArea;
				}
			}

			// add "under" units now (that the later units can be drawn over them)
			Comp comp;
			int i;
			// Under units are queued first, so sites and units queued later cover them.
			while ((comp = renderCompsUnder.next()) != null) {
				addUnitUnder((Unit)comp, animation);
			}

			// add submarine torpedoes
			for (i = 0; i < unitsSize; i++) {
				final Unit torpedoUnit = units.get(i);
				if (torpedoUnit.hasProjectile() && torpedoUnit.getProjectile().getType() == ProjectileType.TORPEDO) {
					addProjectile(torpedoUnit);
				}
			}
			
			// add glints of some tiles
			if (UserConfig.isRenderDetails()) {
				// A slot picks a new random tile each time its glint has run a full glintDuration,
				// keeping it only if it is empty water, and its start moves on by one duration. A
				// glint shows 7 frames of 140 ms; 420 ms in, it shows frame 3.
				for (i = 0; i < glintTimes.length; i++) {
					final long glintTime = glintTimes[i];
					if (glintTime + glintDuration < lastTime) {
						// pick a new random tile
						x = glintRandom.nextInt(terrain.getWidth());
						y = glintRandom.nextInt(terrain.getHeight());
						if (terrain.isWater(x, y) && terrain.getSite(x, y) == null && terrain.getFixedUnit(x, y) == null && terrain.getMobileUnits(x, y).size() == 0) {
							// valid position
							glintXs[i] = x;
							glintYs[i] = y;
						} else {
							// invalid position
							glintXs[i] = -1;
							glintYs[i] = -1;
						}
						// start time for next glint
						glintTimes[i] += glintDuration;
					}
					// show if valid
					if (glintXs[i] >= 0) {
						int animationIndex = (int)((lastTime - glintTimes[i]) / 1000000L / 140L);
						if (animationIndex >= 0 && animationIndex < 7) {
							addTexItem((int)IsoUtil.getIsoX(glintXs[i] + 0.5f, glintYs[i] + 0.5f, tileWidth) - 8,
									(int)IsoUtil.getIsoY(glintXs[i] + 0.5f, glintYs[i] + 0.5f, tileHeight) - 8, 
									animationIndex * 16 + 176, i % 3 * 16 + 1216, 16, 16);
						}
					}
				}
			}

			// add the selection rings (trying best to draw those under the units)
			final boolean moving = isMoving();
			// Selected units are marked with full cursors and the patrol path only when one unit
			// is selected; target rings replace them while an order is pending.
			for (i = 0; i < selection.size(); i++) {
				addSelection(selection.get(i), moving, true, selection.size() <= 1, animation);
			}
			
			// add the touch units (a bit less visible)
			for (i = 0; i < touchUnits.size(); i++) {
				addSelection(touchUnits.get(i), false, false, false, animation);
			}

			// add the target location, if one is set
			if (locationTarget != null) {
				short tx2 = (short)FastMath.round(IsoUtil.getIsoX(locationTarget.getX(), locationTarget.getY(), tileWidth));
				short ty2 = (short)FastMath.round(IsoUtil.getIsoY(locationTarget.getX(), locationTarget.getY(), tileHeight));
				// add animation frame 
				int anim = (int)(lastTimeMillis / 160) % 6;
				if (anim < 4) {
					addTexItem(tx2 - 48, ty2 - 24, anim * 96 + 384, 1024, 96, 48);
				} else {
					addTexItem(tx2 - 48, ty2 - 24, (6 - anim) * 96 + 384, 1024, 96, 48);
				}
			}

			// render sites and in between in order of iteration...
			while ((comp = renderCompsBase.next()) != null) {
				if (comp.isSite()) {
					addSite((Site)comp);
				} else if (comp.isFlag()) {
					addFlag((Flag)comp, animation);
				} else {
					addUnit((Unit)comp, animation);
				}
			}

			// add all other projectiles
			for (i = 0; i < unitsSize; i++) {
				final Unit projectileUnit = units.get(i);
				if (projectileUnit.hasProjectile() && projectileUnit.getProjectile().getType() != ProjectileType.TORPEDO) {
					addProjectile(projectileUnit);
				}
			}
			
			// add the birds
			if (UserConfig.isRenderDetails()) {
				BirdList birds = world.getBirds();
				for (i = 0; i < birds.size(); i++) {
					addBird(birds.get(i));
				}
			}

			// add upper units (aircraft)
			while ((comp = renderCompsUpper.next()) != null) {
				addUnit((Unit)comp, animation);
			}
				
			if (dragSelectActive && lastPointerPressed) {
				
				// also draw drag select frame
				int margin = SysConfig.hasMouse() ? 8 : 24;
				int qx;
				int qw;
				if (pointerX0 < dragSelectX) {
					qx = pointerX0 - margin;
					qw = dragSelectX - pointerX0 + margin + margin;
				} else {
					qx = dragSelectX - margin;
					qw = pointerX0 - dragSelectX + margin + margin;
				}
				int qy;
				int qh;
				if (pointerY0 < dragSelectY) {
					qy = pointerY0 - margin;
					qh = dragSelectY - pointerY0 + margin + margin;
				} else {
					qy = dragSelectY - margin;
					qh = pointerY0 - dragSelectY + margin + margin;
				}

				// draw drag select rectangle
				qx -= tx;
				qy -= ty;
				// Stretched items: a 16 by 16 texel patch fills the box, and four 16-pixel strips
				// frame it.
				addTexItem(qx + 1, qy + 1, qw - 1, qh - 1, 304, 1232, 16, 16);
				addTexItem(qx - 8, qy, 16, qh, 336, 1232, 16, 16);
				addTexItem(qx + qw - 8, qy, 16, qh, 336, 1232, 16, 16);
				addTexItem(qx, qy - 8, qw, 16, 352, 1216, 16, 16);
				addTexItem(qx, qy + qh - 8, qw, 16, 352, 1216, 16, 16);
			}
					
			// do dynamic rendering
			doRenderDynamic();

			// now we may render some atmosphere (fog of war and explore)
			textureTiles.bind();

			// add the fog of war
			if (player.isFogOfWar()) {
				fogOfWarVertexBuffer.bind();
				final Detection detection = player.getDetection();
				final int size = detection.getWidth() * detection.getHeight();
				if (UserConfig.isRenderDetails()) {
					// update every 16 frames
					if ((renderIteration & 15) == 0) {
						updateFogOfWar(0, size);
					}
				} else {
					// updated every 2nd frame
					if ((renderIteration & 1) == 0) {
						int part = 64;
						int parts = ((size - 1) / part) + 1;
						// offset steps through the slices with renderIteration/2; the last slice
						// is cut to the cells that remain.
						int offset = (renderIteration >> 1) % parts * part;
						if (offset + part > size) part = size - offset;
						updateFogOfWar(offset, part);
					}
				}

				if (useFloat) {
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);
				} else {	
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);
				}
				fogOfWarIndexBuffer.bind();
				gl.glDrawElements(GL20.GL_TRIANGLES, fogOfWarIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
				gl.glDisableVertexAttribArray(prgPositionLoc);
				gl.glDisableVertexAttribArray(prgTexCoordLoc);
			}

			// add the explore indicator
			if (player.isExplore()) {
				exploreVertexBuffer.bind();
				final Detection detection = player.getDetection();
				final int size = detection.getWidth() * detection.getHeight();
				if (UserConfig.isRenderDetails()) {
					// update every 16 frames
					if ((renderIteration & 15) == 0) {
						updateExplore(0, size);
					}
				} else {
					// updated every 2nd frame
					if ((renderIteration & 1) == 1) {
						int part = 64;
						int parts = ((size - 1) / part) + 1;
						int offset = (renderIteration >> 1) % parts * part;
						if (offset + part > size) part = size - offset;
						updateExplore(offset, part);
					}
				}										

				if (useFloat) {
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);				
				} else {	
					// vertex coords
					gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
					gl.glEnableVertexAttribArray(prgPositionLoc);
					// texture coords
					gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
					gl.glEnableVertexAttribArray(prgTexCoordLoc);				
				}
				exploreIndexBuffer.bind(); 
				gl.glDrawElements(GL20.GL_TRIANGLES, exploreIndexBuffer.getSize() / 2, GL20.GL_UNSIGNED_SHORT, 0);
				
				gl.glDisableVertexAttribArray(prgPositionLoc);
				gl.glDisableVertexAttribArray(prgTexCoordLoc);
			}

			// add info graphics
			if ((selection.size() > 0 && (selection.get(0).getTarget() != null)) || (invalidEnded > world.getTime())) {
				// add moving arrow
				Buffer buf = selectionVertexBuffer.getData();
				buf.clear();
				for (i = 0; i < selection.size(); i++) {
					Unit arrowUnit = selection.get(i);
					if (arrowUnit.getTarget() != null) {
						Position pos = arrowUnit.getTarget();
						short tx2 = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), tileWidth));
						short ty2 = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), tileHeight));
						// draw moving arrow
						int animStep = (int)(lastTimeMillis / 120) % 6;
						// neutral arrows if the unit is to be hosted by the target or is following
						boolean targetJump = (arrowUnit.getTarget().getUnit() != null && arrowUnit.getTarget().getUnit().canHost(arrowUnit)) || arrowUnit.isFollowing();
						// raise the arrow by the height of a target unit
						int targetOffset = (arrowUnit.getTarget().getUnit() != null) ? (int)(arrowUnit.getTarget().getUnit().getType().getHeight() * tileFactorZ) : 0;
						addTexItemScaledTexture(buf, tx2 - 40 - 1, ty2 - 48 - 24 - targetOffset, (targetJump ? 480 : 0) + animStep * 80, 768, 80, 64);
					}
				}
				if (invalidEnded > world.getTime()) {
					// display invalid marker
					int px;
					int py;
					if (invalidUnit == null) {
						px = invalidX;
						py = invalidY;
					} else {
						// offset for air units
						float offset = (invalidUnit.getType().getMobility() == Mobility.AIR) ? airOffset : 0;
						px = (int)IsoUtil.getIsoX(invalidUnit.getPosition().getX() - offset, invalidUnit.getPosition().getY() - offset, tileWidth);
						py = (int)IsoUtil.getIsoY(invalidUnit.getPosition().getX() - offset, invalidUnit.getPosition().getY() - offset, tileHeight);
					}
					addTexItemScaledTexture(buf, px - 32 * 2, py - 32 * 1, 896, 320, 64 * 2, 32 * 2);
				}
				
				if (useFloat) {
					// Quads written are the buffer position over 16 floats or 12 shorts; uploads
					// are 64 or 24 bytes per quad.
					final int count = buf.position() / 16;
					if (count > 0) {
						selectionVertexBuffer.bind();
						buf.flip();
						selectionVertexBuffer.update(0, count * 64);
						// vertex coords
						gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
						gl.glEnableVertexAttribArray(prgPositionLoc);
						// texture coords
						gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
						gl.glEnableVertexAttribArray(prgTexCoordLoc);
						selectionIndexBuffer.bind();
						gl.glDrawElements(GL20.GL_TRIANGLES, count * 6, GL20.GL_UNSIGNED_SHORT, 0);
						gl.glDisableVertexAttribArray(prgPositionLoc);
						gl.glDisableVertexAttribArray(prgTexCoordLoc);
					}															
				} else {
					final int count = buf.position() / 12;
					if (count > 0) {							
						selectionVertexBuffer.bind();
						buf.flip();
						selectionVertexBuffer.update(0, count * 24);
						gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
						gl.glEnableVertexAttribArray(prgPositionLoc);
						gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
						gl.glEnableVertexAttribArray(prgTexCoordLoc);			
						selectionIndexBuffer.bind();
						gl.glDrawElements(GL20.GL_TRIANGLES, count * 6, GL20.GL_UNSIGNED_SHORT, 0);
						gl.glDisableVertexAttribArray(prgPositionLoc);
						gl.glDisableVertexAttribArray(prgTexCoordLoc);
					}
				}
			}

			// add AI info
			if (via != null && ais != null) {
				// AI overlay: one text row of power and money per AI in its colour. Per plan it
				// draws a cross and label at the intent target, a triangle and plan label at each
				// group leader, squares and lines to the other units, and lines to the group and
				// intent targets.
				via.prepare();
				
				for (i = 0; i < ais.length; i++) {
					final AI ai = ais[i];
					final int color = aiColors[i];
					// Text size and row spacing scale with 1/zoom, since the overlay is sized to
					// screen size over zoom.
					final int size = (int)(20 / scaleFactor);
					final int x1 = size;
					final int y1 = (i + 6) * size;
					
					// show power and money
					via.addText(x1, y1, "P" + ai.getMemory().getPower() + " M" + ai.getMemory().getPlayer().getMoney(), (int)(size * 0.8), color);

					// show debug information for plans
					PlanList allPlans = ai.getPlans();
					for (int p = 0; p < allPlans.size(); p++) {
						final PlanController controller = ai.getPlanControllers().get(p);
						final Plan plan = allPlans.get(p).getLeaf(controller);
						
						Intent intent = controller.getIntent();
						final Location target = intent.getTarget();

						if (target != null) {
							addCross(target, color);
							addText(target, intent.getType().getAbbreviation(), color);

							// show debug information for groups
							GroupList groups = intent.getGroups();
							Location leaderTarget = null;
							for (int g = 0; g < groups.size(); g++) {
								final Group group = groups.get(g);
								final Unit leader = group.getLeader();
								if (leader != null) {
									final Location location = group.getLeader().getPosition();
									// mark the leader
									addTriangle(location, color);
									addText(location, plan.getAbbreviation(), color);
									// leader display
									if (g == 0) {
										leaderTarget = location;
									} else if (leaderTarget != null) {
										addLine(location, leaderTarget, color);
									}
									// add all units
									UnitList groupUnits = group.getUnits();
									for (int u = 0; u < groupUnits.size(); u++) {
										final Unit nextUnit = groupUnits.get(u);
										if (nextUnit != leader) {
											addSquare(nextUnit.getPosition(), color);
											addLine(location, nextUnit.getPosition(), color);
										}
									}
									// show group target
									if (group.getTarget() != null) {
										addLine(location, group.getTarget(), color);
										if (g == 0 && target != null) {
											addLine(group.getTarget(), target, color);
										}
									} else if (g == 0 && target != null){
										addLine(location, target, color);
									}
								}
							}
						}
					}
				}

				via.render();
			}

			// render mini map
			minimap.render();
		}
	
		// add any remaining cursor and tooltips
		gui.render();
		
		// update music player
		musicPlayer.update();
		
		super.render();
	}

	/**
	 * Queues the markers of one unit. A target ring while an order is pending, a larger ring for
	 * structures, a faint ring for touch candidates; a selected mobile unit outside an order gets
	 * no ring. With paintCursors it adds the dotted patrol path, the target marker and the rally
	 * point. cursor is the 100 ms counter, so rings cycle 4 frames.
	 */
	private final void addSelection(Unit unit, boolean targetSelection, boolean paintCursors, boolean showPatrol, int cursor) {
	
		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));
		
		int tx;
		int ty;
		
		if (targetSelection) {
			
			tx = (cursor % 4) * 96 + 1408;
			ty = 1104;
			
			addTexItem(x-48, y-24, tx, ty, 96, 48);
		}
		else if (unit.isFixed()) {
			
			tx = (cursor % 4) * 160 + 1152;
			ty = 1024;
			
			addTexItem(x-80, y-40, tx, ty, 160, 80);
		}
		else if (!paintCursors) {
			
			tx = (cursor % 4) * 96;
			ty = 1168;
			
			addTexItem(x-48, y-24, tx, ty, 96, 48);
		}

		if (paintCursors) {
			
			if (showPatrol) {
				
				if (unit.getMode() == Unit.Mode.PATROL || unit.getMode() == Unit.Mode.REPAIR) {
					
					// The path needs both the current and the next target, and is traced from the
					// next target towards the current one.
					if (unit.getTarget() != null && unit.getTargetNext() != null) {
						
						Mobility mobility = unitType.getMobility();
						
						float sx = unit.getTargetNext().getX();
						float sy = unit.getTargetNext().getY();
						float tgx = unit.getTarget().getX();
						float tgy = unit.getTarget().getY();
						
						Steering steer = world.getTerrain().getSteeringExtended(mobility, sx, sy, tgx, tgy);
						
						float dist;
						float diffX;
						float diffY;
						
						float tiles = 0.0f;
						
						float x0 = sx;
						float y0 = sy;
						float x1 = (int)x0+steer.dx()+0.5f;
						float y1 = (int)y0+steer.dy()+0.5f;
						
						// dotted path along the patrol route, one dot every 0.4 tiles
						while ((x0 != tgx || y0 != tgy) && steer != Steering.Y0X0 && steer != Steering.INVALID) {
							
							diffX = x1 - x0;
							diffY = y1 - y0;
							dist = FastMath.sqrt(diffX*diffX + diffY*diffY);
							
							// tiles is the distance left until the next dot. If the segment is
							// longer, a dot goes that far along and the next one is 0.4 tiles on.
							// Otherwise the remainder carries over and steering moves on to the
							// next tile centre, snapping to the exact target once its tile is
							// reached; tiles never drops below 0.0001.
							if (dist > tiles) {
								x0 += (tiles * diffX) / dist;
								y0 += (tiles * diffY) / dist;
								tiles = 0.4f;

								float ix = IsoUtil.getIsoX(x0, y0, tileWidth);
								float iy = IsoUtil.getIsoY(x0, y0, tileHeight);
								tx = 144;
								ty = 1280;
								
								addTexItem(FastMath.round(ix)-8, FastMath.round(iy)-8, tx, ty, 16, 16);
							}
							else {
								tiles -= dist;
								
								if (tiles < 0.0001f) tiles = 0.0001f;
								
								steer = world.getTerrain().getSteeringExtended(mobility, x0, y0, tgx, tgy);
								
								x0 = x1;
								y0 = y1;
								x1 = (int)x0+steer.dx()+0.5f;
								y1 = (int)y0+steer.dy()+0.5f;
								
								if ((int)x1 == (int)tgx && (int)y1 == (int)tgy) {
									x1 = tgx;
									y1 = tgy;
								}							
							}
						}
					}	
				}
			}
			
			// The target marker shows for ground targets and for mobile targets that cannot host
			// this unit, but not while following.
			if (unit.getTarget() != null && (unit.getTarget().getUnit() == null || !unit.getTarget().getUnit().isFixed()) && !unit.isFollowing() && (unit.getTarget().getUnit() == null || !unit.getTarget().getUnit().canHost(unit))) {
				
				Position pos = unit.getTarget();
		
				x = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), tileWidth));
				y = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), tileHeight));
				
				int cnt = (int)(lastTimeMillis / 160);
				int index = cnt % 6;
				
				if (index < 4) {
					addTexItem(x-48, y-24, index*96+768, 1024, 96, 48);
				}
				else {
					addTexItem(x-48, y-24, (6-index)*96+768, 1024, 96, 48);
				}
			}
			
			if (unit.hasRallyPoint()) {
				
				Position pos = unit.getRallyPoint();
		
				x = (short)FastMath.round(IsoUtil.getIsoX(pos.getX(), pos.getY(), tileWidth));
				y = (short)FastMath.round(IsoUtil.getIsoY(pos.getX(), pos.getY(), tileHeight));
				
				// Rally animation of 8 frames of 60 ms; frames 4 to 7 come from one column, 32
				// pixels apart.
				int cnt = (int)(lastTimeMillis / 60);
				int index = cnt % 8;
				
				switch (index) {
				
				case 0: {
					addTexItem(x-32, y-16, 256, 1120, 64, 32);
					break;
				}
				
				case 1: {
					addTexItem(x-32, y-16, 320, 1120, 64, 32);
					break;
				}
				
				case 2: {
					addTexItem(x-32, y-16, 320, 1264, 64, 32);
					break;
				}
				
				case 3: {
					addTexItem(x-32, y-16, 320, 1296, 64, 32);
					break;
				}
				
				default: {
					ty = (index-4)*32 + 1200;
					addTexItem(x-32, y-16, 384, ty, 64, 32);
				}
				}															
			}
		}
	}

	/**
	 * Queues every sprite layer of the site at its projected position, each layer's frame chosen
	 * from the screen clock in milliseconds.
	 */
	private final void addSite(Site site) {

		Location loc = site.getLocation();
		
		short x = (short)FastMath.round(IsoUtil.getIsoX(loc.getX(), loc.getY(), tileWidth));
		short y = (short)FastMath.round(IsoUtil.getIsoY(loc.getX(), loc.getY(), tileHeight));				
		
		SiteSprite sprite = siteSprites.get(site);
		
		int cnt = sprite.getCount();
		
		for (int i = 0; i < cnt; i++) {
			
			SpriteTex texture = sprite.getTex(i, lastTimeMillis);
			
			addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
		}
	}

	/**
	 * Body of an under-level unit, plus hit effects. The unit jitters one pixel either way for 0.4
	 * s after a hit, and 8 hit frames play at 15 per second, about 0.53 s.
	 */
	private final void addUnitUnder(Unit unit, int cursor) {

		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));		
		
		int cx;
		int cy;
		
		if (!unit.isDestroyed()) {
			
			Explosion explosion = unit.getExplosion();
			
			if (explosion != null && explosion.getElapsed() < 0.4f) {			
				int flip = (((int)(explosion.getElapsed() * 30.0f) & 1) == 0) ? -1 : 1;
				x += flip;
			}
			
			UnitSprite unitSprite = unitSprites.get(unit);
			
			// The movement frame depends on the target and distance. Without one, or with details
			// on, the idle animation frame is queued as well.
			SpriteTex texture = unitSprite.getMovTex(unit.hasTarget(), unit.getDistance());
			
			if (texture != null) {
				addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());	
			}
			
			if (texture == null || UserConfig.isRenderDetails()) {
				
				texture = unitSprite.getAniTex(lastTimeMillis);
				
				if (texture != null) {
					addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());	
				}				
			}
						
			if (explosion != null) {
				int hitFrame = (int)(explosion.getElapsed() * 15.0f);
				int duration = 8;
				if (hitFrame < duration) {
					// The spark offset comes from the world time of the hit in milliseconds: the
					// low 4 bits give x and the next 4 bits give y, each mapped to -16..14 in
					// steps of 2. Example: 1234 ms gives 2 and 13, so dx -12 and dy 10.
					int rand = (int)((world.getTime() - explosion.getElapsed())*1000);
					int dx = ((rand&15)-8)<<1;
					int dy = (((rand&240)>>4)-8)<<1;
					cx = 384;
					cy = 1072;
					int sx = 80;
					int sy = 64;
					int height = (int)(unitType.getHeight()*tileFactorZ);
					addTexItem(dx+x-48, dy+y-48-height, cx+hitFrame*sx, cy, sx, sy);		
				}
			}
		}			
	}

	/**
	 * Queues a unit in the base or upper pass. A destroyed unit gets only its explosion. Otherwise
	 * the body is drawn (except for UNDER units), then the HUD and the capture-flag marker. The
	 * nation flag needs only an owner; bars, rank and squad also need canSeeDetail.
	 */
	private final void addUnit(Unit unit, int cursor) {
		
		Player user = director.getPlayer();
		
		Player owner = unit.getOwner();
		
		UnitType unitType = unit.getType();
		
		Position position = unit.getPosition();
		
		short x;
		short y;
		
		int cx;
		int cy;
		
		boolean scouted = user.getDetection().canSeeDetail(unit);
		
		x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
		y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));					
		
		if (unit.isDestroyed()) {
			
			// Explosions run at 13 frames per second: on water 8 frames from one row and then 8
			// from another, on land 14 frames from one row. Afterwards nothing is drawn.
			if (scouted && unit.hasExplosion()) { 
				
				int explosionFrame = (int)(unit.getExplosion().getElapsed() * 13.0f);
				
				if (world.getTerrain().isWater(unit.getPosition())) {
					
					if (explosionFrame < 8) {
						
						cx = 448;
						cy = 1232;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + explosionFrame*sx, cy, sx, sy);						
					}
					else if (explosionFrame < 16) {
						
						cx = 448;
						cy = 1136;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + (explosionFrame - 8)*sx, cy, sx, sy);						
					}	
				}
				else {
					
					if (explosionFrame < 14) {
						
						cx = 448;
						cy = 1232;
						
						int sx = 96;
						int sy = 96;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-48, y-48-height, cx + explosionFrame*sx, cy, sx, sy);						
					}
				}
			}
		}
		else {
			
			Explosion explosion = unit.getExplosion();
			
			if (scouted && explosion != null && explosion.getElapsed() < 0.4f) {
				
				int flip = (((int)(explosion.getElapsed() * 30.0f) & 1) == 0) ? -1 : 1;
				x += flip;
			}
			
			UnitSprite unitSprite = unitSprites.get(unit);
			
			if (unitType.getLevel() != Level.UNDER) {
				
				SpriteTex texture = unitSprite.getMovTex(unit.hasTarget(), unit.getDistance());
				
				if (texture != null) {
					addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
				}
				
				if (texture == null || UserConfig.isRenderDetails()) {

					texture = unitSprite.getAniTex(lastTimeMillis);

					if (texture != null) {
						addTexItem(x+texture.getCX(), y+texture.getCY(), texture.getTX(), texture.getTY(), texture.getTW(), texture.getTH());
					}			
				}				
			}
									
			int hudX = x + unitSprite.getHudX();
			int hudY = y + unitSprite.getHudY();
			
			if (owner != null) {	

				// The nation flag row comes from the owner's nation index; the frame cycles
				// through 8, offset by unit id so flags do not wave in step.
				cy = owner.getNation().getIndex() * 32;
				cx = ((unit.getId() + cursor) % 8) * 32;
					
				addTexItem(hudX, hudY-12, cx+1792, cy+1024, 32, 32);
				
				if (scouted) {

					int sx = 16;
					int sy = 32;
					
					int px;
					
					// STRENGTH BAR
					px = (unit.getStrength() * 9) / unitType.getMaxStrength();
					
					addTexItem(hudX-9, hudY-18, px*sx, 1216, sx, sy);

					// FUEL BAR
					if (unitType.isLimitedFuel()) {
					
						px = FastMath.round((unit.getFuel() * 9.0f) / unitType.getMaxFuel());
					
						addTexItem(hudX-16, hudY-18, px*sx, 1248, sx, sy);
					}
					
					sx = 16;
					sy = 16;

					// COMMANDO
					if (unit.isCommando()) {
						addTexItem(hudX+6, hudY-9, 144, 1296, sx, sy);
					}
					else if (unit.getOwner() == user) {
						
						// UNIT STATE (PATROL)
						if (unit.getMode() == Unit.Mode.PATROL) {
							addTexItem(hudX+6, hudY-9, 256, 1312, sx, sy);
						}
						
						// UNIT STATE (REPAIR)
						else if (unit.getMode() == Unit.Mode.REPAIR) {
							addTexItem(hudX+6, hudY-9, 272, 1312, sx, sy);
						}
						
						// UNIT STATE (AUTO)
						else if (unit.getMode() == Unit.Mode.AUTO || unit.isHostedAuto()) {
							addTexItem(hudX+6, hudY-9, 304, 1312, sx, sy);
						}
					}
					
					// STARS
					switch (unit.getStars()) {
					case 1: {
						addTexItem(hudX-2, hudY-28, 416, 1136, 32, sy);
						break;
					}
					case 2: {
						addTexItem(hudX-2, hudY-28, 416, 1152, 32, sy);
						break;
					}
					case 3: {
						addTexItem(hudX-2, hudY-28, 416, 1168, 32, sy);
						break;
					}
					}

					// SQUAD
					Squad squad = unit.getSquad();
					if (squad != null && unit.getOwner() == user) {
						// Squad badges: the mobility icon (amphibians use the slot of ordinal 1)
						// and the squad number at the same spot.
						addTexItem(hudX-13, hudY-35, ((unitType.getMobility() == Mobility.AMPHIBIAN) ? 1 : unitType.getMobility().ordinal()) * 16 + 208, 1296, sx, sy);
						
						addTexItem(hudX-13, hudY-35, squad.getId()*16 + 272, 1152, sx, sy);
					}
					
					// HOST COUNT
					if (unitType.canHost()) {
					
						// Transports show how many units they hold, and a second overlay for how
						// many of those are unavailable.
						int hosted = unit.getHostedUnits().size();
						sx = 16;
						sy = 32;
						addTexItem(hudX-23, hudY-19, hosted*sx, 1280, sx, sy);
						
						// HOSTED UNAVAILABLE
						int unavailable = unit.getHostedUnits().unavailable();
						if (unavailable > 0) {
							addTexItem(hudX-23, hudY-19, unavailable*sx+176, 1264, sx, sy);	
						}
					}
										
					if (explosion != null) {
						int hitFrame = (int)(explosion.getElapsed() * 15.0f);
						int duration = 8;
						if (hitFrame < duration) {
							int rand = (int)((world.getTime() - explosion.getElapsed())*1000);
							int dx = ((rand&15)-8)<<1;
							int dy = (((rand&240)>>4)-8)<<1;
							cx = 384;
							cy = 1072;
							sx = 80;
							sy = 64;
							int height = (int)(unitType.getHeight()*tileFactorZ);
							addTexItem(dx+x-48, dy+y-48-height, cx+hitFrame*sx, cy, sx, sy);		
						}
					}
					
					// Units at strength 250 or below get an extra 6-frame animation above them.
					if (unit.getStrength() <= 250) {
						
						sx = 64;
						sy = 64;
						cx = 1984;
						cy = (cursor % 6) * sy + 1664;
						int height = (int)(unitType.getHeight()*tileFactorZ);
						addTexItem(x-27, y-87-height, cx, cy, sx, sy);						
					}
					
					if (unit.getType().isIncome() && unit.getOwner() == user) {
						// For 1 s after the last income tick, the income animation rises one pixel
						// per 20 ms and switches frames every 40 ms.
						if (incomeTime > lastTime - 1000000000) {
							
							sx = 64;
							sy = 64;
							cx = 1024;
							cy = 1072;
							int move = (int)((lastTime - incomeTime) / 20000000);
							addTexItem(x-32, y-64-move, ((move/2)%2)*sx+cx, 1072, sx, sy);
						}
					}
				}
			}
			
			Goal goal = world.getGoal();
			// The capture unit gets an 8-frame marker, drawn 26 pixels higher once the unit has an
			// owner.
			if (goal instanceof CaptureFlagGoal && ((CaptureFlagGoal)goal).getCaptureUnit() == unit) {
				
				int sx = 32;
				int sy = 32;

				cx = (cursor % 8) * sx;
				
				if (unit.getOwner() != null) {

					hudY -= sy - 6;
				}
				
				addTexItem(hudX, hudY-12, cx, 1120, sx, sy);
			}
		}		
	}

	/**
	 * Rally flag: 8 frames of 48 by 80 stepping with the 100 ms counter.
	 */
	private final void addFlag(Flag flag, int animation) {
		
		Position position = flag.getPosition();

		short x = (short)FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), tileWidth));
		short y = (short)FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), tileHeight));						
		
		int sx = 48;
		int sy = 80;
		
		addTexItem(x - 4, y - 70, (animation % 8) * sx, 1040, sx, sy);
	}	

	/**
	 * Queued when the firing unit is visible or the target belongs to the player; nothing is drawn
	 * until the projectile has flown 0.35 tiles.
	 */
	private final void addProjectile(Unit unit) {
		
		Player user = director.getPlayer();
		
		Projectile projectile = unit.getProjectile();
		
		Unit target = projectile.getTarget();
				
		if (user.getDetection().canSee(unit) || target.getOwner() == user) {
			
			// coordinate
			Vector coord = projectile.getCoordinate();
			float cx = IsoUtil.getIsoX(coord.getX(), coord.getY(), tileWidth);
			float cy = IsoUtil.getIsoY(coord.getX(), coord.getY(), tileHeight);

			// direction angle
			float dx = projectile.getDirection().getX();
			float dy = projectile.getDirection().getY();
			float da = FastMath.atan2(dy, dx);
			// Heading in 16 steps: the angle times 8/π rounds to -8..8, then 18 is added and the
			// result masked to 0..15. Example: direction 1, 0 gives angle 0 and heading 2.
			int heading = (FastMath.round((8.0f*da)/MathUtils.PI) + 18) & 15;
			
			// Height above ground in pixels: z times tileFactorZ (45).
			int height = (int)(projectile.getCoordinate().getZ()*tileFactorZ);
			
			if (projectile.getDistance() > 0.35f) {

				ProjectileType type = projectile.getType();
				
				switch (type) {
				
				case BULLETS: {
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, 160, 1280, 16, 16);
					break;
				}
				
				case SHELL: {
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, heading*16, 1152, 16, 16);
					break;
				}
				
				case MISSILE: {
					float dz = projectile.getDirection().getZ();
					// Missiles pick a dive, climb or level sprite when the pitch is beyond ±0.2
					// radians.
					float dva = FastMath.atan2(dz, FastMath.sqrt(dx*dx+dy*dy));
					
					if (dva < -0.2f) {
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 24 - height, heading*64, 976, 64, 48);
					}
					else if (dva > 0.2f){
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 24 - height, heading*64, 928, 64, 48);
					}
					else {
						addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 16 - height, heading*64, 896, 64, 32);
					}
					break;
				}
				
				case CANNONBALL: {
					
					// Cannonballs spin through 4 frames of 25 ms.
					int cannonFrame = (int)(lastTimeMillis / 25) % 4;
					addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8-height, cannonFrame * 16 + 256, 1296, 16, 16);

					break;
				}
				
				case TORPEDO: {
					addTexItem(FastMath.round(cx) - 32, FastMath.round(cy) - 16 - height, heading*64, 1328, 64, 32);
					break;
				}
				
				default: {
					Log.err("Projectile cannot be rendered: " + type);
				}
				}


				// EXHAUSTS
				if (UserConfig.isRenderDetails() && type.hasExhausts()) {
					
					ExhaustList exhausts = projectile.getExhausts();
					
					for (int e = 0; e < exhausts.size(); e++) {
						Exhaust exhaust = exhausts.get(e);

						if (exhaust.isValid()) {
							
							coord = exhaust.getCoordinate();
							height = (int)(exhaust.getCoordinate().getZ()*tileFactorZ);
							
							int exhaustU = (type == ProjectileType.MISSILE) ? 0 : 128;
							
							// show 8 different steps of exhaust
							int ex = (int)(((world.getTime() - exhaust.getTime()) / type.getExhaustInterval()) * 2.0f);
							if (ex < 8) {
								cx = IsoUtil.getIsoX(coord.getX(), coord.getY(), tileWidth);
								cy = IsoUtil.getIsoY(coord.getX(), coord.getY(), tileHeight);

								addTexItem(FastMath.round(cx)-8, FastMath.round(cy)-8 - height, exhaustU + ex*16, 1312, 16, 16);
							}							
						}
					}
				}
			}
		}		
	}

  /**
   * The wing frame comes from the flown distance (12 frames). The angle plus π/4 picks one of four
   * quadrants, which sets the horizontal flip and the upper or lower sprite row.
   */
  private final void addBird(Bird bird) {
    Vector coordinate = bird.getCoordinate();
    float isoX = IsoUtil.getIsoX(coordinate.getX(), coordinate.getY(), tileWidth);
    float isoY = IsoUtil.getIsoY(coordinate.getX(), coordinate.getY(), tileHeight);

    int wingPosition = ((int)(bird.getDistance()*40f)) % 12;
    // quadrant of the flight angle, shifted by a quarter pi
    int dirAngle = (int)(4f*(bird.getAngle() + 0.7853982f)/MathUtils.PI2);
    boolean hFlip = false;
    boolean vFlip = false;
    switch (dirAngle) {
    
    case 0:
      hFlip = true;
      vFlip = true;
      break;
    case 1:
      hFlip = false;
      vFlip = true;
      break;
    case 2:
      hFlip = false;
      vFlip = false;
      break;
    case 3:
      hFlip = true;
      vFlip = false;
      break;
    default: Log.out("Illegal bird direction: " + dirAngle);
    }
    
    // Birds use the flipping addTexItem, which has no crop test.
    switch (bird.getType()) {
    
    case SPARROWS:
      addTexItem(FastMath.round(isoX) - 24, FastMath.round(isoY) - 32, 1408 + wingPosition*48, 1728 + (vFlip ? 80 : 0), 48, 80, hFlip, false);
      break;
    case SEAGULLS:
      addTexItem(FastMath.round(isoX) - 24, FastMath.round(isoY) - 32, 1408 + wingPosition*48, 1888 + (vFlip ? 80 : 0), 48, 80, hFlip, false);
      break;
    default: Log.out("Bird cannot be rendered: " + bird.getType());
    }
  }

  /**
   * The overlay draws without the shader translation, so translation is added to world pixel
   * positions here and in addLine.
   */
  private final void addText(Location location, String text, int color) {
    // x/y tuning just so...
    int isoX = FastMath.round(IsoUtil.getIsoX(location.getX(), location.getY(), tileWidth) - 25);
    int isoY = FastMath.round(IsoUtil.getIsoY(location.getX(), location.getY(), tileHeight) + 16);
    this.via.addText(isoX + this.translation.getX(), isoY + this.translation.getY(), text, 16, color);
  }

  /**
   * Debug shapes drawn as overlay lines around the projected point: a 32 by 16 box, a 50 by 24
   * cross and a triangle.
   */
  private final void addSquare(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), tileWidth);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), tileHeight);

    int x1 = FastMath.round(isoX - 16);
    int y1 = FastMath.round(isoY - 8);
    int x2 = FastMath.round(isoX + 16);
    int y2 = FastMath.round(isoY + 8);
    
    addLine(x1, y1, x2, y1, color);
    addLine(x2, y1, x2, y2, color);
    addLine(x2, y2, x1, y2, color);
    addLine(x1, y2, x1, y1, color);
  }

  private final void addCross(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), tileWidth);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), tileHeight);

    int x1 = FastMath.round(isoX - 25);
    int y1 = FastMath.round(isoY - 12);
    int x2 = FastMath.round(isoX + 25);
    int y2 = FastMath.round(isoY + 12);
    
    addLine(x1, y1, x2, y2, color);
    addLine(x1, y2, x2, y1, color);
  }

  private final void addTriangle(Location location, int color) {
    float isoX = IsoUtil.getIsoX(location.getX(), location.getY(), tileWidth);
    float isoY = IsoUtil.getIsoY(location.getX(), location.getY(), tileHeight);
    
    int x1 = FastMath.round(isoX - 25);
    int y1 = FastMath.round(isoY + 12);
    int x2 = FastMath.round(isoX + 25);
    int y2 = FastMath.round(isoY + 12);
    int x3 = FastMath.round(isoX);
    int y3 = FastMath.round(isoY - 16);

    addLine(x1, y1, x2, y2, color);
    addLine(x2, y2, x3, y3, color);
    addLine(x3, y3, x1, y1, color);
  }

  private final void addLine(Location location1, Location location2, int color) {
    int x1 = (int)IsoUtil.getIsoX(location1.getX(), location1.getY(), tileWidth);
    int y1 = (int)IsoUtil.getIsoY(location1.getX(), location1.getY(), tileHeight);
    int x2 = (int)IsoUtil.getIsoX(location2.getX(), location2.getY(), tileWidth);
    int y2 = (int)IsoUtil.getIsoY(location2.getX(), location2.getY(), tileHeight);

    addLine(x1, y1, x2, y2, color);
  }

  private final void addLine(int x1, int y1, int x2, int y2, int color) {
    this.via.addLine(x1 + this.translation.getX(), y1 + this.translation.getY(), x2 + this.translation.getX(), y2 + this.translation.getY(), color);
  }

  /**
   * Writes explore quads for cells index to index+size-1 from the start of the client buffer, then
   * uploads that span at its byte offset. The mask has one bit per unexplored corner. Mask 0
   * writes a 1-pixel quad at -30000, so every cell keeps its slot in the fixed index buffer.
   * Example: mask 3 samples column 384 of row 640, and mask 9 column 128 of row 704.
   */
  private final void updateExplore(int index, int size) {
    if (this.useFloat) {
      // render explored
      FloatBuffer data = (FloatBuffer)this.exploreVertexBuffer.getData();
      data.position(0);
      // 16 floats per cell, so the limit is size times 16 and the upload offset index times 64
      // bytes. Example: index 64 and size 64 upload 4096 bytes at offset 4096.
      data.limit(size*4*4);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getWidth();
        
        // bit mask of the unexplored corners
        int mask = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        
        int u = 128*(mask % 8);
        int v = 640 + 64*(mask >= 8 ? 1 : 0);
        
        if (mask > 0) {
          // The quad starts half a cell left of the node's iso point and spans 128x64 from
          // (quadX, quadY).
          int quadX = (short)IsoUtil.getIsoX(x, y, tileWidth) - cellWidth/2;
          int quadY = (short)IsoUtil.getIsoY(x, y, tileHeight);
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF00) >>> 8));
          data.put((short)(quadX));
          data.put((short)(quadY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + cellHeight) & 0xFF00) >>> 8));
        } else {
          // tiny quad far off-screen
          int quadX = -30000;
          int quadY = -30000;
          int extra = 16;
          data.put((short)(quadX));
          data.put((short)(quadY - 1));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + 1));
          data.put((short)(quadY - 1));
          data.put((short)(getTexCoordScaledTexture(u + extra, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + 1));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u + extra, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v + extra) & 0xFF00) >>> 8));
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + extra) & 0xFF00) >>> 8));
        }
      }
      data.flip();
      this.exploreVertexBuffer.update(index*4*4*4, size*4*4*4);
    } else {
      // render explored
      ShortBuffer data = (ShortBuffer)this.exploreVertexBuffer.getData();
      data.position(0);
      // 12 shorts per cell, uploaded as 24 bytes each.
      data.limit(size*4*3);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getWidth();
        
        // bit mask of the unexplored corners
        int mask = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        
        int u = 128*(mask % 8);
        int v = 640 + 64*(mask >= 8 ? 1 : 0);
        
        if (mask > 0) {
          int quadX = (short)IsoUtil.getIsoX(x, y, tileWidth) - cellWidth/2;
          int quadY = (short)IsoUtil.getIsoY(x, y, tileHeight);
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u + cellWidth, v));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY + cellHeight));
          data.put(getTexCoordScaledTexture(u + cellWidth, v + cellHeight));
          data.put((short)(quadX));
          data.put((short)(quadY + cellHeight));
          data.put(getTexCoordScaledTexture(u, v + cellHeight));
        } else {
          // tiny quad far off-screen
          int quadX = -30000;
          int quadY = -30000;
          int extra = 16;
          data.put((short)(quadX));
          data.put((short)(quadY - 1));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(quadX + 1));
          data.put((short)(quadY - 1));
          data.put(getTexCoordScaledTexture(u + extra, v));
          data.put((short)(quadX + 1));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u + extra, v + extra));
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u, v + extra));
        }
      }
      data.flip();
      this.exploreVertexBuffer.update(index*4*3*2, size*4*3*2);
    }
  }

  /**
   * Same layout as updateExplore, with its own buffer and texture row 512. A cell with all four
   * corners unexplored gets mask 0; any other cell sets one bit per corner that is not currently
   * visible.
   */
  private final void updateFogOfWar(int index, int size) {
    if (this.useFloat) {
      // render fog of war
      FloatBuffer data = (FloatBuffer)this.fogOfWarVertexBuffer.getData();
      data.position(0);
      data.limit(size*4*4);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getWidth();
        
        // bit mask of the invisible corners, none if fully unexplored
        int mask = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        if (mask != 0xf) {
          mask = 0;
          mask += (detection.isVisibleNode(x, y) ? 0 : 0x1) +
              (detection.isVisibleNode(x + 1, y) ? 0 : 0x2) +
              (detection.isVisibleNode(x + 1, y + 1) ? 0 : 0x4) +
              (detection.isVisibleNode(x, y + 1) ? 0 : 0x8);
        } else {
          mask = 0;
        }
        
        int u = 128*(mask % 8);
        int v = 512 + 64*(mask >= 8 ? 1 : 0);
        
        if (mask > 0) {
          int quadX = (short)IsoUtil.getIsoX(x, y, tileWidth) - cellWidth/2;
          int quadY = (short)IsoUtil.getIsoY(x, y, tileHeight);
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + cellWidth, v + cellHeight) & 0xFF00) >>> 8));
          data.put((short)(quadX));
          data.put((short)(quadY + cellHeight));
          data.put((short)(getTexCoordScaledTexture(u, v + cellHeight) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + cellHeight) & 0xFF00) >>> 8));
        } else {
          // tiny quad far off-screen
          int quadX = -30000;
          int quadY = -30000;
          int extra = 16;
          data.put((short)(quadX));
          data.put((short)(quadY - 1));
          data.put((short)(getTexCoordScaledTexture(u, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + 1));
          data.put((short)(quadY - 1));
          data.put((short)(getTexCoordScaledTexture(u + extra, v) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v) & 0xFF00) >>> 8));
          data.put((short)(quadX + 1));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u + extra, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u + extra, v + extra) & 0xFF00) >>> 8));
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put((short)(getTexCoordScaledTexture(u, v + extra) & 0xFF));
          data.put((short)((getTexCoordScaledTexture(u, v + extra) & 0xFF00) >>> 8));
        }
      }
      data.flip();
      this.fogOfWarVertexBuffer.update(index*4*4*4, size*4*4*4);
    } else {
      // render fog of war
      ShortBuffer data = (ShortBuffer)this.fogOfWarVertexBuffer.getData();
      data.position(0);
      data.limit(size*4*3);
      
      int end = index + size;
      Detection detection = this.director.getPlayer().getDetection();
      int cellWidth = 128;
      int cellHeight = 64;
      for (int i = index; i < end; i++) {
        int x = i % detection.getWidth();
        int y = i / detection.getWidth();
        
        // bit mask of the invisible corners, none if fully unexplored
        int mask = (detection.isExploredNode(x, y) ? 0 : 0x1) +
            (detection.isExploredNode(x + 1, y) ? 0 : 0x2) +
            (detection.isExploredNode(x + 1, y + 1) ? 0 : 0x4) +
            (detection.isExploredNode(x, y + 1) ? 0 : 0x8);
        if (mask != 0xf) {
          mask = 0;
          mask += (detection.isVisibleNode(x, y) ? 0 : 0x1) +
              (detection.isVisibleNode(x + 1, y) ? 0 : 0x2) +
              (detection.isVisibleNode(x + 1, y + 1) ? 0 : 0x4) +
              (detection.isVisibleNode(x, y + 1) ? 0 : 0x8);
        } else {
          mask = 0;
        }
        
        int u = 128*(mask % 8);
        int v = 512 + 64*(mask >= 8 ? 1 : 0);
        
        if (mask > 0) {
          int quadX = (short)IsoUtil.getIsoX(x, y, tileWidth) - cellWidth/2;
          int quadY = (short)IsoUtil.getIsoY(x, y, tileHeight);
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u + cellWidth, v));
          data.put((short)(quadX + cellWidth));
          data.put((short)(quadY + cellHeight));
          data.put(getTexCoordScaledTexture(u + cellWidth, v + cellHeight));
          data.put((short)(quadX));
          data.put((short)(quadY + cellHeight));
          data.put(getTexCoordScaledTexture(u, v + cellHeight));
        } else {
          // tiny quad far off-screen
          int quadX = -30000;
          int quadY = -30000;
          int extra = 16;
          data.put((short)(quadX));
          data.put((short)(quadY - 1));
          data.put(getTexCoordScaledTexture(u, v));
          data.put((short)(quadX + 1));
          data.put((short)(quadY - 1));
          data.put(getTexCoordScaledTexture(u + extra, v));
          data.put((short)(quadX + 1));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u + extra, v + extra));
          data.put((short)(quadX));
          data.put((short)(quadY));
          data.put(getTexCoordScaledTexture(u, v + extra));
        }
      }
      data.flip();
      this.fogOfWarVertexBuffer.update(index*4*3*2, size*4*3*2);
    }
  }

  /**
   * Queues a sprite quad whose screen size equals its texture size. The fullness check runs before
   * the crop test, so a flush can happen even for a quad that is then dropped; culled quads take
   * no space.
   */
  private final void addTexItem(int x, int y, int u, int v, int width, int height) {
    if (this.dynamicVertexArrayIndex >= this.dynamicVertexArrayLength) {
      doRenderDynamic();
    }

    // skip items outside the crop area
    if (x > this.cropMaxX || y > this.cropMaxY || x + width < this.cropMinX || y + height < this.cropMinY) {
      return;
    }
    
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)x;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)y;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u, v);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(x + width);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)y;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u + width, v);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(x + width);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(y + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u + width, v + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)x;
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = (short)(y + height);
    this.dynamicVertexArray[this.dynamicVertexArrayIndex++] = getTexCoord(u, v + height);
  }

	/**
	 * Variant that stretches a w2 by h2 texture patch over a w by h screen area; the drag box uses
	 * it.
	 */
	private final void addTexItem(final int x, final int y, final int w, final int h, final int u, final int v, final int w2, final int h2) {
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
	 * Variant that mirrors the texture by swapping the u or v edges. It queues without a crop
	 * test.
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

	/**
	 * Draws the queued sprites with the next ring buffer and resets the queue; an empty queue
	 * draws nothing. Floats need 16 per 12 shorts, so 1536 shorts become 2048 floats. Uploads are
	 * 64 bytes per quad for floats and 24 for shorts.
	 */
	private void doRenderDynamic() {
		// each quad takes 12 shorts: 4 vertices of x, y and packed texture coordinates
		final int count = dynamicVertexArrayIndex / 12;
		if (count > 0) {
			final GLES20Buffer buffer = dynamicVertexBuffers[dynamicBufferIndex];
			if (useFloat) {
				final FloatBuffer floats = (FloatBuffer) buffer.getData();
				((Buffer) floats).position(0);
				((Buffer) floats).limit(dynamicVertexArrayIndex * 4 / 3);
				for (int i = 0; i < dynamicVertexArrayIndex; i++) {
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
			buffer.update(0, useFloat ? count * 64 : count * 24);

			final GL20 gl = Gdx.gl20;

			if (useFloat) {
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_FLOAT, false, 16, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_FLOAT, false, 16, 8);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			} else {
				gl.glVertexAttribPointer(prgPositionLoc, 2, GL20.GL_SHORT, false, 6, 0);
				gl.glEnableVertexAttribArray(prgPositionLoc);
				gl.glVertexAttribPointer(prgTexCoordLoc, 2, GL20.GL_UNSIGNED_BYTE, false, 6, 4);
				gl.glEnableVertexAttribArray(prgTexCoordLoc);
			}

			dynamicIndexBuffers[dynamicBufferIndex].bind();
			gl.glDrawElements(GL20.GL_TRIANGLES, count * 6, GL20.GL_UNSIGNED_SHORT, 0);

			gl.glDisableVertexAttribArray(prgPositionLoc);
			gl.glDisableVertexAttribArray(prgTexCoordLoc);

			dynamicBufferIndex = (dynamicBufferIndex + 1) % dynamicVertexBuffers.length;
			dynamicVertexArrayIndex = 0;
		}
	}

	// packs texture coordinates in 16 pixel steps into one short: low byte u, high byte v
	private final short getTexCoord(final int x, final int y) {
		// Example: u 1408, v 1104 gives 88 plus 69 times 256. Values are truncated to 16-pixel
		// steps and must stay below 4096 to fit a byte.
		return (short) (x / 16 + y / 16 * 0x100);
	}

	/**
	 * Writes one quad straight into a GL buffer's client data with the u/8 packing; quads off
	 * screen, or when the buffer has nothing left, are skipped.
	 */
	private final void addTexItemScaledTexture(final Buffer data,
			final int x, final int y, final int u, final int v, final int w, final int h) {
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
		// Packs u/8 in the low byte and v/8 in the high byte. Example: u 896, v 320 give 112 and
		// 40.
		return (short) ((x << 1) / 16 + ((y << 1) / 16 * 0x100));
	}

	@Override
	public void pause() {
		// Adds this session's seconds to the stored playing time, pauses the music, and disposes
		// the sprite, terrain, fog-of-war and selection buffers, both textures, the shader, the AI
		// overlay and the minimap.
		UserConfig.setPlayingTime(UserConfig.getPlayingTime() + (System.currentTimeMillis() - startTime) / 1000);
		musicPlayer.pause();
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
	 * Releases each game clip and nulls it, so a later call skips it. The four detail clips are
	 * released only with render details on, the condition under which create loads them.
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
		// Saves the world through the endeavor, closes any multiplayer connection, releases the
		// back key, and disposes the music and every clip, including those created at game over.
		endeavor.persistWorld(world);
		if (endeavor instanceof Multiplayer) {
			((Multiplayer) endeavor).exitConnection();
		}
		Gdx.input.setCatchBackKey(false);
		inputProcessor = null;
		musicPlayer.dispose();
		musicPlayer = null;
		disposeAudio();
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

package com.torteno.core.screen;

import com.badlogic.gdx.InputProcessor;
import com.noblemaster.lib.math.calculate.FastMath;
import com.noblemaster.lib.math.random.SeededRandom;
import com.torteno.core.control.Loader;
import com.torteno.core.control.ai.AI;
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
import com.torteno.core.graphic.sprite.SiteSpriteContainer;
import com.torteno.core.graphic.sprite.UnitSpriteContainer;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.element.CompList;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;
import com.torteno.core.render.GLES20Buffer;
import com.torteno.core.render.GLES20Program;
import com.torteno.core.render.GLES20Texture;
import com.torteno.core.render.ScreenRND;
import com.torteno.core.render.VectorRND;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.core.store.Endeavor;

/**
 * Screen for a running game. It holds the interaction mode, the unit selection, touch and pointer
 * tracking, the camera scale and translation, GL buffers, audio players and dialogs. The
 * constructor only stores the endeavor, so everything else starts at its Java default.
 */
public final class GameScreen extends Screen {

	/**
	 * Each mode says whether touch selection of units is active and whether the game is paused.
	 * Only the modes on the touch-active line below have select set, and none of them pauses.
	 */
	private static enum Mode {
		WARN(false, true), PICK(false, true), WAIT(false, true), INFO(false, true), INIT(false, true),
		NONE(true, false), VIEW(true, false), MOVE(true, false), MOVE_PATROL(true, false), SHOW(true, false), // touch active modes
		/**
		 * ENDS is the only mode that neither allows selection nor pauses, so the game keeps
		 * running while it is shown.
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

	private Endeavor endeavor;
	
	/**
	 * Threshold a touch must exceed before it counts as a scroll rather than a tap.
	 */
	private final int minScrollDistance = 25;
	private Mode mode;
	
	// units and touch events
	private UnitList selection;
	private UnitList selectionTemp;
	private int dragSelectX;
	private int dragSelectY;
	private boolean dragSelectActive;
	private Location locationTarget; // user target selected
	private boolean touchDouble;
	private UnitList touchUnits;
	private float touchX;
	private float touchY;
	private long touchTime;
	private boolean touchTimeEnabled;
	private final long touchTimeTrigger = 1000000000L; // 1'000'000'000 nano seconds = 1 second

	private int cropMinX, cropMinY;
	private int cropMaxX, cropMaxY;
	private long lastTime;
	private long startTime;

	private float scrollVelocityX, scrollVelocityY;
	private boolean scrollDecelerating;
	
	private float translationMinX;
	private float translationMaxX;
	
	private float aiTime;
	private int aiUpdates;

	private UnitSpriteContainer unitSprites;
	private SiteSpriteContainer siteSprites;
	
	private boolean ready;
	private Loader loader;

	private long incomeTime;
	private long lastTimeMillis;
	private float ended;
	private boolean timeNotify;
	private int renderIteration;
	private CompList renderCompsBase;
	private CompList renderCompsUnder;
	private CompList renderCompsUpper;
	private float nextUnderAttackTime;
	
	private MusicPlayer musicPlayer;
	private AudioPlayer audioTime;
	private long audioConstructingTime;
	private AudioPlayer[] audioOKs;
	private AudioPlayer audioIncome;
	private AudioPlayer audioInvalid;
	private AudioPlayer audioSquadReady, audioUnitReady, audioStructureReady, audioUnitConstructed, audioConstructing;
	private AudioPlayer audioUnitLost, audioStructureLost;
	private AudioPlayer audioStructureCaptured;
	private AudioPlayer audioFlagTaken, audioFlagLost;
	private AudioPlayer[] audioProjectiles; // to spread out several projectile sounds
	private AudioPlayer audioImpact;
	private AudioPlayer audioExplosion;
	private AudioPlayer audioUnderAttack;
	private SeededRandom audioRandom;
	private AudioPlayer audioMissionTerminated;
	private AudioPlayer audioDoneSong;
	private AudioPlayer audioDoneText;
	private AudioPlayer audioPlayerEliminated;
	
	private int worldWidth;
	private int worldHeight;

	private Minimap minimap;
	private VectorRND via; // temporary vector
	private Vector translation;
	private float translationX0;
	private float translationY0;
	
	private boolean lastPointerPressed;
	private boolean lastPointerActionDeselect;
	private boolean lastPointerActionTarget;
	private int pointerIndex;
	private int pointerX0; // for mouse scrolling
	private int pointerY0; // for mouse scrolling
	private int[] pointerXs;
	private int[] pointerYs;
	private long[] pointerTimes;
	
	private int lastKeyPressed;
	private boolean lastKeepSelected;
	
	private float scaleFactor;
	private float scaleFactorNew;

	/**
	 * Zoom steps of 0.5 between a minimum of 0.5 and a maximum of 1 leave exactly two scale
	 * levels, 0.5 and 1.0. Changing any one of these three values changes how many levels exist.
	 */
	private final float incScaleFactor = 0.5f;
	private final float minScaleFactor = 0.5f;
	private final float maxScaleFactor = 1f;
	
	private final int tileWidth = 128;
	private final int tileHeight = 64;
	/**
	 * Vertical screen size of one height unit, derived from the tile height: 64 / sqrt(2) is about
	 * 45.25, which rounds to 45. It follows tileHeight automatically, so changing the tile size
	 * rescales heights too.
	 */
	private final int tileFactorZ = FastMath.round(tileHeight / FastMath.sqrt(2));
	
	private short[] dynamicVertexArray;
	private int dynamicVertexArrayIndex;
	private int dynamicVertexArrayLength;
	
	private int dynamicBufferIndex;
	private GLES20Buffer[] dynamicVertexBuffers;
	private GLES20Buffer[] dynamicIndexBuffers;
	
	private GLES20Buffer exploreVertexBuffer;
	private GLES20Buffer exploreIndexBuffer;

	private GLES20Buffer terrainVertexBuffer;
	private GLES20Buffer terrainIndexBuffer;

	private GLES20Buffer selectionVertexBuffer;
	private GLES20Buffer selectionIndexBuffer;

	private GLES20Buffer fogOfWarVertexBuffer;
	private GLES20Buffer fogOfWarIndexBuffer;
	
	private GLES20Program program;
	private GLES20Texture textureTiles;
	private GLES20Texture textureUnits;

	private int prgMvpMatrixLoc;
	private int prgTranslateLoc;
	private int prgTexCoordLoc;
	private int prgPositionLoc;
	private int prgSamplerLoc;
	/**
	 * Declared as a short to match the short vertex array it is used alongside.
	 */
	private final short programTexCoordMultiplier = 16;
	
	private GFXLabel fpsLabel;
	private GFXLabel chatPanel;
	
	private ProgressDialog initDialog;
	private NationDialog pickDialog;
	private ProgressDialog waitDialog;
	private GameInfoDialog infoDialog;
	private CustomDialog warnDialog;
	private MenuDialog menuDialog;
	private EndsDialog endsDialog;
	private GameDoneDialog doneDialog;
	private CustomDialog redoDialog;
	private CustomDialog quitDialog;
	private ScreenRND gui;

	// game screen control panels
	private HudPanel hudPanel;
	private OverviewPanel overviewPanel;
	private UnitInfoPanel unitInfoPanel;
	private UnitHostPanel unitHostPanel;
	private UnitListPanel unitListPanel;
	private UnitFullPanel unitFullPanel;
	private TutorialPanel tutorialPanel;
	private SquadPanel squadPanel;

	private int[] dragMobilityCounts;
	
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

	private WorldListener worldListener;
	private World world;
	private AI[] ais;

	private Director director;
	/**
	 * Integer.MIN_VALUE serves as the "no coordinate" marker because it can never be a real screen
	 * position.
	 */
	private final int noTouchCoordinateAndroid = Integer.MIN_VALUE;
	private boolean useFloat;

	private InputProcessor inputProcessor;
	
	/**
	 * Eight packed ARGB colors, all with alpha 0xff. An index of 8 or higher into this table
	 * throws.
	 */
	private final int[] aiColors = new int[] { 0xffe00000, 0xff0000e0, 0xffe000e0, 0xffe0e000, 0xff00e000, 0xff00e0e0, 0xffe0e0e0, 0xff000000 };
	private float invalidEnded;
	private Unit invalidUnit; 
	private int invalidX, invalidY;
	private final float invalidDuration = 0.2f;
	private final float airOffset = 0.9f; // how much does an air unit fly above ground?
	
	private SeededRandom glintRandom; // random for dust and flares
	private long[] glintTimes;
	private int[] glintXs;
	private int[] glintYs;
	/**
	 * In nanoseconds, the same unit as touchTimeTrigger, so it must be compared with nanosecond
	 * timestamps and not with millisecond ones.
	 */
	private final long glintDuration = 1000000000L; // 1 second
	
	/**
	 * Only the endeavor is set here. The mode stays null until it is assigned elsewhere.
	 */
	public GameScreen(Endeavor endeavor) {
		this.endeavor = endeavor;
	}
}

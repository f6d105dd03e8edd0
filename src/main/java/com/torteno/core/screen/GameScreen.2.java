package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.noblemaster.lib.math.calculate.FastMath;
import com.noblemaster.lib.math.random.SeededRandom;
import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.MainApplication;
import com.torteno.core.config.MainConfig;
import com.torteno.core.config.SysConfig;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.IsoUtil;
import com.torteno.core.control.Loader;
import com.torteno.core.control.ai.AI;
import com.torteno.core.control.io.Director;
import com.torteno.core.graphic.CustomDialog;
import com.torteno.core.graphic.EndsDialog;
import com.torteno.core.graphic.GameDoneDialog;
import com.torteno.core.graphic.GameInfoDialog;
import com.torteno.core.graphic.HudPanel;
import com.torteno.core.graphic.LookAndFeel;
import com.torteno.core.graphic.MenuDialog;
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
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.WorldUpdater;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.CaptureFlagGoal;
import com.torteno.core.model.option.Goal;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.player.Stat;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Terrain;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.render.GFXLabel;
import com.torteno.core.render.GFXObject;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.core.store.Endeavor;
import com.torteno.core.store.impl.Campaign;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.core.store.impl.Skirmish;

public final class GameScreen extends Screen {
  /**
   * Mode flags: "select" lets a map tap select or command units; "paused" sends the pointer only
   * to the matching dialog and stops single-player AI and world updates. ENDS is neither, so the
   * world keeps running and the game-over block below keeps being checked until it switches to
   * DONE.
   */
  private static enum Mode {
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

    private Mode(boolean select, boolean paused) {
      this.select = select;
      this.paused = paused;
    }

    private boolean select;
    private boolean paused;

    public boolean isSelect() {
      return select;
    }

    public boolean isPaused() {
      return paused;
    }
  }

  private float aiTime;
  private int aiUpdates;
  private AI[] ais;
  private AudioPlayer audioDoneSong;
  private AudioPlayer audioDoneText;
  private AudioPlayer audioInvalid;
  private AudioPlayer audioMissionTerminated;
  private AudioPlayer[] audioOKs;
  private SeededRandom audioRandom;
  private AudioPlayer audioSquadReady;
  private AudioPlayer audioStructureReady;
  private AudioPlayer audioTime;
  private AudioPlayer audioUnitReady;
  private GFXLabel chatPanel;
  private Director director;
  private GameDoneDialog doneDialog;
  private GFXObject.Listener doneListener;
  private int[] dragMobilityCounts;
  private boolean dragSelectActive;
  private int dragSelectX;
  private int dragSelectY;
  private float ended;
  private EndsDialog endsDialog;
  private GFXLabel fpsLabel;
  private GFXObject.Listener hudListener;
  private HudPanel hudPanel;
  private GameInfoDialog infoDialog;
  private GFXObject.Listener infoListener;
  private ProgressDialog initDialog;
  private float invalidEnded;
  private Unit invalidUnit;
  private int invalidX;
  private int invalidY;
  private boolean lastKeepSelected;
  private int lastKeyPressed;
  private boolean lastPointerActionDeselect;
  private boolean lastPointerActionTarget;
  private boolean lastPointerPressed;
  private long lastTime;
  private long lastTimeMillis;
  private Loader loader;
  private MenuDialog menuDialog;
  private GFXObject.Listener menuListener;
  private Mode mode;
  private MusicPlayer musicPlayer;
  private GFXObject.Listener overviewListener;
  private OverviewPanel overviewPanel;
  private NationDialog pickDialog;
  private GFXObject.Listener pickListener;
  private int pointerIndex;
  private long[] pointerTimes;
  private int pointerX0;
  private int[] pointerXs;
  private int pointerY0;
  private int[] pointerYs;
  private CustomDialog quitDialog;
  private GFXObject.Listener quitListener;
  private boolean ready;
  private CustomDialog redoDialog;
  private GFXObject.Listener redoListener;
  private float scaleFactor;
  private boolean scrollDecelerating;
  private float scrollVelocityX;
  private float scrollVelocityY;
  private UnitList selection;
  private UnitList selectionTemp;
  private GFXObject.Listener squadListener;
  private SquadPanel squadPanel;
  private boolean timeNotify;
  private boolean touchDouble;
  private long touchTime;
  private boolean touchTimeEnabled;
  private UnitList touchUnits;
  private float touchX;
  private float touchY;
  private Vector translation;
  private float translationX0;
  private float translationY0;
  private TutorialPanel tutorialPanel;
  private GFXObject.Listener unitFullListener;
  private UnitFullPanel unitFullPanel;
  private GFXObject.Listener unitHostListener;
  private UnitHostPanel unitHostPanel;
  private GFXObject.Listener unitInfoListener;
  private UnitInfoPanel unitInfoPanel;
  private GFXObject.Listener unitListListener;
  private UnitListPanel unitListPanel;
  private ProgressDialog waitDialog;
  private CustomDialog warnDialog;
  private GFXObject.Listener warnListener;
  private World world;
  private WorldListener worldListener;
  private Endeavor endeavor;

  @Override
  public Screen update() {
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
    // time is built up from raw frame deltas in nanoseconds rather than read from a clock. All
    // thresholds below are in those units: 400000000 = 0.4 s double tap, 1000000000 = 1 s long
    // press, 160000000 = 160 ms swipe window. Example: dt 0.016 adds 16,000,000.
    long time = this.lastTime + (long)(1000000000 * dt);
    
    // find pointer location
    boolean pointer;
    boolean pointerActionTarget = true;
    boolean pointerActionUnload = false;
    boolean pointerActionDeselect = false;
    boolean keepSelected = false;
    Input input = Gdx.input;
    // With mouse control, hasInputTouch gives a plain press and hasInputTouchNext gives a target
    // press that keeps the selection. On the release frame neither is down, so the action flags
    // from the last pressed frame are carried over. The release handler then sees the same action
    // as the press.
    if (SysConfig.hasMouse()) {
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
        
        // Shift with something selected turns the next target into an unload of the selected
        // units' hosted units instead of a move.
        if (selection.size() > 0 && 
            (input.isKeyPressed(Input.Keys.SHIFT_LEFT) ||
            input.isKeyPressed(Input.Keys.SHIFT_RIGHT))) {
          pointerActionUnload = true;
        }
        
        pointerActionDeselect = false;
        
      } else {
        // Without mouse control, the second input means deselect. While it is held, box selection
        // is cancelled. On the frame after it is released, handleDeselect runs and pointer is
        // forced false for this frame.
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
    // pointerX/pointerY are screen pixels for the GUI panels. scaledPointerX/Y divide by this
    // screen's scaleFactor to give map-space pixels for camera and unit hits.
    int pointerX = FastMath.round(getInputX() * MainApplication.scaleFactor);
    int pointerY = FastMath.round(getInputY() * MainApplication.scaleFactor);
    // On a touch-only device with no press this frame or last frame, the position is meaningless.
    // It is set to Integer.MIN_VALUE so panels see no hover, and the stored history sample is
    // marked unusable for the swipe search.
    if (!pointer && !this.lastPointerPressed && !SysConfig.hasMouse()) {
      pointerX = Integer.MIN_VALUE;
      pointerY = Integer.MIN_VALUE;
    }
    
    // check / scale x /y
    int scaledPointerX = (int)(pointerX / scaleFactor);
    int scaledPointerY = (int)(pointerY / scaleFactor);
    
    // if tutorial is modal don't handle any underlying events
    if (!this.tutorialPanel.isModal()) {

      // moving means a tap should become a target: either the mode places moves, or Shift-unload
      // is active, and in both cases only for a target action.
      boolean moving = (isMoving() && pointerActionTarget) || 
                        (pointerActionUnload && pointerActionTarget);
      
      // check for touch actions?
      if (pointer) {
        if (!this.mode.isPaused()) {
          
          // track touch
          if (!lastPointerPressed) { // down
            pointerX0 = scaledPointerX;
            pointerY0 = scaledPointerY;
            translationX0 = translation.getX();
            translationY0 = translation.getY();
            
            touchTimeEnabled = true;
            // This is a double tap if the previous press began less than 0.4 s ago.
            touchDouble = time - touchTime < 400000000;
            touchTime = time;

            // With a selection, Shift marks unload, so Shift reaches here only with nothing
            // selected and starts a fresh box. Ctrl starts a box that adds to the current
            // selection.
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
            int dx = scaledPointerX - pointerX0;
            int dy = scaledPointerY - pointerY0;
            
            translateTo(translationX0 + dx, translationY0 + dy);
          }
          
          // pan map (tap on world map)
          boolean guiClicked = false;
          if (!dragSelectActive && this.overviewPanel.isShowMap()) {
            // The overview map uses GUI pixels. locX/locY are fractions of the terrain, and only
            // taps inside [0,1) on both axes count. Example: locX 0.5 on a 100-tile-wide terrain
            // centers the camera on tile column 50.
            float x = pointerX - overviewPanel.getX() - 22f - 110f;
            float y = pointerY - 10;
            float locX = IsoUtil.getLocX(x, y, 220, 110);
            float locY = IsoUtil.getLocY(x, y, 220, 110);
            if (locX >= 0f && locX < 1f && locY >= 0f && locY < 1f) {
              int locXScaled = (int)(this.world.getTerrain().getWidth() * locX);
              int locYScaled = (int)(this.world.getTerrain().getHeight() * locY);
              int w = getScreenWidth();
              int h = getScreenHeight();
              translateTo(w / 2 - IsoUtil.getIsoX(locXScaled, locYScaled, 128), 
                  h / 2 - IsoUtil.getIsoY(locXScaled, locYScaled, 64));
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
            float isoY = -translation.getY() + scaledPointerY;
            this.touchX = IsoUtil.getLocX(isoX, isoY, 128, 64);
            this.touchY = IsoUtil.getLocY(isoX, isoY, 128, 64);
            
            // find unit
            Unit touchUnit = null;
            // The hit test searches the 5x5 tiles around the touch. The nearest unit under 0.7
            // tiles wins. Fixed units of any owner are candidates. Mobile units count only if
            // enemy while a target is being placed, or own and not in AUTO mode.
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
                      // Air units are measured against the touch point shifted by +0.9 on both
                      // axes, so a plane is hit at that offset from its map location.
                      distance = location.distance(touchX + 0.9f, touchY + 0.9f);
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
            
            // A pointer within 25 scaled pixels of the press point on both axes is a tap. Once it
            // leaves that square, touchTimeEnabled is cleared for the rest of the press, so a long
            // press can't start after a drag.
            boolean minScroll = 
                FastMath.abs(scaledPointerX - pointerX0) < 25 &&
                FastMath.abs(scaledPointerY - pointerY0) < 25;

            // handle touch units (depends on drag select)
            touchUnits.clear();
            if (minScroll) { 
              if (!dragSelectActive) {

                // long touch engages drag select (not while moving)
                if (!moving && touchTimeEnabled && time > touchTime + 1000000000) {
                  dragSelectActive = true;
                  
                } else if (touchUnit != null) {
                  touchUnits.add(touchUnit);
                }
              }
              
            } else {
              // spoil long touches
              touchTimeEnabled = false;
            }
            // Box selection is also entered when a mouse without touch scroll drags past the tap
            // square. With mouse control and no Ctrl the selection is cleared every frame of the
            // drag. touchUnits is rebuilt from the box each frame.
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
              // Corners are sorted so sx0 <= sx1 and sy0 <= sy1 whatever the drag direction.
              // Subtracting translation moves them into the same iso pixel space as
              // IsoUtil.getIsoX/getIsoY of unit positions.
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
                // Candidates are own mobile units not sitting in a host (position unit is null)
                // and not of a limited-fuel type. Both passes must use the same filter, or the
                // counted winner won't match the units added.
                if (!unit.isFixed() && unit.getPosition().getUnit() == null &&
                    unit.getOwner() == player && !unit.getType().isLimitedFuel()) {
                  Position position = unit.getPosition();
                  int x = FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
                  int y = FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));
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
                  int x = FastMath.round(IsoUtil.getIsoX(position.getX(), position.getY(), 128));
                  int y = FastMath.round(IsoUtil.getIsoY(position.getX(), position.getY(), 64));
                  if (x >= sx0 && x <= sx1 && y >= sy0 && y <= sy1) {
                    this.touchUnits.add(unit);
                  }
                }
              }
            }
          }

        }
      } else {
        // Release after a drag of 25 px or more outside box selection is a swipe. The camera is
        // flung with the measured velocity instead of handling a tap.
        if (lastPointerPressed) {

          // map scrolled?
          if (!dragSelectActive &&
              (FastMath.abs(scaledPointerX - pointerX0) >= 25 || 
              FastMath.abs(scaledPointerY - pointerY0) >= 25)) {
            // release while scrolling map (swipe)
            if (!mode.isPaused()) {
              tutorialPanel.handle("MoveMap");
    
              // find the pointer sample closest to 160 ms ago
              scrollDecelerating = true;
              // pointerTimes/pointerXs/pointerYs form a ring buffer with one sample per frame. The
              // walk starts at the newest sample and goes back, picking the sample timed closest
              // to 160 ms ago. Samples holding the Integer.MIN_VALUE "no pointer" marker are
              // skipped. If none qualifies, index stays on the newest sample.
              long target = time - 160000000;
              long minDifference = Long.MAX_VALUE;
              int index = pointerIndex;
              for (int i = 0; i < pointerTimes.length; i++) {
                int temp = (pointerTimes.length + pointerIndex - i) % pointerTimes.length;
                long difference = FastMath.abs(target - pointerTimes[temp]);
                if (difference < minDifference && pointerXs[temp] != Integer.MIN_VALUE) {
                  index = temp;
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
            
            this.scrollDecelerating = false;
  
            boolean insidePanel = insidePanel(pointerX, pointerY);
            boolean emptyClicked = false;
            // A tap inside a panel, or on no unit outside the terrain, counts as an empty click
            // and issues no order.
            if (insidePanel || (touchUnits.size() == 0 && !this.world.getTerrain().isValid(touchX, touchY))) {
              emptyClicked = true;
  
            } else {
              if (moving) {
                boolean success;
                if (touchUnits.size() > 0) { // unit touched: target it
                  if (mode != Mode.MOVE_PATROL) {
                    
                    // player unload from this transport?
                    if (pointerActionUnload) {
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
                      if (selection.size() == 1) {
                        success = this.director.enterTarget(selection.get(0), touchUnits.get(0));
                      } else {
                        success = this.director.enterTarget(selection, touchUnits.get(0));
                      }
                    }
                    
                  } else {
                    // Patrol orders use only the first selected unit.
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
                // On success the selection stays only for a keep-selected press; otherwise the
                // mode shows the order and the squad toggle is dropped. On failure, two or more
                // selected are cleared, none resets to NONE, and a single unit stays selected in
                // VIEW. The invalid marker lasts 0.2 s of world time at the touched tile in iso
                // pixels.
                if (success) {
                  if (!keepSelected) {
                    changeMode(Mode.SHOW);
                    this.squadPanel.deselect();
                  }
                  audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                  
                } else {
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
                  this.invalidEnded = this.world.getTime() + 0.2f;
                  this.invalidUnit = touchUnits.size() > 0 ? touchUnits.get(0) : null;
                  this.invalidX = (int)IsoUtil.getIsoX(this.touchX, this.touchY, 128);
                  this.invalidY = (int)IsoUtil.getIsoY(this.touchX, this.touchY, 64);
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
                      // Double-click grows the selection by repeated passes. Each pass adds own
                      // units of the same type, not in a host and within 3 tiles of any selected
                      // unit, including ones added earlier in the same pass. It stops after a pass
                      // adds nothing. A chain of units each within 3 tiles of the next is
                      // therefore all selected. It ends because every addition grows the selection
                      // from a finite unit list.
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
                        this.invalidEnded = this.world.getTime() + 0.2f;
                        this.invalidUnit = null;
                        this.invalidX = (int)IsoUtil.getIsoX(touchX, touchY, 128);
                        this.invalidY = (int)IsoUtil.getIsoY(touchX, touchY, 64);
                      }
                      changeMode(Mode.SHOW);
                      
                    } else { // replace or add to selection
                      // Without Ctrl the touched units replace the selection. With Ctrl they are
                      // added, skipping ones already present.
                      if (!input.isKeyPressed(Input.Keys.CONTROL_LEFT) &&
                          !input.isKeyPressed(Input.Keys.CONTROL_RIGHT)) {
                        selection.clear();
                        selection.addAll(touchUnits);
                        
                      } else {
                        for (int i = 0; i < touchUnits.size(); i++) {
                          if (!selection.contains(touchUnits.get(i))) selection.add(touchUnits.get(i));
                        }
                      }
                      
                      // A toggled squad stays highlighted only if the selection equals the squad's
                      // units exactly. Both inclusion checks are needed to catch extras on either
                      // side.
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
                    this.audioInvalid.play();
                    this.invalidEnded = this.world.getTime() + 0.2f;
                    this.invalidUnit = touchUnits.size() > 0 ? touchUnits.get(0) : null;
                    this.invalidX = (int)IsoUtil.getIsoX(this.touchX, this.touchY, 128);
                    this.invalidY = (int)IsoUtil.getIsoY(this.touchX, this.touchY, 64);
                  }
                  
                } else {
                  
                  // (un)-rally structures
                  if (((SysConfig.hasMouse() && UserConfig.isMouseControl()) || mode == Mode.MOVE) && 
                      selection.size() > 0 && selection.get(0).isFixed() && pointerActionTarget) {
                    if (this.director.enterRally(selection.get(0), touchX, touchY)) {
                      audioOKs[audioRandom.nextInt(audioOKs.length)].play();
                    } else {
                      this.audioInvalid.play();
                      this.invalidEnded = this.world.getTime() + 0.2f;
                      this.invalidUnit = null;
                      this.invalidX = (int)IsoUtil.getIsoX(touchX, touchY, 128);
                      this.invalidY = (int)IsoUtil.getIsoY(touchX, touchY, 64);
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
              if (!moving || mode == Mode.SHOW) {
                this.tutorialPanel.handle("ClosePanel");
                this.selection.clear();
                this.squadPanel.deselect();
                changeMode(Mode.NONE);
                LookAndFeel.playAudioClick();
              }
            }
          }
          touchUnits.clear();
  
        } else { // pointer not pressed
          // update map scrolling
          if (this.scrollDecelerating) {
            // Coasting loses 2.64*30 = 79.2 px/s of speed per second, with direction kept. It
            // stops once speed is below one frame's loss. Example: 500 px/s at dt 1/30 drops by
            // 2.64 to 497.36.
            float reduction = 2.64f * (30f * dt);
            float t = FastMath.sqrt( scrollVelocityX * scrollVelocityX + scrollVelocityY * scrollVelocityY );
            if (t > reduction) {
              this.scrollVelocityX = this.scrollVelocityX - (reduction * this.scrollVelocityX) / t;
              this.scrollVelocityY = this.scrollVelocityY - (reduction * this.scrollVelocityY) / t;
              float dx = scrollVelocityX * dt;
              float dy = scrollVelocityY * dt;
              translateTo(translation.getX() + dx, translation.getY() + dy);
              
            } else {
              this.scrollDecelerating = false;
            }
          }
    
          // auto-scroll map if pointer at screen edges
          if (!this.mode.isPaused() && SysConfig.hasMouse()) {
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
    // timeLeft is world time minus the limit, so it runs from negative up to 0 and is clamped
    // there. The warning plays once, when fewer than 60 s remain. Example: limit 600, time 545
    // gives -55.
    if (goal.isTimeLimit()) {
      float timeLeft = this.world.getTime() - this.world.getGoal().getTimeLimit();
      if (timeLeft > -60 && !this.timeNotify) {
        this.timeNotify = true;
        this.audioTime.play();
      }
      if (timeLeft > 0) timeLeft = 0;
      hudPanel.setTime(timeLeft);
      
    } else if (goal instanceof CaptureFlagGoal) {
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
            // The option text is parsed as in the code: 'Z' at index 7, then from index 8 groups
            // of four digits XXYY, with each char minus 48 giving its digit value. Example: "0512"
            // is tile (5,12). A host unit targeting such a tile reports "MoveMobileHost".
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
          // The same four-digit groups start at index 1 when index 0 is 'Z'. A host unit standing
          // on such a tile reports "LandMobileHost".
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
                target.getUnit().getOwner() != player) {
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
      if (destroyedEnemyFixed) {
        // "MoveGroundToEnemyFixed" is also reported here, so that step counts even if the enemy
        // structures went without a tracked move.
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
      // For arrow options starting with 'A', with 'D' second the id at index 3 is always used.
      // Otherwise index 3 is used when nothing is selected or in SHOW, else index 7. The camera is
      // centered only when nothing is selected or in SHOW.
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
        
        // 'Z' reads tile XXYY from index 8 and adds 0.5 to point at the tile center. '1' to '5'
        // take the first unit that is, in order: own fixed, enemy fixed, mobile host, mobile
        // ground, neutral fixed. No match leaves (0,0).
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
        short dx = (short) ((translation.getX() + IsoUtil.getIsoX(posX, posY, 128)) * this.scaleFactor);
        short dy = (short) ((translation.getY() + IsoUtil.getIsoY(posX, posY, 64)) * this.scaleFactor);
        tutorialPanel.showArrow(dx, dy - 50);
        
      } else {
        tutorialPanel.hideArrow();
      }
    }
    
    // update panels with unit selection
    if (selection.size() > 0) {
      if (this.unitFullPanel.isVisible()) this.unitFullPanel.show(selection.get(0));
      if (this.unitHostPanel.isVisible()) this.unitHostPanel.show(selection.get(0));
      if (this.unitInfoPanel.isVisible()) this.unitInfoPanel.show(selection.get(0));
      if (this.unitListPanel.isVisible()) this.unitListPanel.show(selection, this.squadPanel.getToggleSelected());
    }
    if (squadPanel.isVisible()) this.squadPanel.update();

    // Pointer routing: a modal tutorial takes it alone, a paused mode gives it to its dialog, and
    // otherwise every panel receives it.
    if (this.tutorialPanel.isModal()) {
      this.tutorialPanel.handle(pointerX, pointerY, pointer);
      
    } else if (this.mode.isPaused()) {
      if (this.mode == Mode.MENU) {
        this.menuDialog.fire(this.menuListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.WARN) {
        this.warnDialog.fire(this.warnListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.PICK) {
        // PICK is handled as multiplayer only; the cast fails for any other endeavor.
        this.pickDialog.set(this.director.getWorld().getPlayers(), 
            ((Multiplayer)this.endeavor).getClient().usernames());
        this.pickDialog.fire(this.pickListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.WAIT) {
        // Before ready, WAIT is waiting for a player assignment, and then it centers on that
        // player and shows INFO. After ready it waits for peers, with the HUD still live and a
        // connected/total count.
        if (!this.ready) {
          if (this.director.getPlayer() != null) {
            center(this.director.getPlayer());
            changeMode(Mode.INFO);
          } else {
            this.waitDialog.setText(Translator.getString("JoiningGame[i18n]: Joining Game..."));
          }
          
        } else {
          this.hudPanel.fire(this.hudListener, pointerX, pointerY, pointer);
          this.waitDialog.setText(
              Translator.getString("WaitingForPlayers[i18n]: Waiting for Players...") + " (" + 
                  ((Multiplayer)this.endeavor).getClient().connected() + "/" + this.director.getWorld().getPlayers().size() + ")");
        }
        
      } else if (this.mode == Mode.INFO) {
        this.infoDialog.fire(this.infoListener, pointerX, pointerY, pointer);
        
      } else if (this.mode == Mode.INIT) {
        // Once the loader finishes, the game is ready. A hosting player sets up the server world,
        // then the client sends.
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
          // Progress is a fraction, shown truncated. Example: 0.427 gives "42%".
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
        // Keys are edge-triggered through lastKeyPressed, so holding a key fires its action once.
        // It resets to -1 only when no action key is down. Squad keys win over other action keys;
        // Shift makes squad i, Ctrl adds to it, and a plain press toggles it.
        boolean actionKeySelectSquadPressed = false;
        int[] actionKeySelectSquad = UserConfig.getActionKeySelectSquad();
        for (int i = 0; i < actionKeySelectSquad.length; i++) {
          if (Gdx.input.isKeyPressed(actionKeySelectSquad[i])) {
            actionKeySelectSquadPressed = true;
            if (lastKeyPressed != actionKeySelectSquad[i]) {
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
      // A dead connection leaves at once with a disconnect message, and nothing below runs this
      // frame.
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
      // The AI budget is 30 updates per second of unpaused time, round-robin over ais, with at
      // most one update per frame. Example: after 1 s aiTime*30 = 30, so at 60 fps about every
      // second frame runs one AI. Below 30 fps the count falls behind and doesn't catch up.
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
      // This runs only once per game. It switches to DONE, which is paused, so the surrounding
      // condition fails from then on and the stats aren't added twice.
      if (this.ended < this.world.getTime() - 7.0f) {
        // total up stats
        Stat stat = this.director.getPlayer().getStat();
        // The match stats are added to the stored running totals before
        // handleSuccess/handleFailure, so those calls receive the totals including this game.
        Stat playingStat = UserConfig.getPlayingStat();
        playingStat.setUnitsDestroyed(playingStat.getUnitsDestroyed() + stat.getUnitsDestroyed());
        playingStat.setUnitsLost(playingStat.getUnitsLost() + stat.getUnitsLost());
        playingStat.setDamageInflicted(playingStat.getDamageInflicted() + stat.getDamageInflicted());
        playingStat.setDamageReceived(playingStat.getDamageReceived() + stat.getDamageReceived());
        playingStat.setBasesCaptured(playingStat.getBasesCaptured() + stat.getBasesCaptured());
        playingStat.setBasesLost(playingStat.getBasesLost() + stat.getBasesLost());
        UserConfig.setPlayingStat(playingStat);
        
        disposeAudio();
        
        // build dialog message
        String title;
        String text;
        
        // Victory needs the goal to have ended with this player among the victors. A dead player,
        // or an ended goal with other victors, counts as defeat.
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
        // ended equal to Float.MAX_VALUE means the end sequence hasn't started yet. This first
        // pass records the world time and shows the ENDS dialog. Because ENDS isn't paused, the
        // branch above takes over 7 seconds of world time later.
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
    
    // Returns null to stay on this screen. EXIT goes back to the screen matching the endeavor
    // type. LOAD goes to the multiplayer screen or the load screen.
    return this.mode == Mode.EXIT ? 
        (this.endeavor instanceof Campaign ? new CampaignScreen() : 
          (this.endeavor instanceof Skirmish ? new CreateScreen((Skirmish)this.endeavor) : 
            (this.endeavor instanceof Multiplayer ? new MultiplayerScreen() : new MenuScreen()))) : 
        (this.mode == Mode.LOAD ? 
            (this.endeavor instanceof Multiplayer ? new MultiplayerScreen() :
            new LoadScreen(this.endeavor, true)) : null);
  }
}

package com.torteno.core.screen;
import com.noblemaster.lib.base.log.Log;
import com.noblemaster.lib.math.random.SeededRandom;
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
import com.torteno.core.graphic.UnitFullPanel;
import com.torteno.core.graphic.UnitHostPanel;
import com.torteno.core.graphic.UnitInfoPanel;
import com.torteno.core.graphic.UnitListPanel;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Mobility;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.element.UnitType;
import com.torteno.core.model.option.EscortGoal;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.Squad;
import com.torteno.core.model.terrain.Position;
import com.torteno.core.model.terrain.Vector;
import com.torteno.core.sound.AudioPlayer;

public final class GameScreen extends Screen {

	/**
	 * Each mode carries two flags. Select means map selection and move orders are active. Paused
	 * marks the modes whose dialog covers the game. ENDS is the only mode with neither flag set.
	 */
	private enum Mode {
		WARN     (false, true), // show warning
		PICK     (false, true), // show setup country
		WAIT     (false, true), // show waiting for game to start
		INFO     (false, true), // show info out-game
		INIT     (false, true), // show initializing squads
		NONE     (true, false), // nothing selected
		VIEW     (true, false), // units shown, but not yet selected
		MOVE     (true, false), // moving units to location
		MOVE_PATROL(true, false), // moving units to location and then patrol back
		SHOW     (true, false), // showing in game
		MENU     (false, true), // showing in game menu
		ENDS     (false, false), // showing end scenario
		DONE     (false, true), // game done
		REDO     (false, true), // redo dialog
		QUIT     (false, true), // quit dialog
		LOAD     (false, true), // load dialog
		EXIT     (false, true); // exit app
		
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
	private Minimap minimap;
	private UnitFullPanel unitFullPanel;
	private UnitHostPanel unitHostPanel;
	private UnitInfoPanel unitInfoPanel;
	private UnitListPanel unitListPanel;
	private OverviewPanel overviewPanel;
	private SquadPanel squadPanel;
	private HudPanel hudPanel;
	private Director director;
	private UnitList selection;
	
	private ProgressDialog initDialog;
	private ProgressDialog waitDialog;
	private NationDialog pickDialog;
	private GameInfoDialog infoDialog;
	private CustomDialog warnDialog;
	private MenuDialog menuDialog;
	private EndsDialog endsDialog;
	private GameDoneDialog doneDialog;
	private CustomDialog redoDialog;
	private CustomDialog quitDialog;
	
	private AudioPlayer[] audioOKs;
	private AudioPlayer audioSquadReady;
	private SeededRandom audioRandom;
	
	private Mode mode;
	private boolean lastPointerPressed;
	private UnitList touchUnits;
	private float scaleFactor;
	private Vector translation;
	private float translationMinX;
	private float translationMaxX;
	private int worldHeight;
	
	private boolean dragSelectActive;
	
	/**
	 * True only if the selection is non-empty and its first unit is not fixed. On top of that, the
	 * mode must be MOVE or MOVE_PATROL, or VIEW with the director accepting the current target. In
	 * VIEW, one unit uses the single-unit check and several units use the list check.
	 */
	private boolean isMoving() {
		return selection.size() > 0 && !selection.get(0).isFixed() && (mode == Mode.MOVE || mode == Mode.MOVE_PATROL || 
				(mode == Mode.VIEW && ((selection.size() == 1 && director.checkTarget(selection.get(0))) || 
				(selection.size() > 1 && director.checkTarget(selection)))));
	}

	/**
	 * The squad panel is always hit-tested, even when it is hidden. The other panels count only
	 * while visible.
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
	 * Every unit panel and dialog is hidden first, so only the dialog of the new mode ends up
	 * showing. HUD, squad panel and minimap change only in WARN, PICK and INFO; all other modes
	 * keep their previous visibility.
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

			// VIEW requires a non-empty selection, because get(0) runs before any size check.
			case VIEW:
				// units shown, but not yet selected
				Unit unit = selection.get(0);
				// Two or more units use the list panel. A single unit uses the full panel if its
				// type is fixed, the host panel if it can carry units, and the info panel
				// otherwise.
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

			// An unknown mode is logged but is still stored as the current mode.
			default: {
				Log.err("Mode not implemented: " + mode);
			}
		}
		
		this.mode = mode;
	}

	private void handleSquadSelection(int id) {
		// An id of -1 means deselect everything, and drag selection is re-enabled.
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
			// Tapping the squad that is already toggled centers the view on its units' average
			// position. For example, units at (2,4) and (4,8) center on (3,6).
			if (this.squadPanel.getToggleSelected() == id) {
				// squad selected, center
				UnitList units = squad.getUnits();
				// Skipping empty squads avoids dividing by zero.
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
	 * One unit goes through the single-unit overload and several go through the list overload. The
	 * selection is cleared afterward either way.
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
	
	private void handlePatrol() {
		// Only one movable unit can patrol. Re-entering MOVE_PATROL is ignored, so the click sound
		// does not repeat.
		if (selection.size() == 1 && !selection.get(0).isFixed() && mode != Mode.MOVE_PATROL) {
			changeMode(Mode.MOVE_PATROL);
			LookAndFeel.playAudioClick();
		}
	}
	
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
	
	private void handleGroupAdd(int id) {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			Player player = this.director.getPlayer();
			Squad squad = player.getSquads().find(id);
			// Only units with the same mobility as the squad's first unit may join. For an empty
			// squad, the whole selection enters it unfiltered.
			if (squad.getUnits().size() > 0) {
				// filter by mobile
				Mobility mobility = squad.getUnits().get(0).getType().getMobility();
				// The index advances only when a unit is kept. Removing a unit shifts the next one
				// into the same slot.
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
	
	private void handleGroup() {
		if (selection.size() > 0 && !selection.get(0).isFixed()) {
			this.director.enterSquad(selection);
			this.squadPanel.deselect();
			this.selection.clear();
			changeMode(Mode.NONE);
			this.audioOKs[this.audioRandom.nextInt(this.audioOKs.length)].play();
		}
	}
	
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

	private void handleDeselect() {
		this.selection.clear();
		this.squadPanel.deselect();
		// A paused mode keeps its dialog open. Only selection and touch state are reset.
		if (!mode.isPaused()) {
			changeMode(Mode.NONE);
		}
		this.lastPointerPressed = false;
		this.touchUnits.clear();
	}
	
	private void center(Player player) {
		Unit focus = null;
		// An escort goal prefers one of our trucks, and falls back to the first unit we own.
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
					} else if (!focus.isFixed() || (!focus.isCommando() && unit.isCommando())) {
						focus = unit;
					}
				}
			}
		}
		
		// center
		center(focus);
	}
	
	private void center(Unit unit) {
		int w = getScreenWidth();
		int h = getScreenHeight();
		if (unit != null) {
			// center on unit
			Position position = unit.getPosition();
			// Tiles are 128 wide and 64 high in isometric space. (w/2)/scaleFactor turns half the
			// screen into world units. For example, w=1024 at scale 2 gives 256, minus the unit's
			// iso X. w/2 is integer division, so an odd width drops half a pixel.
			translateTo(((w/2)/this.scaleFactor - IsoUtil.getIsoX(position.getX(), position.getY(), 128)), 
					(h/2)/this.scaleFactor - IsoUtil.getIsoY(position.getX(), position.getY(), 64));
		} else {
			// display over map
			translateTo((w/2)/this.scaleFactor, 0);
		}
	}
	
	private void center(float x, float y) {
		int w = getScreenWidth();
		int h = getScreenHeight();
		translateTo(((w/2)/this.scaleFactor - IsoUtil.getIsoX(x, y, 128)), 
				   (h/2)/this.scaleFactor - IsoUtil.getIsoY(x, y, 64));
	}
	
	private void translateTo(float x, float y) {
		int w = getScreenWidth();
		
		// limits
		if (x < this.translationMinX) x = this.translationMinX;
		else if (x > this.translationMaxX) x = this.translationMaxX;

		// Slope 64/128 = 0.5 follows the diamond map's edges. For a given x, y is kept between x/2
		// - worldHeight and x/2.
		if (y < x*64.0f/128.0f - this.worldHeight)
			y = x*64.0f/128.0f - this.worldHeight;
		else if (y > x*64.0f/128.0f)
			y = x*64.0f/128.0f;

		// The second clamp uses the opposite diagonal, measured from the screen width. It runs
		// last, so it wins when the two ranges conflict. For example, x=200 and w=1000 give
		// -(200-1000)/2 = 400, so y falls in [400 - worldHeight, 400].
		if (y < (x-w)*-64.0f/128.0f - this.worldHeight)
			y = (x-w)*-64.0f/128.0f - this.worldHeight;
		else if (y > (x-w)*-64.0f/128.0f)
			y = (x-w)*-64.0f/128.0f;
		
		// translate
		this.translation.setX(x);
		this.translation.setY(y);
		
		// The minimap gets the clamped translation, truncated to whole units.
		this.minimap.setViewportX((int)x);
		this.minimap.setViewportY((int)y);
	}
}

package com.torteno.core.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.noblemaster.lib.base.app.FilePointer;
import com.noblemaster.lib.math.random.SeededRandom;
import com.torteno.core.config.MainConfig;
import com.torteno.core.config.UserConfig;
import com.torteno.core.control.Loader;
import com.torteno.core.control.ai.AI;
import com.torteno.core.control.io.Director;
import com.torteno.core.control.io.DirectorAction;
import com.torteno.core.control.io.DirectorLocal;
import com.torteno.core.graphic.LookAndFeel;
import com.torteno.core.graphic.OverviewPanel;
import com.torteno.core.graphic.SquadPanel;
import com.torteno.core.graphic.TutorialPanel;
import com.torteno.core.graphic.sprite.SiteSpriteContainer;
import com.torteno.core.graphic.sprite.UnitSpriteContainer;
import com.torteno.core.model.World;
import com.torteno.core.model.WorldListener;
import com.torteno.core.model.element.Projectile;
import com.torteno.core.model.element.ProjectileType;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.element.UnitList;
import com.torteno.core.model.option.EscortGoal;
import com.torteno.core.model.player.Player;
import com.torteno.core.model.player.PlayerList;
import com.torteno.core.model.player.PlayerType;
import com.torteno.core.model.terrain.Location;
import com.torteno.core.sound.AudioPlayer;
import com.torteno.core.sound.MusicPlayer;
import com.torteno.core.store.Endeavor;
import com.torteno.core.store.impl.Multiplayer;
import com.torteno.core.store.impl.Tutorial;
import com.torteno.core.transfer.WorldGraphicIO;
import java.util.ArrayList;
import java.util.List;

public final class GameScreen extends Screen {

	/**
	 * Each mode fixes whether units can be selected and whether the game is paused.
	 */
	private enum Mode {
		WARN(false, true), PICK(false, true), WAIT(false, true), INFO(false, true),
		INIT(false, true),
		/**
		 * ENDS is the only mode that neither allows selection nor pauses.
		 */
		NONE(true, false), VIEW(true, false), MOVE(true, false), MOVE_PATROL(true, false), SHOW(true, false), MENU(false, true), ENDS(false, false), DONE(false, true), REDO(false, true), QUIT(false, true), LOAD(false, true), EXIT(false, true);
		
		private boolean select;
		private boolean paused;
		
		private Mode(boolean select, boolean paused) {
			this.select = select;
			this.paused = paused;
		}
		
		public boolean isSelect() {
			return select;
		}
		
		public boolean isPaused() {
			return paused;
		}
		
	};

	private InputProcessor inputProcessor;

	private boolean ready;
	private Loader loader;
	
	private Endeavor endeavor;
    private World world;
    private WorldListener worldListener;
    private Location locationTarget;
    
    private SiteSpriteContainer siteSprites;
    private UnitSpriteContainer unitSprites;
    
	private MusicPlayer musicPlayer;
	private boolean timeNotify;
	private SeededRandom audioRandom;
	private AudioPlayer audioTime;
	private AudioPlayer audioUnitReady;
	private AudioPlayer audioConstructing;
	private long audioConstructingTime;
	private AudioPlayer audioUnitConstructed;
	private AudioPlayer audioStructureReady;
	private AudioPlayer audioSquadReady;
	private AudioPlayer[] audioOKs;
	private AudioPlayer audioInvalid;
	private AudioPlayer audioStructureLost;
	private float nextUnderAttackTime;
	private AudioPlayer[] audioProjectiles;
	private AudioPlayer audioImpact;
	private AudioPlayer audioExplosion;
	private AudioPlayer audioStructureCaptured;
	private AudioPlayer audioFlagLost;
	private AudioPlayer audioFlagTaken;
	private AudioPlayer audioUnderAttack;
	private AudioPlayer audioPlayerEliminated;
	private AudioPlayer audioUnitLost;
	private AudioPlayer audioIncome;
	
	private float invalidEnded;
	
    private OverviewPanel overviewPanel;
    private SquadPanel squadPanel;
    private TutorialPanel tutorialPanel;
    
    private float scaleFactorNew;
    private float scaleFactor;
    private int renderIteration;
    
    
    private UnitList selection;
    private UnitList selectionTemp;
    
    private AI[] ais;
    private float aiTime;
    private int aiUpdates;
    
    private Director director;
    private Mode mode;
    
    // time values
    private float ended;
    private long lastTime;
    private long lastTimeMillis;
    private long incomeTime;
    
    private UnitList touchUnits = null;
    private long touchTime;
    private boolean touchDouble;
    
    
    @Override
	public void create() {
    	scaleFactorNew = 1f;
    	scaleFactor = scaleFactorNew;
		renderIteration = 0;		
    	    	    	
    	// The previous processor stays first, so this handler only sees events it did not consume.
    	inputProcessor = new InputMultiplexer(Gdx.input.getInputProcessor(), new InputProcessor() {
					@Override
					public boolean keyDown(int keycode) {
						boolean ret;
						
						// back (4) or escape (131) opens the menu
						if (keycode == 4 || 
								keycode == 131) {
							LookAndFeel.playAudioClick();
							// The selection is dropped both in the list and in the squad panel
							// before the menu opens.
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
					public boolean scrolled(int amount) {
						// Scales from the applied scaleFactor, not the pending scaleFactorNew, so
						// several events before it is applied all start from the same base. At 1.0
						// one step in gives 0.96; one step out gives 1.04, clamped to 1.
						float s = scaleFactor * (1f - amount * 0.04f);
						if (s < 0.5f) {
							s = 0.5f;
						} else if (s > 1f) {
							s = 1f;
						}
						scaleFactorNew = s;
						
						// The zoom buttons are disabled exactly at the limits of the 0.5 to 1
						// range.
						overviewPanel.setZoomDecEnabled(s > 0.5f);
						overviewPanel.setZoomIncEnabled(s < 1f);
						
						return true;
					}			
	    	}
		);
    	Gdx.input.setInputProcessor(inputProcessor);
    	// Lets the back key reach keyDown as keycode 4 instead of leaving the app.
    	Gdx.input.setCatchBackKey(true);
    	
    	// events
    	ended = Float.MAX_VALUE;
    	
    	// load the world
    	world = endeavor.getWorld();
    	
    	// NOTIFICATIONS    			
		// listen to events        			
    	worldListener = new WorldListener() {
			public void handlePlayerEliminated(Player player) {
				// Only announced while at least two players are still alive.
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
					// nextUnderAttackTime starts at 0, so the first hit warns at once; later
					// warnings wait 6 world-time units.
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
					// Indexed by ordinal, matching audioProjectiles, which is built in
					// ProjectileType.values() order.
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
				// The income time is recorded on every income event, even when no sound plays.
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
			// Only an EscortGoal sets a primary target; otherwise locationTarget stays null.
			locationTarget = ((EscortGoal) world.getGoal()).getTarget();
		}
		
		// map look and feel
        siteSprites = WorldGraphicIO.readSiteSpriteContainer(world.getSetup());
    	unitSprites = WorldGraphicIO.readUnitSpriteContainer(
    			world.getSetup());
        
        // media
    	{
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
    	// Long.MIN_VALUE marks that no construction sound has played yet.
    	audioConstructingTime = Long.MIN_VALUE;
    	audioUnitConstructed = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_unit_constructed.wav"));

    	audioStructureReady = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_structure_ready.wav"));
    	audioSquadReady = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_squad_ready.wav"));

    	boolean goodOK = true;
    	
    	if (goodOK) {
    		// Six variants, audio_ok_0 to audio_ok_5.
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
		audioProjectiles = new AudioPlayer[ProjectileType.values().length];
		for (int i = 0; i < audioProjectiles.length; i++) {
    		// The file name comes from the type tag in lower case, one file per projectile type.
    		audioProjectiles[i] = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_projectile_" + ProjectileType.values()[i].getTag().toLowerCase() + ".wav"));
		}
		audioImpact = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_impact.wav"));
		audioExplosion = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_explosion.wav"));
    	audioStructureCaptured = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_structure_captured.wav"));
		audioFlagLost = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_flag_lost.wav"));
		audioFlagTaken = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_flag_taken.wav"));    	
		// These four players exist only when render details are on; every play() on them below
		// sits behind the same check.
		if (UserConfig.isRenderDetails()) {
    		audioUnderAttack = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_under_attack.wav"));
			audioPlayerEliminated = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_player_eliminated.wav"));
			audioUnitLost = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_unit_lost.wav"));
			audioIncome = new AudioPlayer(MainConfig.getAccess().pathAssets(MainConfig.getShared() + "audio_income.wav"));
		}
	            
        // start world?
        if (endeavor instanceof Multiplayer) {
        	// In multiplayer no AIs are created here; actions go through the client.
        	director = new DirectorAction(((Multiplayer) endeavor).getClient());
        } else {
        	// create AIs for each player but local player
        	{
				PlayerList players = world.getPlayers();
				// Sized for exactly one HUMAN player, who gets the director while every other
				// player gets an AI. With 4 players there are 3 AI slots, so a second HUMAN would
				// overflow the array and no HUMAN would leave director null.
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
	        tutorialPanel = new TutorialPanel(MainConfig.getTutorial(), LookAndFeel.getGUIFont(), LookAndFeel.getTutorialPatch(), LookAndFeel.getTutorialButton(), LookAndFeel.getTutorialArrow());
        } else {
        	// A non-tutorial game still gets an empty panel, so tutorialPanel is never null.
        	tutorialPanel = new TutorialPanel();
        }
    	
        // create data
    	selection = new UnitList(64);
    	selectionTemp = new UnitList(64);
    	touchUnits = new UnitList(64);
		// Long.MIN_VALUE marks that no earlier touch exists for a double-tap check.
		touchTime = Long.MIN_VALUE;
		touchDouble = false;
		
		invalidEnded = 0f;
    	
                
        // what to do next
        if (director.getPlayer() == null) {
        	// spectator/estimator?
        	if (((Multiplayer) endeavor).getServer() != null && !((Multiplayer) endeavor).getServer().getMatch().isExternalOpen()) { 
        		// A spectator gets a warning when the server's match is not open to external
        		// players, otherwise goes straight to picking.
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
    	// Nanoseconds to milliseconds: 2,500,000 ns gives 2 ms; here both start at 0.
    	lastTimeMillis = lastTime / 1000000;
    }
}

/*
 * Adds a hold-the-flag win on top of the base goal, built with no time limit so only Goal's
 * last-side-standing rule still applies. captureTime is written through setCaptureTime. update
 * ends the game for the flag's current owner once captureDuration seconds have passed since that
 * time.
 */
package com.torteno.core.model.option;

import com.noblemaster.lib.text.translate.Translator;
import com.torteno.core.model.World;
import com.torteno.core.model.element.Unit;
import com.torteno.core.model.player.Player;

/**
 * Whoever holds the flag unit for the capture duration wins.
 */
public final strictfp class CaptureFlagGoal extends Goal {

	private static final long serialVersionUID = 1L;

	private final Unit captureUnit;

	private final float captureDuration;

	private float captureTime;

	public CaptureFlagGoal(Unit captureUnit, float captureDuration) {
		super(0);
		this.captureUnit = captureUnit;
		this.captureDuration = captureDuration;
	}

	/** The flag unit; its owner is null while nobody holds it. */
	public final Unit getCaptureUnit() {
		return captureUnit;
	}

	/** Seconds the flag must be held. */
	public final float getCaptureDuration() {
		return captureDuration;
	}

	/** World time of the last capture. */
	public final float getCaptureTime() {
		return captureTime;
	}

	public final void setCaptureTime(float captureTime) {
		this.captureTime = captureTime;
	}

	@Override
	public final String getDescription(Player player) {
		return Translator.getString("GoalFlag[i18n]: Capture the flag and hold it for {0} seconds.", String.valueOf((int)captureDuration));
	}

	@Override
	public final void update(World world) {
		super.update(world);
		// With a duration of 60 and a capture at time 100, the owner wins at time 160 or later.
		// super.update runs first, so a game already decided by elimination is not overwritten.
		if (!hasEnded() && captureUnit.getOwner() != null && world.getTime() - captureTime >= captureDuration) {
			end(world, captureUnit.getOwner());
		}
	}

}

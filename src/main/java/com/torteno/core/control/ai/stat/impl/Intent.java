/*
 * Holds one intent type, its current target location and the groups working on it. AI creates one
 * intent per type in declaration order and pairs them with plans by index, so reordering Type
 * changes which plan drives which intent.
 */
package com.torteno.core.control.ai.stat.impl;

import com.torteno.core.model.terrain.Location;

/**
 * Something the AI wants done, with its target and the groups that carry it out.
 */
public final strictfp class Intent {

    /**
     * The kinds of intent, with the abbreviations the AI overlay shows.
     */
    public enum Type {
        /** Take neutral or enemy fixed units with capturers. */
        CAPTURE("CAP"),
        /** Attack the most hostile spot, else the nearest enemy fixed unit. */
        ATTACK("ATK");

        private String abbreviation;

        private Type(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        public final String getAbbreviation() {
            return abbreviation;
        }
    }

    private Type type;
    /**
     * Plans store either the first group's target Position or a chart spot here.
     */
    private Location target;
    /**
     * Created with the intent and never replaced, so plans add and remove groups in the returned
     * list itself.
     */
    private GroupList groups = new GroupList();


    public Intent(Type type) {
        this.type = type;
    }


    public final Type getType() {
        return type;
    }

    /**
     * The target, null if none.
     */
    public final Location getTarget() {
        return target;
    }

    public final void setTarget(Location target) {
        this.target = target;
    }

    public final GroupList getGroups() {
        return groups;
    }
}

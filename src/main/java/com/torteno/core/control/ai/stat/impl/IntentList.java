/*
 * Searches the intents in order, and each intent's groups in order, for the first group whose
 * units contain the unit, so a unit listed in several groups yields the earliest one found.
 */
package com.torteno.core.control.ai.stat.impl;

import java.util.ArrayList;

import com.torteno.core.model.element.Unit;

/**
 * A list of intents.
 */
public final strictfp class IntentList extends ArrayList<Intent> {

    /**
     * Returns the group of any intent that holds the unit, or null if none.
     */
    public final Group getGroup(Unit unit) {
        for (int i = 0; i < size(); i++) {
            GroupList groups = get(i).getGroups();
            for (int k = 0; k < groups.size(); k++) {
                if (groups.get(k).getUnits().contains(unit)) {
                    return groups.get(k);
                }
            }
        }
        return null;
    }
}

package com.torteno.core.control.ai.stat.impl;

import java.util.ArrayList;

/**
 * A list of groups.
 */
public final strictfp class GroupList extends ArrayList<Group> {
}

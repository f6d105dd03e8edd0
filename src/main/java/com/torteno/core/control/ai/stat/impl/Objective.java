/*
 * Lists four unit objectives: wait, move, load into, unload.
 */
package com.torteno.core.control.ai.stat.impl;

public enum Objective {
    WAIT_FOR_ORDERS,
    MOVE_TO_POSITION,
    LOAD_INTO_HOST,
    UNLOAD_FROM_HOST,
}

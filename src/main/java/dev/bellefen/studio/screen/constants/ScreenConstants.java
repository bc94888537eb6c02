/*
 * Three fixed int state codes, shared as public static final constants.
 */
package dev.bellefen.studio.screen.constants;

public final class ScreenConstants {
    public static final int STATE_ONE = -1871161057;
    public static final int STATE_TWO = -241730547;
    public static final int STATE_THREE = -324054354;
}

package app.core;

import it.claudio.chimera.virtual.volume.R;

/**
 * Ids of the 16 level slots (levels 0..15) in the notification and widget bar layouts.
 */
public final class BarResIds {

    // Image of each level slot, clickable.
    public static final int[] levelImageIds = {
            R.id.level_0, R.id.level_1, R.id.level_2, R.id.level_3,
            R.id.level_4, R.id.level_5, R.id.level_6, R.id.level_7,
            R.id.level_8, R.id.level_9, R.id.level_10, R.id.level_11,
            R.id.level_12, R.id.level_13, R.id.level_14, R.id.level_15
    };

    // Box around each level slot, hidden above the stream maximum.
    public static final int[] levelViewIds = {
            R.id.level_box_0, R.id.level_box_1, R.id.level_box_2, R.id.level_box_3,
            R.id.level_box_4, R.id.level_box_5, R.id.level_box_6, R.id.level_box_7,
            R.id.level_box_8, R.id.level_box_9, R.id.level_box_10, R.id.level_box_11,
            R.id.level_box_12, R.id.level_box_13, R.id.level_box_14, R.id.level_box_15
    };

    // The widget bar uses the same ids.
    public static final int[] barIds = levelImageIds;
    /**
     * These are aliases, not copies: barIds is the same array as levelImageIds, and barLayoutIds
     * is the same as levelViewIds. Writing an element changes both names. Index i is level i.
     */
    public static final int[] barLayoutIds = levelViewIds;
}

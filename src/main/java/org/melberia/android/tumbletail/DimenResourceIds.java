/*
 * Holds dimension resource ids as static int fields, so callers pass ids rather than sizes and
 * resolve them through Resources. The fields are not final, so they are read at runtime and are
 * not compile-time constants.
 */
package org.melberia.android.tumbletail;

public abstract class DimenResourceIds {

    public static int dimenTextSizeLayer1 = R.dimen.text_size_layer1;
    public static int dimenTextSizeLayer2 = R.dimen.text_size_layer2;
    public static int dimenTextSizeLayer3 = R.dimen.text_size_layer3;
    public static int dimenAvatarSize = R.dimen.avatar_size;
    public static int dimenPostImageRoundCornerRadius = R.dimen.post_image_round_corner_raddius;
    public static int dimenPostImageMinSideLength = R.dimen.post_image_min_side_length;
    public static int dimenPostImageMaxSideLength = R.dimen.post_image_max_side_length;
}

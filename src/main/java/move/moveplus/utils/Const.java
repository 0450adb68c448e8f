package move.moveplus.utils;

public class Const {
    // Directions API key; the direction stand-in ignores it
    public static String google_direction = "GOOGLE_DIRECTION_KEY";
}

/*
 * Stand-in for the game's native engine library (libgame.so), which the first commit does not
 * hold. touchlove loads it at start; this one is empty, so the Java side can run.
 */

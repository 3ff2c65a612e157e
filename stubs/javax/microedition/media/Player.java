/* Stand-in for the J2ME-to-Android bridge: the media player type, which the game only declares. */
package javax.microedition.media;

/**
 * This stub has no methods, unlike MIDP's Player, which has start, stop and close.
 */
public interface Player {
}

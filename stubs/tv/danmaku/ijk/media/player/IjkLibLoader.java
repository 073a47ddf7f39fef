/* Stand-in for ijkplayer, the native video player, which no registry serves: how its native
 * libraries would be loaded (this stand-in has none). */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName);
}

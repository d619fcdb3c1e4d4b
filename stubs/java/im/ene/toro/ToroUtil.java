// Stands in for Toro's ToroUtil (im.ene.toro): the visible share of a player's view in its container.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /** 0..1: the part of the player view's area that lies inside the container's bounds. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View view = player.getPlayerView();
        int area = view.getWidth() * view.getHeight();
        if (!(parent instanceof ViewGroup) || area <= 0) {
            return 0f;
        }
        ViewGroup container = (ViewGroup) parent;
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        container.offsetDescendantRectToMyCoords(view, rect);
        if (!rect.intersect(0, 0, container.getWidth(), container.getHeight())) {
            return 0f;
        }
        return rect.width() * rect.height() / (float) area;
    }
}

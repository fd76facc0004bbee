/** A screen that takes pointer events; the canvas hands it -21/-22 for the soft keys. */
public interface Renderable extends UiScreen {
    /** Takes a pressed point, or null each frame while a press is held; returns an unused point. */
    int[] handlePointer(int[] point);
}

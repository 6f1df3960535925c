/*
 * Selection listener that setGallerySlides attaches to the thumbnail strip, holding the controls
 * view.
 */
package app.player.control;

public class SlideSelectHandler implements ThumbnailStrip.SlideSelectListener {
    public final VideoControlsView controls;

    public SlideSelectHandler(VideoControlsView controls) {
        this.controls = controls;
    }
}

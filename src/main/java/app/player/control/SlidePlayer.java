package app.player.control;

/**
 * Holds the binding the bottom controls and their buttons read the player through.
 */
public class SlidePlayer {
    /**
     * The controls' player: the current segment's duration and the player's playWhenReady, which
     * the controls read as getDuration and isPlaying.
     */
    public abstract static class PlaybackBinding implements VideoControlsView.ViewerPlayer {
        public PlaybackController.PlaybackOwnerImpl owner;

        public PlaybackBinding(PlaybackController controller) {
            owner = new PlaybackController.PlaybackOwnerImpl(controller);
        }

        public long getDuration() {
            return getSegmentDuration();
        }

        public boolean isPlaying() {
            return getPlayWhenReady();
        }
    }
}

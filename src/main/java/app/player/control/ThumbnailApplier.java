/*
 * Thumbnail download task bound to one ThumbnailView. When the background load finishes, it copies
 * the resulting status and bitmap onto that view, frees the strip's single loader slot and asks
 * the strip to start the next thumbnail.
 */
package app.player.control;

import android.graphics.Bitmap;

public class ThumbnailApplier extends ThumbnailStrip.ThumbnailLoader {
    public final ThumbnailStrip.ThumbnailView thumb;
    public final ThumbnailStrip owner;

    public ThumbnailApplier(ThumbnailStrip owner, ThumbnailStrip.ThumbnailView thumb) {
        owner.super();
        this.owner = owner;
        this.thumb = thumb;
    }
    // loading and displaying results in here
    @Override
    public void onPostExecute(ThumbnailStrip.LoadRequest response) {
        // Runs AsyncTask's own onPostExecute, which this class overrides.
        super.deliverResult(response);

        // While owner.loading is true, the result is dropped and owner.loader stays set, so
        // loadNextThumbnail starts no further download.
        if (!owner.loading) {
            ThumbnailStrip.ThumbnailView view;

            view = this.thumb;
            view.state = response.status;
            Bitmap bitmap = response.bitmap;
            view.image.setImageBitmap(bitmap);
            if (bitmap != null) {
                // loaded stays false for a null bitmap, so a thumb whose state is still ePENDING
                // or eLOADING can be picked again.
                view.loaded = true;
            }
            owner.loader = null;
            owner.loadNextThumbnail();
        }
    }
}

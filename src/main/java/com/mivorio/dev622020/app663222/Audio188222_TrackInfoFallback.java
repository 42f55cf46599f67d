/*
 * Shows the track info dialog without fetched details. It drops the progress dialog, stops the
 * pending request, and fills the activity's track fields from the item alone: the title and
 * description are set, and artist, album, genre and comment are left empty.
 */
package com.mivorio.dev622020.app663222;

final class Audio188222_TrackInfoFallback implements Runnable {
   final Audio188222 activity;
   final AudioItem item;

   Audio188222_TrackInfoFallback(Audio188222 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio188222.DIALOG_ID_TRACK_INFO_PROGRESS);
      Audio188222.stopTrackInfoRequest(this.activity);
      // Here the dialog is prepared before the fields are set, whereas the info listener prepares
      // it after updating them.
      Audio188222.prepareTrackInfoDialog(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio188222.updateTrackInfo(this.activity);
      this.activity.trackInfoAvailable = true;
      this.activity.showDialog(Audio188222.DIALOG_ID_TRACK_INFO);
   }
}

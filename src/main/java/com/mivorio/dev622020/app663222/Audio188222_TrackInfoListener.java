/*
 * Handles the result of a track info request. The track fields, trackInfoAvailable and both
 * dialogs are the same ones the fallback runnable sets from the item alone, so either path leaves
 * the activity in the same shape.
 */
package com.mivorio.dev622020.app663222;

/**
 * Fills the activity's track fields from the fetched info and swaps the progress dialog for the
 * track info dialog.
 */
final class Audio188222_TrackInfoListener implements TrackInfoListener {
   final Audio188222 activity;
   final AudioItem item;

   Audio188222_TrackInfoListener(Audio188222 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(Audio188222.DIALOG_ID_TRACK_INFO_PROGRESS);
      Audio188222.stopTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info gives empty strings rather than nulls for artist, album and genre; title and
      // description come from the item in both cases.
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackGenre = info.genre;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackGenre = "";
      }

      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      Audio188222.updateTrackInfo(this.activity);
      this.activity.trackInfoAvailable = true;
      // The dialog is prepared only after updateTrackInfo has applied the new fields, and then it
      // is shown.
      Audio188222.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(Audio188222.DIALOG_ID_TRACK_INFO);
   }
}

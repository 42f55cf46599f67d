package com.mivorio.dev622020.app663222;

/**
 * Fills the activity's track fields from the fetched info and swaps dialog 3 for dialog 2.
 */
final class Audio188222$17 implements TrackInfoListener {
   final Audio188222 activity;
   final AudioItem item;

   Audio188222$17(Audio188222 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio188222.stopTrackInfoRequest(this.activity);
      this.activity.trackTitle = this.item.title;
      // A null info still shows the dialog, using empty artist, album and genre values.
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
      // The availability flag is set after updateTrackInfo and before the dialog is prepared and
      // shown.
      this.activity.trackInfoAvailable = true;
      Audio188222.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}

package com.mivorio.dev622020.app663222;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be fetched.
 */
final class Audio188222_TrackInfoError implements Runnable {
   final Audio188222 activity;

   Audio188222_TrackInfoError(Audio188222 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // removeDialog drops the dialog, so a later showDialog builds it afresh.
      this.activity.removeDialog(Audio188222.DIALOG_ID_TRACK_INFO_PROGRESS);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Forwards audio URL resolver callbacks to the activity. A resolved result goes to
 * Audio188222.onAudioResolved together with the item. A status with code -3 or -1 stores its
 * message in the activity's resolverMessage, and any other code is ignored.
 */
package com.mivorio.dev622020.app663222;

final class Audio188222_ResolverListener implements AudioUrlResolver.Listener {
   final Audio188222 activity;
   final AudioItem item;

   Audio188222_ResolverListener(Audio188222 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResolved(ResolvedAudio result) {
      Audio188222.onAudioResolved(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.resolverMessage = message;
      default:
      }
   }
}

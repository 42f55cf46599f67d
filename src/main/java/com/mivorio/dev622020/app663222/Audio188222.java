package com.mivorio.dev622020.app663222;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every control button, and as both the item-click and the
 * context-menu listener that refreshList hands to AudioListAdapter, so row taps and long-presses
 * all arrive back here.
 */
public class Audio188222 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

   /**
    * Ids for the two managed dialogs: the info dialog that onPrepareDialog fills from the
    * trackInfo fields, and the indeterminate progress dialog whose preparation starts the fetch
    * that produces those fields.
    */
   static final int DIALOG_ID_TRACK_INFO = 2;
   static final int DIALOG_ID_TRACK_INFO_PROGRESS = 3;

   /**
    * Group ids tell onContextItemSelected which action was picked, while the item id carries the
    * playlist index. The first three also serve as permission request codes, so
    * onRequestPermissionsResult can map a result straight back to a sound type; a superclass
    * request using 1, 2 or 3 would be taken for one of them.
    */
   private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
   private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
   private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
   private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
   private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
   /**
    * Groups from 11 on are handled in onContextItemSelected; each acts on the track whose playlist
    * index arrives as the menu item id.
    */
   private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
   private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
   private static final int AUDIO_CONTEXT_MENU_GROUP_RESUME = 15;
   private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
   private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
   private static final int AUDIO_CONTEXT_MENU_GROUP_RESET = 18;
   private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

   /**
    * Position of this activity's class name in the activity_000_classes array, found once in
    * onCreate; it stays -1 when no entry matches, and is used to look up the fallback share title.
    */
   int activityIndex = -1;

   /**
    * Background pass over the active playlist that fixes cache entries: it clears downloaded flags
    * whose files are gone, requeues queued downloads and sets play status from the audio service.
    * The activity field must be set before execute. The Boolean result says whether any entry
    * changed, and onPostExecute then redraws the list.
    */
   final class CacheStateTask extends AsyncTask {
      Audio188222 activity;
      @Override
      protected final Object doInBackground(Object[] params) {
         // Set to true whenever the pass changes a cache entry; it becomes the task's result.
         boolean listNeedsUpdating = false;
         // Without a playlist or a bound cache service nothing is checked and the result stays
         // false.
         if (activity.activePlaylist != null && activity.cacheService != null) {
            String state = Environment.getExternalStorageState();
            // A read-only mount still counts, since the pass only tests whether files exist and
            // never writes them.
            boolean externalStorageAvailable =
               (Environment.MEDIA_MOUNTED.equals(state) ||
                  Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
            // Network availability matters only for restarting downloads that are still queued.
            boolean networkAvailable = NetworkUtil.isNetworkAvailable();
            boolean isPlayingActivePlaylist = false;
            AudioItem activeItem = null;
            // With the audio service available, the pass also works out play status; the else
            // branch only checks downloaded files.
            if (activity.audioService != null) {

               isPlayingActivePlaylist = activity.activePlaylist.isSame(activity.audioService.getPlaylist());
               if (isPlayingActivePlaylist) {
                  activeItem = activity.audioService.getCurrentItem();
               }
               else {
                  // When another playlist is playing, the placeholder item stands in for the
                  // current item; every use of cachedFileIsPlaying below also needs
                  // isPlayingActivePlaylist to be true, or is overridden by its negation.
                  activeItem = AudioItem.emptyItem();
               }
               int count = activity.activePlaylist.size();
               for (int i = 0; i < count; i++) {
                  // Checked once per item, so the cancel(true) in onStop ends the loop after the
                  // current item.
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.activePlaylist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean cachedFileIsPlaying = false;
                     // Only the names returned by AudioItem.getFileName are compared, ignoring
                     // case, so two items whose uris differ but give the same name count as the
                     // playing one.
                     if (activeItem != null && item.uri != null && activeItem.uri != null) {
                        String fileBaseName = AudioItem.getFileName(item.uri);
                        String activeFileBaseName = AudioItem.getFileName(activeItem.uri);
                        cachedFileIsPlaying = fileBaseName.equalsIgnoreCase(activeFileBaseName);
                     }
                     // Tracks with no cache entry are skipped; only existing entries are changed.
                     if ( activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        boolean downloaded = cacheItem.downloaded;
                        // A downloaded flag is kept only when the file can be confirmed: if
                        // storage is unavailable or the uri is empty, fileExists stays false and
                        // the flag is cleared as well.
                        if (downloaded) {
                           boolean fileExists = false;
                           if (externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                              // Does the file actually exist in external storage?
                              String cacheFilePath = activity.cacheService.getFilePath(uri);
                              File file = new File(cacheFilePath);
                              fileExists = file.exists();
                           }
                           if (!fileExists) {
                              activity.cacheService.setDownloaded(uri, false);
                              listNeedsUpdating = true;
                           }
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // A queued entry is sent to download again only while the network is up
                        // and the item is a downloadable non-live track; the call uses the same
                        // arguments as the plain Download menu action.
                        if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                           if (item.isDownloadable()) {
                              if (!item.type.isLiveStream()) {
                                 // Restart download process
                                 activity.cacheService.download(item.uri, false, false);
                              }
                           }
                        }
                        else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                           if (!isPlayingActivePlaylist || !cachedFileIsPlaying) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                              listNeedsUpdating = true;
                           }
                        }
                     }

                     // The current item of the playing active playlist gets STREAMING, PLAYING or
                     // PAUSED from the service. The flag is set even when the status was already
                     // that value, so the list is redrawn on every pass while this playlist plays
                     // or is paused.
                     if (isPlayingActivePlaylist && cachedFileIsPlaying) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                              listNeedsUpdating = true;
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                              listNeedsUpdating = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                           listNeedsUpdating = true;
                        }
                     }
                  }
               } // for

            } // if
            else {
               // Without the audio service no play status can be known, so only the
               // downloaded-file check runs.
               int count = activity.activePlaylist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.activePlaylist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);

                        boolean downloaded = cacheItem.downloaded;
                        if (downloaded) {
                           boolean fileExists = false;
                           if (externalStorageAvailable && activity.cacheService != null && uri != null && uri.length() > 0) {
                              // Does the file actually exist in external storage?
                              String cacheFilePath = activity.cacheService.getFilePath(uri);
                              File file = new File(cacheFilePath);
                              fileExists = file.exists();
                           }
                           if (!fileExists) {
                              activity.cacheService.setDownloaded(uri, false);
                              listNeedsUpdating = true;
                           }
                        }

                     }
                  }
               }
            }
         }
         // Autoboxed to Boolean, which onPostExecute casts back.
         return listNeedsUpdating;
      }

      @Override
      protected final void onCancelled() {

      }

      /**
       * Runs on the main thread and skips the redraw if the task was cancelled. The task field is
       * not reset here, so startCacheStateTask starts no second pass until onStop clears it.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean listNeedsUpdating = (Boolean)result;
         if (!isCancelled() && listNeedsUpdating) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Updates the controls from AudioService broadcasts, but only while the service's playlist is
    * this activity's playlist; every broadcast is ignored otherwise.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingActivePlaylist()) {
            if ("com.mivorio.dev622020.app663222.broadcast.STATE_CHANGED".equals(action)) {
               String stateString = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.STATE");

               // Enum.valueOf throws on a null or unknown name, so the broadcast must carry the
               // name of a State constant in its STATE extra.
               AudioService.State state = AudioService.State.valueOf(stateString);
               switch (state) {
                  // Stopped: position and time go back to zero, the play button returns, blinking
                  // stops, and the title is cleared unless it already shows the no-track text.
                  case Stopped:
                  {
                     // onStop drops the cached seek bar, so it is looked up again here.
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                     updatePlayPauseButtons(false);
                     // Removing the pending blink and forcing the time view visible matters,
                     // because a blink may have left it invisible.
                     if (blinker != null && currentTimeView != null) {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.running = false;
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;
                  case Playing:
                  {
                     updateSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null) {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.running = false;
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  break;
                  // Paused: the running flag keeps the blink runnable from being posted twice when
                  // several Paused broadcasts arrive.
                  case Paused:
                  {
                     updatePlayPauseButtons(false);
                     if (blinker != null) {
                        if (!blinker.running) {
                           blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                           blinker.running = true;
                        }
                     }
                  }
                  break;
                  // Preparing: the title takes the service's now-playing text, the pause button
                  // shows at once, and the position is reset for the new track.
                  case Preparing:
                  {
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     if (blinker != null && currentTimeView != null) {
                        blinker.handler.removeCallbacks(blinker.runnable);
                        blinker.running = false;
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTime("0:00");
                  }
                  break;
                  default:
                     break;
               }
               // Every state change redraws the list so rows show the new status; recyclerView is
               // assumed set by onCreate.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev622020.app663222.broadcast.POSITION_CHANGED".equals(action)) {
               // The SEEK_POSITION extra uses the same units as the seek bar's max, which
               // updateSeekBar sets from audioService.getDuration; a missing extra counts as 0.
               if (seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev622020.app663222.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.mivorio.dev622020.app663222.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // Empty or missing text becomes the no-track string. When the service is stopped
               // and the title does not already show no-track text, the title is blanked instead,
               // matching the Stopped branch.
               String text = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.NOW_PLAYING_TEXT");
               if (text == null || text.length() == 0) {
                  text = getString(R.string.no_track);
               }
               else {
                  if (audioService != null) {
                     if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           text = "";
                        }
                     }
                  }
               }
               setTrackTitle(text);
            }
            else if ("com.mivorio.dev622020.app663222.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev622020.app663222.broadcast.ERROR".equals(action)) {
               // A null error message leaves the title unchanged.
               String errorMessage = intent.getStringExtra("com.mivorio.dev622020.app663222.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
               }
            }
         }
      }
   }
   /**
    * Registered in onStart for SetRingtoneService's two result actions; both are acknowledged
    * without any UI change.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev622020.app663222.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do
         }
         else if ("com.mivorio.dev622020.app663222.SetRingtoneService.ERROR".equals(action)) {
            // Nothing to do
         }
      }
   }
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }
   /**
    * Turns Audio188222_PlaylistManager results into the active playlist. LOADED and EXPANDED adopt
    * the manager's current playlist, reapply the saved modes, bring the audio service's copy into
    * line and refresh the UI; NOT_LOADED starts an expand; ERROR can end the progress indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before activePlaylist is replaced: true when the service has no playlist
            // or its playlist isSame as the one shown so far.
            boolean audioServiceIsPlayingThisPlaylist = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(activePlaylist)) {
                  audioServiceIsPlayingThisPlaylist = true;
               }
            }
            // Modes stored in preferences override whatever the loaded playlist carries.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio188222_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               activePlaylist = loadedPlaylist;
               activePlaylist.repeatMode = repeatMode;
               activePlaylist.shuffleMode = shuffleMode;

               if (audioService != null && loadedPlaylist != null) {
                  // Labelled block: the break below leaves the service alone, skipping even
                  // setPlaylist, when it plays an unrelated playlist.
                  synchronise: {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     if (servicePlaylist != null) {
                        Playlist.prepareComparison();
                        // activePlaylist is the loaded instance here, so this asks whether the
                        // service already holds the loaded playlist or a copy equal in every
                        // listed field; only then is the index search skipped.
                        boolean same = ((activePlaylist == servicePlaylist) || activePlaylist != null &&
                           EqualsUtil.equal(servicePlaylist.id, activePlaylist.id) &&
                           EqualsUtil.equal(servicePlaylist.title, activePlaylist.title) &&
                           EqualsUtil.equal(servicePlaylist.ownerClassName, activePlaylist.ownerClassName) &&
                           EqualsUtil.equal(servicePlaylist.folder, activePlaylist.folder) &&
                           EqualsUtil.equal(servicePlaylist.shuffleMode, activePlaylist.shuffleMode) &&
                           EqualsUtil.equal(servicePlaylist.currentTrack, activePlaylist.currentTrack) &&
                           EqualsUtil.equal(servicePlaylist.repeatMode, activePlaylist.repeatMode) &&
                           EqualsUtil.equal(servicePlaylist.updatedAt, activePlaylist.updatedAt) &&
                           EqualsUtil.equal(servicePlaylist.items, activePlaylist.items) &&
                           EqualsUtil.equal(servicePlaylist.shuffleOrder, activePlaylist.shuffleOrder));

                        // AudioService has a different playlist instance, so synchronise
                        if (!same) {
                           // isSame is a looser match than the field comparison; a service
                           // playlist that fails it is not touched.
                           if (!servicePlaylist.isSame(loadedPlaylist)) {
                              break synchronise;
                           }
                           // The service's current index is kept if its item is still the
                           // service's current item. Otherwise the loaded items are searched first
                           // with equals, then by uri ignoring case; for example a service uri
                           // "Track.MP3" finds a loaded "track.mp3" on the second pass, and
                           // nothing found leaves -1.
                           int currentIndex = servicePlaylist.getCurrentIndex();
                           if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                              AudioItem serviceItem = audioService.getCurrentItem(); // may be null
                              currentIndex = -1;
                              if (serviceItem != null) {
                                 // Try to find the service's item in the playlist loaded from file.
                                 if (loadedPlaylist.items != null) {
                                    int count = loadedPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                       if (serviceItem.equals(loadedPlaylist.items.get(i))) {
                                          currentIndex = i;
                                          break;
                                       }
                                    }
                                 }
                                 if (currentIndex == -1) {
                                    // Not found, so try again by comparing the URI ignoring case.
                                    String serviceUri = serviceItem.uri;
                                    if (loadedPlaylist.items != null && serviceUri != null) {
                                       int count = loadedPlaylist.items.size();
                                       for (int i = 0; i < count; i++) {
                                          if (serviceUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                             currentIndex = i;
                                             break;
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                           // isValidIndex rejects -1, so when no match was found the loaded
                           // playlist keeps its own current index.
                           if (loadedPlaylist.isValidIndex(currentIndex))
                           {
                              loadedPlaylist.setCurrentIndex(currentIndex);
                           }
                        }
                        // The loaded playlist takes on the service's player state before it
                        // replaces the service's playlist.
                        loadedPlaylist.playerState = audioService.getState();
                     }
                     // From here on the service and the activity share the loaded instance, and
                     // playback position is reset to the start.
                     audioService.setPlaylist(loadedPlaylist);
                     audioService.startPosition = 0;
                  }
               }
               // The list, both indicators and the saved file all follow the merged playlist; the
               // save carries the modes reapplied above.
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylistToFile();

               // Only reachable with a bound service, because the flag can only be true then;
               // activePlaylist is the loaded instance, so this repeats the hand-over.
               if (audioServiceIsPlayingThisPlaylist) {
                  audioService.setPlaylist(activePlaylist);
                  audioService.startPosition = 0;
               }

               // A paused player resumes blinking the time in the new list view.
               updateSeekBar();
               if (audioService != null && isPlayingActivePlaylist()) {
                  if (audioService.getState() == AudioService.State.Paused) {
                     if (blinker != null) {
                        if (!blinker.running) {
                           blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                           blinker.running = true;
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Load the playlist info from the string array in resources.
            expandPlaylist();
         }
         else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same merge as the LOADED branch, except nothing is saved here, since expandPlaylist
            // already asked the manager to save after expanding.
            boolean audioServiceIsPlayingThisPlaylist = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(activePlaylist)) {
                  audioServiceIsPlayingThisPlaylist = true;
               }
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Get the expanded playlist
            Playlist loadedPlaylist = Audio188222_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               activePlaylist = loadedPlaylist;
               activePlaylist.repeatMode = repeatMode;
               activePlaylist.shuffleMode = shuffleMode;

               if (audioService != null && loadedPlaylist != null) {
                  synchronise: {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     if (servicePlaylist != null) {
                        Playlist.prepareComparison();
                        boolean same = ((activePlaylist == servicePlaylist) || activePlaylist != null &&
                           EqualsUtil.equal(servicePlaylist.id, activePlaylist.id) &&
                           EqualsUtil.equal(servicePlaylist.title, activePlaylist.title) &&
                           EqualsUtil.equal(servicePlaylist.ownerClassName, activePlaylist.ownerClassName) &&
                           EqualsUtil.equal(servicePlaylist.folder, activePlaylist.folder) &&
                           EqualsUtil.equal(servicePlaylist.shuffleMode, activePlaylist.shuffleMode) &&
                           EqualsUtil.equal(servicePlaylist.currentTrack, activePlaylist.currentTrack) &&
                           EqualsUtil.equal(servicePlaylist.repeatMode, activePlaylist.repeatMode) &&
                           EqualsUtil.equal(servicePlaylist.updatedAt, activePlaylist.updatedAt) &&
                           EqualsUtil.equal(servicePlaylist.items, activePlaylist.items) &&
                           EqualsUtil.equal(servicePlaylist.shuffleOrder, activePlaylist.shuffleOrder));

                        // AudioService has a different playlist instance, so synchronise
                        if (!same) {
                           if (!servicePlaylist.isSame(loadedPlaylist)) {
                              break synchronise;
                           }
                           int currentIndex = servicePlaylist.getCurrentIndex();
                           if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                              AudioItem serviceItem = audioService.getCurrentItem(); // may be null
                              currentIndex = -1;
                              if (serviceItem != null) {
                                 // Try to find the service's item in the expanded playlist.
                                 if (loadedPlaylist.items != null) {
                                    int count = loadedPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                       if (serviceItem.equals(loadedPlaylist.items.get(i))) {
                                          currentIndex = i;
                                          break;
                                       }
                                    }
                                 }
                                 if (currentIndex == -1) {
                                    // Not found, so try again by comparing the URI ignoring case.
                                    String serviceUri = serviceItem.uri;
                                    if (loadedPlaylist.items != null && serviceUri != null) {
                                       int count = loadedPlaylist.items.size();
                                       for (int i = 0; i < count; i++) {
                                          if (serviceUri.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
                                             currentIndex = i;
                                             break;
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                           if (loadedPlaylist.isValidIndex(currentIndex))
                           {
                              loadedPlaylist.setCurrentIndex(currentIndex);
                           }
                        }
                        loadedPlaylist.playerState = audioService.getState();
                     }

                     audioService.setPlaylist(loadedPlaylist);
                     audioService.startPosition = 0;
                  }
               }
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (audioServiceIsPlayingThisPlaylist) {
                  audioService.setPlaylist(activePlaylist);
                  audioService.startPosition = 0;
               }

            }
            // Runs even when no playlist was delivered, so the spinner never outlives the expand
            // request.
            hideProgressIndicator();
         }
         else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING ends the spinner; other statuses leave the UI as it is. valueOf
            // throws if the STATUS extra names no PlaylistStatus constant.
            String statusString = intent.getStringExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                  {
                     hideProgressIndicator();
                  }
                  break;
                  default:
                     break;
               }
            }
         }
      }
   }


   /**
    * At most one pass runs at a time; the field is cleared only in onStop.
    */
   private CacheStateTask cacheStateTask;

   /**
    * True while the info dialog is open; onPrepareDialog fills the info view only while it is set,
    * and it is saved across recreation.
    */
   boolean showingTrackInfo;
   /**
    * When it equals a live stream's uri, the Shoutcast fetch is skipped and an empty info is shown
    * instead.
    */
   volatile String lastBadHtml;

   /**
    * Inflated view of the info dialog; onSaveInstanceState reads its scroll offset from here.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog, restored through a posted scrollTo once the description is
    * laid out.
    */
   int trackInfoScrollY;
   /**
    * Values the info dialog shows; each one is saved and restored, so a recreated dialog shows the
    * same text without fetching again.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Track whose info is being fetched; non-null means a request is pending. It is saved as a
    * Parcelable so a recreated activity can restart the fetch.
    */
   AudioItem gettingTrackInfoItem;
   /**
    * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask trackInfoTask;

   // Track values that the info listeners fill; updateTrackInfo hands them to the trackInfo* fields
   // that the dialog shows.
   String resolverMessage;
   String trackTitle;
   String trackArtist;
   String trackAlbum;
   String trackGenre;
   String trackComment;
   String trackDescription;
   boolean trackInfoAvailable;

   /**
    * A resolved track gets its info fetched through the progress dialog.
    */
   static void onAudioResolved(Audio188222 activity, AudioItem item, ResolvedAudio result) {
      // The item must be set before showDialog, because onPrepareDialog reads it to choose and
      // start the fetch.
      activity.gettingTrackInfoItem = item;
      activity.showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
   }

   /**
    * Cancels the running fetch and clears the pending item; if the progress dialog is prepared
    * again it sees no item and removes itself.
    */
   static void stopTrackInfoRequest(Audio188222 activity) {
      if (activity.trackInfoTask != null) {
         activity.trackInfoTask.cancel(true);
         activity.trackInfoTask = null;
      }
      activity.gettingTrackInfoItem = null;
   }

   /**
    * Copies the values gathered from the info listeners into the dialog fields; year and Shoutcast
    * text are blanked because the listeners supply neither.
    */
   static void updateTrackInfo(Audio188222 activity) {
      activity.trackInfoTitle = activity.trackTitle;
      activity.trackInfoArtist = activity.trackArtist;
      activity.trackInfoAlbum = activity.trackAlbum;
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = activity.trackDescription;
   }

   /**
    * Starts the dialog scrolled to the top, and enables filling in onPrepareDialog.
    */
   static void prepareTrackInfoDialog(Audio188222 activity) {
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
   }

   /**
    * A null html counts as not different, so no fetch starts for a null uri; for example, with
    * lastBadHtml null any non-null uri differs.
    */
   private boolean differsFromLastBadHtml(String html) {
      boolean differs = false;
      if (html != null) {
         differs = !html.equals(lastBadHtml);
      }
      return differs;
   }

   /**
    * Builds the share text for an item from the title plus a bracketed detail part. Album, artist
    * and year are joined with commas in that order, leaving out empty ones: title "Song" with
    * artist "B" and year "2001" gives "Song (B, 2001)". A remote item's uri follows after a space,
    * and an item without a title uses its uri alone.
    */
   private String getListeningText(AudioItem item) {
      String text = "";
      if (item != null) {
         text = item.title;
         if (text != null && text.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // The brackets are added only when at least one of the three details is present, so a
            // bare title stays as it is.
            if (haveAlbum || haveArtist || haveYear) {
               text = text + " (";
               if (haveAlbum) {
                  text += album;
                  if (haveArtist) {
                     text += ", " + artist;
                  }
                  if (haveYear) {
                     text += ", " + year;
                  }
               }
               else if (haveArtist) {
                  text += artist;
                  if (haveYear) {
                     text += ", " + year;
                  }
               }
               else {
                  text += year;
               }
               text += ")";
            }
            if (item.isRemote()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         }
         else {
            String fileName = item.uri;
            if (fileName != null && fileName.length() > 0) {
               text = item.uri;
            }
            else {
               text = "";
            }
         }
      }
      // The text is always wrapped in the listening_to format, even when it is empty.
      return getString(R.string.listening_to, text);
   }

   // Menu
   private MenuItem refreshItem;
   /**
    * Remembers a progress request made before the menu existed; onCreateOptionsMenu applies it
    * once refreshItem is found. It is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * True for expandable playlists, so the options menu keeps its refresh action.
    */
   private boolean needRefreshAction;

   // Set while the activity is being recreated for a configuration change
   private boolean retainingInstance;

   // ~~~ Playlist expanding / expanded
   private boolean playlistIsExpandable;

   // ~~~ Permission stuff
   private int pendingRequestCode = -1;
   /**
    * Both values are -1 when nothing is pending. They carry the chosen sound type and playlist
    * index across the settings screen and the permission prompt; they are not saved in the
    * instance state.
    */
   private int pendingItemIndex = -1;
   /**
    * The request code is the context-menu group that picks the sound type: ringtone, notification
    * or alarm. Code and index are kept so the permission callback can finish the action.
    */
   private void requestStoragePermission(int requestCode, int itemIndex) {
      // Stored first, because each dialog button and the permission callback read the pending
      // values rather than these parameters.
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;
      // Without storage permission the request goes out, preceded by an explanation dialog when
      // Android asks for a rationale; declining that dialog clears the pending values. With
      // permission already granted the sound is set at once.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio188222.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestCode = -1;
                           pendingItemIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                  }
               });
         } else {
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      } else {
         // Maps the menu group to its RingtoneManager type; any other code does nothing, but the
         // pending values are still cleared.
         switch (requestCode) {
            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
               setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
               setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case AUDIO_CONTEXT_MENU_GROUP_ALARM:
               setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }


   // ~~~ Context and options menu items
   private boolean ringtoneMenuEnabled = true;
   /**
    * Each flag controls both whether the context item is added and whether selecting it does
    * anything.
    */
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   /**
    * Decides whether the share item is pinned to the toolbar with its icon or removed from the
    * options menu.
    */
   private boolean shareActionVisible = true;

   /**
    * Playlist shown in the list. It can be replaced by the service's instance in
    * onServiceConnected, or by the manager's instance in PlaylistManagerReceiver, and many paths
    * check it for null.
    */
   private Playlist activePlaylist;

   // ~~~ Music controls (playlist and transport UI)
   private SeekBar seekBar;
   /**
    * Views looked up on first use; onStop drops the seek bar and title view so that later code
    * looks them up again.
    */
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Flips on each blink tick, and the first tick after a start hides the time, since it begins
    * false.
    */
   private boolean blinkVisible = false;

   // Blinks the current time while paused
   private Blinker blinker = new Blinker(new Runnable() {
      // One blink tick: the time view alternates between visible and invisible. Starting sets
      // running and posts the runnable after interval; stopping removes it, clears running and
      // makes the time visible again.
      @Override
      public final void run() {
         if (currentTimeView != null) {
            if (blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });
   /**
    * Created with the activity, so fetch callbacks can post their dialog work back to the main
    * thread through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation recorded in onCreate; -1 until then.
    */
   private int displayRotation = -1;

   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private AudioCacheStore cacheStore;


   /**
    * A single Toast is reused, so a new message replaces the one still showing instead of queueing
    * behind it.
    */
   private Toast toast = null;

   /**
    * Default tint, white with alpha 0xDF, until applyTheme reads the toolbar theme. Control icons
    * use activeColor, while shuffle and repeat use inactiveColor when off.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;


   /**
    * serviceBinding is true from bindService until the connection arrives. onStart binds only when
    * both flags are false, which keeps it from binding twice, and onStop clears both.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioService audioService;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Set from bindService's return value in onStart and confirmed on connect; onStop unbinds only
    * when it is true.
    */
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;

   /**
    * When the cache service connects, it points the service at this activity's cache file and then
    * starts a cache state pass, one of the two places that pass starts.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         cacheServiceBound = true;

         AudioCacheService service = cacheService;
         String fileName = "Audio188222_cache.dat";

         // Make sure we write to the correct file and re-load
         // if necessary.
         if (fileName.length() > 0) {
            // No file loaded yet: this activity's cache is loaded directly. If another file is
            // loaded, its cache is saved under its own name and this file name is left in
            // pendingLoadName; an empty pendingLoadName marks that the right file is already
            // loaded.
            if (service.cacheFileName == null || service.cacheFileName.length() == 0) {
               // No cache file loaded yet
               service.loadCache(fileName);
            }
            else {
               // If the cache file name changed, save the current cache
               // and remember the new name.
               if (!fileName.equals(service.cacheFileName)) {
                  service.pendingLoadName = fileName;
                  service.saveCache(service.cacheFileName);
               }
               else {
                  service.pendingLoadName = "";
               }
            }
         }
         // Needs both cacheService and activePlaylist; if the playlist is not ready yet,
         // refreshList starts the pass later.
         startCacheStateTask();
      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Clearing the flag lets the next onStart bind again.
         cacheServiceBound = false;
         cacheStore = null;
      }
   };

   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         // The binder carries a reference to the service instance, so the activity calls its
         // methods directly.
         audioService = (AudioService) serviceBinder.serviceRef.get();
         serviceBound = true;

         // The seek bar and the blinking time are made to match whatever the service is doing
         // already.
         updateSeekBar();
         if (audioService.getState() == AudioService.State.Paused) {
            if (blinker != null) {
               if (!blinker.running) {
                  blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                  blinker.running = true;
               }
            }
         }

         // If the service has no playlist yet, give it ours; if it is playing
         // the same playlist, use the service's instance.
         if (activePlaylist != null && audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            // A service playlist with no items counts as none, so it is given ours. When the
            // service already plays the same playlist, its instance replaces ours and goes to the
            // adapter, so both show the same current track.
            if (playlist == null || playlist.size() == 0) {
               audioService.setPlaylist(activePlaylist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else {
               if (activePlaylist.isSame(playlist)) {
                  activePlaylist = playlist;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(playlist);
                  }
               }
            }

            // On a first creation, track 0 plays once. refreshList clears the same flag, so
            // whichever of it or this connection runs first with a playlist and a service does the
            // autoplay.
            if (freshStart) {
               playTrack(0);
               freshStart = false;
            }
         }

         // Make sure the UI has the current shuffle and repeat modes
         updateShuffleIndicator(getShuffleMode());
         // Indicators are redrawn from the stored modes once the service is known.
         updateRepeatIndicator(getRepeatMode());

      }
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its last value.
         serviceBound = false;
      }
   };

   /**
    * True only when onCreate had no saved state; cleared after the first autoplay attempt.
    */
   private boolean freshStart;

   // Middle - playlist
   protected RecyclerView recyclerView;
   /**
    * The list and its layout manager are assumed present after onCreate, since the receivers,
    * onClick and playTrack use recyclerView without checking.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Refreshes position and time each second and reposts itself only while the service is playing,
    * so the loop ends on its own at pause or stop; updateSeekBar and this runnable are what post
    * it.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               // -1 means the service has no position; the time then shows 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // The service is given this playlist before the play intent, so the Play button
               // always plays the shown playlist from its current index, or from 0 without a
               // playlist.
               audioService.setPlaylist(activePlaylist);
               audioService.startPosition = 0;

               // Commands go to the service as startService intents built from its own action
               // strings and class, not as direct method calls.
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = 0;
               if (activePlaylist != null) {
                  trackIndex = activePlaylist.getCurrentIndex();
               }
               intent.putExtra("com.mivorio.dev622020.app663222.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev622020.app663222.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list is redrawn; nothing starts
            // playing.
            if (isPlayingActivePlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (activePlaylist != null) {
                  activePlaylist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingActivePlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            } else {
               if (activePlaylist != null) {
                  activePlaylist.next(Playlist.AdvanceType.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is treated as on, so a tap always switches between
            // the two.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else { // Shuffle mode is SHUFFLE
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }


   // ~~~ Context menu
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      // The playlist index goes in as the item id, and onContextItemSelected reads it back with
      // getItemId. An invalid index gives an empty menu, and the ringtone entry appears only on
      // devices with a phone radio.
      if (activePlaylist != null && activePlaylist.isValidIndex(index)) {
         AudioItem item = activePlaylist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final void onItemClick(int i) {
      // Negative positions, which a RecyclerView can report for a row being removed, are ignored.
      if (i >= 0) {
         playTrack(i);
      }
   }

    @Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   switch (requestCode) {
      // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
      // permission was granted there, the pending action goes on to the storage step; otherwise it
      // is dropped. super is always called.
      case 50:
      {
         // Returning from the write settings screen; check whether the
         // permission has been granted.
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingItemIndex != -1) {
               requestStoragePermission(pendingRequestCode, pendingItemIndex);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }
      break;
   }
   super.onActivityResult(requestCode, resultCode, data);
}

    @Override
public void onBackPressed() {

   super.onBackPressed();
}

   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
      // The codes match requestStoragePermission. Pending values are cleared afterwards
      // whatever the result.
      switch (requestCode) {
         case AUDIO_CONTEXT_MENU_GROUP_RINGTONE: {
            // Only one permission is requested, so only the first result is checked. The index
            // comes from the pending value stored before the request, and the pending values are
            // cleared afterwards in every case.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;
         case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;
         case AUDIO_CONTEXT_MENU_GROUP_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
public boolean onContextItemSelected(MenuItem item) {
   // An item id of -1 means no playlist index, so super handles it. Known groups return true even
   // when their action does nothing, for example when the flag is off.
   boolean result;
   int index = item.getItemId();
   if (index != -1) {
      result = true;
      switch (item.getGroupId()) {
         // Setting a sound takes up to three steps: write-settings permission (needed only from
         // Android M on), then storage permission, then setAsSound. Each step stores the group and
         // index so it can carry on after its prompt returns.
         case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index);
               }
               else {
                  requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, index);
               }
               else {
                  requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_ALARM:
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(AUDIO_CONTEXT_MENU_GROUP_ALARM, index);
               }
               else {
                  requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_ALARM, index);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_SHARE:
            // The share text comes from getListeningText; if it is empty, the activity's title is
            // used in its place.
            if (shareMenuEnabled) {
               Intent shareIntent = null;
               if (activePlaylist != null) {
                  AudioItem selectedItem = activePlaylist.getItem(index);
                  if (selectedItem != null) {
                     String shareText = getListeningText(selectedItem);
                     if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                     }
                     shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         // Play and Resume both go through playTrack; the service decides where playback starts.
         case AUDIO_CONTEXT_MENU_GROUP_PLAY:
            playTrack(index);
            break;
         case AUDIO_CONTEXT_MENU_GROUP_RESUME:
            playTrack(index);
            break;
         case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
            // Pause and stop act only on the current track of the playlist the service is playing;
            // resume data is cleared first so the command does not lead to an automatic restart.
            if (audioService != null && activePlaylist != null && isPlayingActivePlaylist()) {
               if (activePlaylist.isCurrent(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_STOP:
            if (audioService != null && activePlaylist != null && isPlayingActivePlaylist()) {
               if (activePlaylist.isCurrent(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_RESET:
            // If the service holds this playlist and the index is its current track, playback
            // seeks to 0 and the stored progress is zeroed. Otherwise only the progress stored in
            // the cache is reset.
            if (audioService != null && activePlaylist != null) {
               boolean isSamePlaylist = activePlaylist.isSame(audioService.getPlaylist());
               if (isSamePlaylist && activePlaylist.isCurrent(index)) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(activePlaylist.getUri(index), 0);
                  }
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else if (cacheService != null) {
                  // Otherwise only the position stored in the cache is reset.
                  cacheService.setProgress(activePlaylist.getUri(index), 0);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
            // Setting the item before showDialog lets onPrepareDialog pick the kind of fetch for
            // it.
            if (activePlaylist != null) {
               AudioItem selectedItem = activePlaylist.getItem(index);
               if (selectedItem != null) {
                  // The track info is fetched when the progress dialog is prepared.
                  gettingTrackInfoItem = selectedItem;
                  showDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (activePlaylist != null) {
               AudioItem selectedItem = activePlaylist.getItem(index);
               // Live streams and items that are not downloadable are skipped. Without a bound
               // cache service, the same download goes out as an intent that starts
               // AudioCacheService, carrying the uri and AUTOPLAY true.
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.download(selectedItem.uri, false, true);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev622020.app663222.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", true);
                     startService(intent);
                  }
               }
            }
            break;
         // Same as Download and Play, but with autoplay off in both the direct call and the
         // fallback intent.
         case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
            if (activePlaylist != null) {
               AudioItem selectedItem = activePlaylist.getItem(index);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.download(selectedItem.uri, false, false);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev622020.app663222.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.mivorio.dev622020.app663222.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            break;
         case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
            if (activePlaylist != null) {
               if (cacheService != null) {
                  AudioItem selectedItem = activePlaylist.getItem(index);
                  if (selectedItem != null) {
                     AudioCacheService service = cacheService;
                     String uri = selectedItem.uri;
                     // A cancel goes to FileDownloader only when the stored status is DOWNLOADING;
                     // queued or finished entries are left alone.
                     if (service.cacheMap != null && uri != null && uri.length() > 0) {
                        CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
                        if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                           Intent intent = new Intent("com.mivorio.dev622020.app663222.FileDownloader.action.CANCEL",
                              null, service.getApplicationContext(), FileDownloader.class);
                           intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", uri);
                           service.startService(intent);
                        }
                     }
                  }
               }
            }
            break;
         // Deletes the track's cached file, directly through the bound cache service or, without
         // it, through a DELETE intent that starts the service.
         case AUDIO_CONTEXT_MENU_GROUP_DELETE:
            if (activePlaylist != null) {
               AudioItem selectedItem = activePlaylist.getItem(index);
               if (selectedItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(selectedItem.uri);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev622020.app663222.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev622020.app663222.extra.FROM_URI", selectedItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
         default:
            result = super.onContextItemSelected(item);
            break;
      }
   }
   else {
      result = super.onContextItemSelected(item);
   }
   return result;
}

   /**
    * Activity type reported to analytics.
    */
   @Override
protected String getActivityTypeForAnalytics() {return "Audio";}

      @Override
            protected boolean getHandleCustomWindowColor() {return false;}

            /**
             * When false, isParentReachable skips the check and reports the parent as reachable.
             */
            private static boolean enabled = true;

      /**
       * One checker is shared by all instances of this activity.
       */
      private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();


   @Override
   protected boolean isParentReachable() {
      boolean result = true;
      if (enabled) {
         // The reachability check is given the key "material" together with this activity.
         result = reachabilityChecker.isReachable(this, "material");
      }
      return result;
   }

          @Override
            protected boolean isToolbarEnabled() {return true;}

    @Override
        protected boolean isDetailActivity() {return false;}

    @Override
protected void setContentView() {
   // Layout holding the music_controls stub, the recycler list and the content ad area.
   setContentView(R.layout.audio_main);
}

   @Override
   public String[] getParentClassNamesArray() {
      // Same class-name array that onCreate searches to find activityIndex.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // True when the info dialog was open or a fetch was pending before recreation; it changes
      // the max age passed to the playlist load.
      boolean restoringTrackInfo = false;

      setToolbarTitle(R.string.Audio188222_activity_title);

      // The stub is swapped for the music_controls layout; if inflating yields no view, the stub
      // is hidden.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id from the stub's layout, so later lookups find the controls by their
         // own id.
         stub.setInflatedId(View.NO_ID); // Keep the inflated layout's own id
         View inflatedView = stub.inflate();
         if (inflatedView == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons only need
      // their click listener.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // Middle - playlist
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Rows do not change the list's size, so the RecyclerView can skip layout passes when the
      // adapter changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Compares the full class name with the package name plus each array entry; with a package
      // "p", an entry "Audio188222" matches class "p.Audio188222", and that position becomes
      // activityIndex.
      if (activityIndex == -1) {
         String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
         String className = getClass().getName();
         String packageName = this.getPackageName() + ".";
         for (int i = 0, len = activityNames.length; i < len; i++) {
            if (className.equals(packageName + activityNames[i])) {
               activityIndex = i;
               break;
            }
         }
      }

      if (savedInstanceState != null) {
         // Restores what onSaveInstanceState wrote, key for key; any change to a key has to be
         // made in both places.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         restoringTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Restoring statusText also puts it back on the title view.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only a first creation may autoplay; recreation after a configuration change must not
      // restart playback.
      freshStart = savedInstanceState == null;

      // Middle - playlist
      if (!Audio188222_PlaylistManager.isLoadingOrExpanding(this)) {
         // Runs only while the manager is neither loading nor expanding. An expandable playlist is
         // loaded from its file through the manager: max age 0 while the info dialog is being
         // restored, otherwise one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). A fixed playlist
         // is built here from four resource arrays.
         playlistIsExpandable = Playlist.isExpandable(this);
         if (playlistIsExpandable) {
            needRefreshAction = true;

            // Load the playlist info from file via PlaylistManager
            startPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
         }
         else {
            // Load the playlist info from the string array in resources.
            Playlist.Builder builder = new Playlist.Builder(this);
            // Same name that expandPlaylist gives its builder.
            builder.name = "Audio188222/playlist_663222_622020_188222";
            builder.source = Playlist.Builder.Source.RESOURCES;
            Resources res = getResources();

            builder.setTracks(
               res.getStringArray(R.array.Audio188222_track_files),
               res.getStringArray(R.array.Audio188222_track_titles),
               res.getStringArray(R.array.Audio188222_track_descriptions),
               res.getStringArray(R.array.Audio188222_track_types));

            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            activePlaylist = builder.build();
            refreshList();
         }
      }
      else {
         // The manager is busy, so its broadcast will deliver the playlist. Only a first creation
         // works out expandability again, and the spinner shows while an expand is running.
         if (savedInstanceState == null) {
            playlistIsExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistIsExpandable;
         }
         if (Audio188222_PlaylistManager.isExpanding(this)) {
            showProgressIndicator();
         }
      }

      // Volume keys then change the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // ~~~ Content ads
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The content ad is set up in the layout area reserved for it.
      AdManager.setupContentAd(this, contentAdLayout);

      // Remember the display rotation
      final WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      // The display's rotation is kept in displayRotation.
      Display display = window.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tells applyTheme to take its colors from the toolbar theme.
      applyTheme(-1);
   }

/**
 * Tints the controls. A textColor of -1 means the active color comes from the toolbar theme; -1 is
 * also opaque white as an int, so opaque white cannot be passed in as a color. The inactive color
 * is derived from the theme using the active color, and without a toolbar theme it equals the
 * active one.
 */
private void applyTheme(int textColor) {
   if (textColor == -1) {
      // Use the toolbar theme so we get the right text and icon colors.
      int id = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
         this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, id));
      }
   }
   else {
      this.activeColor = textColor;
   }

   this.inactiveColor = this.activeColor;

   // Use the toolbar theme so we get the right text and icon colors.
   int id = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
   if (id != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), this.activeColor);
   }

   // SRC_IN fills each icon's shape with the chosen color. Transport buttons and times get the
   // active color, while shuffle and repeat start with the inactive one until their indicators are
   // updated.
   ImageView playImage = (ImageView)findViewById(R.id.play);
   if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
   }
   ImageView pauseImage = (ImageView)findViewById(R.id.pause);
   if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
   }
   TextView textView = (TextView)findViewById(R.id.track_title);
   if (textView != null) {
      textView.setTextColor(this.activeColor);
   }
   textView = (TextView)findViewById(R.id.time_current);
   if (textView != null) {
      textView.setTextColor(this.activeColor);
   }
   ImageView prevImage = (ImageView)findViewById(R.id.prev);
   if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
   }
   ImageView nextImage = (ImageView)findViewById(R.id.next);
   if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
   }
   ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
   if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
   }
   ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
   if (repeatImage != null) {
      repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
   }
   textView = (TextView)findViewById(R.id.time_total);
   if (textView != null) {
      textView.setTextColor(this.activeColor);
   }
}

      @Override
      protected Dialog onCreateDialog(int id) {
         Dialog dialog = null;

         switch (id) {
            // Info dialog: OK or cancel clears showingTrackInfo, so the dialog is not restored and
            // its fields are not filled again.
            case DIALOG_ID_TRACK_INFO: {
               trackInfoView = LayoutInflater.from(this)
                  .inflate(R.layout.audio_track_info, null);

               dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            }
            break;
            // Progress dialog: cancelling it stops a running fetch and removes the dialog, so the
            // next showDialog builds it fresh. With no task running, a cancel only dismisses it.
            case DIALOG_ID_TRACK_INFO_PROGRESS: {
               ProgressDialog progressDialog = new ProgressDialog(this);
               dialog = progressDialog;
               progressDialog.setMessage(getString(R.string.getting_track_info));
               progressDialog.setIndeterminate(true);

               progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                     }
                  }
               });
            }
            break;
            default: {
               dialog = super.onCreateDialog(id);
            }
            break;
         }

         return dialog;
      }

      @Override
      protected void onPrepareDialog(int id, Dialog dialog) {

         super.onPrepareDialog(id, dialog);

         // Each section of the info dialog (artist, album, year, Shoutcast, description) shows its
         // heading, divider and value only when the value is non-empty, and hides all three
         // otherwise. The title has a fallback text instead.
         if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = null;
               View headingView;
               View lineView;
               TextView valueTextView;

               textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  }
                  else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               headingView = trackInfoView.findViewById(R.id.artist_heading);
               lineView = trackInfoView.findViewById(R.id.artist_line);
               valueTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setText(trackInfoArtist);
                     valueTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               valueTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setText(trackInfoAlbum);
                     valueTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               valueTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setText(trackInfoYear);
                     valueTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               valueTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setText(trackInfoShoutcast);
                     valueTextView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               valueTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setText(trackInfoDescription);
                     valueTextView.setVisibility(View.VISIBLE);
                     // Restore the saved scroll position.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     // Scrolling is posted because the new description has not been laid out yet;
                     // an immediate scrollTo could be clamped to the old content height.
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (valueTextView != null) {
                     valueTextView.setVisibility(View.GONE);
                  }
               }
            }
         }
         else if (id == DIALOG_ID_TRACK_INFO_PROGRESS) {
            // Chooses the fetch. Live streams use ShoutcastInfoTask unless their uri equals
            // lastBadHtml; asset items use AssetTrackInfoTask on an asset file descriptor;
            // everything else uses UrlTrackInfoTask on the uri. With no pending item the dialog
            // just removes itself.
            if (gettingTrackInfoItem != null) {
               if (gettingTrackInfoItem.type.isLiveStream()) {
                  if (differsFromLastBadHtml(gettingTrackInfoItem.uri)) {
                     final AudioItem selectedItem = this.gettingTrackInfoItem;

                     // Callbacks clear the task and item first, then post the dialog work to
                     // handler, so the UI changes happen on the main thread whatever thread the
                     // task reports from.
                     ShoutcastInfoTask.Callback callback = new ShoutcastInfoTask.Callback() {
                        @Override
                        public void onComplete(final ShoutcastInfo info) {
                           trackInfoTask = null;
                           gettingTrackInfoItem = null;
                           if (handler != null) {
                              handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                                    // Get all the track info, and show it in the dialog.
                                    showTrackInfo(selectedItem, info);
                                 }
                              });
                           }
                        }

                        @Override
                        public void onError(final String message) {
                           trackInfoTask = null;
                           gettingTrackInfoItem = null;
                           if (handler != null) {
                              handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                    removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                                 }
                              });
                           }
                        }
                     };

                     ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                     trackInfoTask = task;
                     task.execute(gettingTrackInfoItem.uri);
                  }
                  else {
                     // No fetch happens; showTrackInfo posts the removal of this progress dialog
                     // and opens the info dialog with blank Shoutcast details.
                     showTrackInfo(gettingTrackInfoItem, ShoutcastInfo.empty());
                  }
               }
               else {
                  TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                     @Override
                     public void onComplete(final AudioItem item) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                                 // Show the track info in the dialog.
                                 showTrackInfo(item, null);
                              }
                           });
                        }
                     }

                     @Override
                     public void onError(final String message) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                              }
                           });
                        }
                     }
                  };

                  if (gettingTrackInfoItem.isAsset()) {
                     AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                     trackInfoTask = task;

                     // The asset path is the playlist folder plus the uri: folder "music" and uri
                     // "a.mp3" give "music/a.mp3". activePlaylist is assumed non-null here.
                     try {
                        // Get the file name from the selected item
                        String fileName = gettingTrackInfoItem.uri;
                        String baseFolder = activePlaylist.folder;
                        if (baseFolder != null && !"".equals(baseFolder)) {
                           fileName = baseFolder + "/" + fileName;
                        }

                        // openFd throws for missing assets and for assets stored compressed; the
                        // catch clears the request and removes the progress dialog.
                        AssetFileDescriptor fd = getAssets().openFd(fileName);
                        task.execute(fd);
                     } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                     trackInfoTask = task;
                     task.execute(gettingTrackInfoItem.uri);
                  }
               }
            }
            else {
               // Nothing to fetch, for example after a restore without a pending item, so the
               // dialog removes itself on the next main-thread turn.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);
                     }
                  });
               }
            }
         }
      }

      /**
       * Fills the saved info fields and opens the dialog on the main thread. Album, artist and
       * year come from the item.
       */
      private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
         // Can be called during onPrepareDialog, so the dialog swap is posted rather than done
         // now.
         trackInfoTask = null;
         gettingTrackInfoItem = null;

         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_ID_TRACK_INFO_PROGRESS);

                  // Get all the track info, and show it in the dialog.

                  String lineSep = System.getProperty("line.separator");
                  // Without stream info, the title is the item title alone. Otherwise the stream's
                  // song title follows after a blank line: item "Station" and song "Now" give
                  // "Station", an empty line, then "Now". Below it come five lines of stream
                  // statistics.
                  if (info == null || info == ShoutcastInfo.empty()) {
                     trackInfoTitle = item.title;
                     trackInfoShoutcast = "";
                  }
                  else {
                     if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                     }
                     else {
                        trackInfoTitle = item.title;
                     }

                     StringBuilder text = new StringBuilder();
                     // A status of 0 shows as offline, any other value as online; the four lines
                     // after it fill the listener counts and the bitrate into string templates.
                     text.append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep);
                     text.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSep);
                     text.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSep);
                     text.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSep);
                     text.append(getString(R.string.metadata_bitrate, info.bitrate));

                     trackInfoShoutcast = text.toString();
                  }

                  trackInfoAlbum = item.album;
                  trackInfoArtist = item.artist;
                  trackInfoYear = item.year;
                  trackInfoDescription = item.description;
                  // Year, album, artist and description come from the item even for streams, and
                  // the new dialog always opens scrolled to the top.
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(DIALOG_ID_TRACK_INFO);
               }
            });
         }
      }

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {

         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.audio_list_options_menu, menu);

         // The share item is either pinned to the toolbar with its icon or removed.
         if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         } else {
            menu.removeItem(R.id.share);
         }

         // The refresh item is kept only for expandable playlists. A progress request that arrived
         // before the menu existed is applied now that refreshItem is known.
         if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
               showProgressIndicator();
            }
         }
         else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
         }

         return super.onCreateOptionsMenu(inflater, menu, false);
      }

      @Override
      protected void onDestroy() {
         super.onDestroy();
         // Cancelling here stops a fetch whose callbacks would otherwise reach a destroyed
         // activity; clearing audioService makes later null checks skip service calls.
         if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
         }
         gettingTrackInfoItem = null;
         audioService = null;
      }

      @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
         // Ticks the submenu entries matching the stored modes; an unknown repeat mode ticks Off.
         MenuItem item = menu.findItem(R.id.shuffle_mode);
         if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
               Playlist.ShuffleMode mode = getShuffleMode();
               int actionId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
               item = subMenu.findItem(actionId);
               if (item != null) {
                  item.setChecked(true);
               }
            }
         }
         item = menu.findItem(R.id.repeat_mode);
         if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
               Playlist.RepeatMode mode = getRepeatMode();
               int actionId;
               switch (mode) {
                  case OFF: {
                     actionId = R.id.repeat_mode_off;
                     break;
                  }
                  case ONE_TRACK: {
                     actionId = R.id.repeat_mode_single;
                     break;
                  }
                  case ALL_TRACKS: {
                     actionId = R.id.repeat_mode_all;
                     break;
                  }
                  default: {
                     actionId = R.id.repeat_mode_off;
                     break;
                  }
               }
               item = subMenu.findItem(actionId);
               if (item != null) {
                  item.setChecked(true);
               }
            }
         }
         return super.onPrepareOptionsMenu(menu);
      }

    @Override
public boolean onOptionsItemSelected(MenuItem item) {
   // Shuffle items, and repeat items when there is no playlist, return false, which also passes
   // the item to super; super runs only when result is false.
   boolean result = true;
   int id = item.getItemId();
   if (id == R.id.refresh) {
      // The scroll position is saved before the list is rebuilt by the expand.
      savePosition();
      expandPlaylist();
   } else if (id == R.id.shuffle_mode_on) {
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = false;
   } else if (id == R.id.shuffle_mode_off) {
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = false;
   } else if (id == R.id.repeat_mode_off) {
      if (activePlaylist != null) {
         setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
         result = false;
      }
   } else if (id == R.id.repeat_mode_single) {
      if (activePlaylist != null) {
         setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
         result = false;
      }
   } else if (id == R.id.repeat_mode_all) {
      if (activePlaylist != null) {
         setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
         result = false;
      }
   } else if (id == R.id.goto_current_track) {
      // Only shows a toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   } else if (id == R.id.share) {

      String listeningToText = "";

      // Share text prefers the service's now-playing text once it is prepared, followed by the uri
      // for remote items. Without a prepared service it uses the playlist's current item, and the
      // activity title as a last resort.
      if (audioService != null && audioService.isPrepared()) {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 &&
            !nowPlaying.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, nowPlaying);
         }
         AudioItem currentItem = audioService.getCurrentItem();
         if (currentItem != null) {
            if (currentItem.isRemote()) {
               if (listeningToText.length() > 0) {
                  listeningToText += " ";
               }
               listeningToText += currentItem.uri;
            }
         }
      } else if (activePlaylist != null) {
         int currentTrackIndex = activePlaylist.getCurrentIndex();
         if (currentTrackIndex != -1) {
            AudioItem currentItem = activePlaylist.getCurrentItem();

            listeningToText = getListeningText(currentItem);
         }
      }

      if (listeningToText.length() == 0) {
         listeningToText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
      startActivity(shareIntent);
   } else if (id == R.id.stop) {
      if (audioService != null) {
         Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
         startService(intent);
      }

   } else {
      result = false;
   }
   return result || super.onOptionsItemSelected(item);
}

    @Override
protected void onPause() {
   // Saves the list position and playlist state each time the activity leaves the foreground.
   super.onPause();
   savePosition();
   retainingInstance = false;
}

      @Override
      protected void onRestart() {
         super.onRestart();

         // Expandable playlists refresh their ads on return. An EXPANDED status expands again,
         // SAVED reloads with a one-day max age, and any other status does nothing.
         if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio188222_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
               expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {

               startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
         }
      }

      @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
      }

      @Override
      protected void onResume() {

    super.onResume();
      }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

      @Override
      public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // Keys must match those onCreate reads. The scroll offset is read from the live view only
         // while the info dialog shows; otherwise the key is not written and onCreate falls back
         // to 0.
         if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
         }
         outState.putString("LastBad7Html", lastBadHtml);
         outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
         if (showingTrackInfo && trackInfoView != null) {
            View saveView = trackInfoView.findViewById(R.id.scrollview);
            if (saveView != null) {
               trackInfoScrollY = saveView.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
         outState.putString("TrackInfoTitle", trackInfoTitle);
         outState.putString("TrackInfoAlbum", trackInfoAlbum);
         outState.putString("TrackInfoArtist", trackInfoArtist);
         outState.putString("TrackInfoYear", trackInfoYear);
         outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
         outState.putString("TrackInfoDescription", trackInfoDescription);

         outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
         outState.putBoolean("NeedRefreshAction", needRefreshAction);
         outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

         outState.putString("StatusText", statusText);
      }

      @Override
      protected void onStart() {

         super.onStart();

         // Player type is read again each time the activity becomes visible.
         playerType = PodcastPreferences.getPlayerType(this);

         if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev622020.app663222.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev622020.app663222.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
         }
         // Each receiver is registered once per start through
         // AudioCacheService.registerAppReceiver and released in onStop with unregisterReceiver;
         // the null checks stop a second registration.
         if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev622020.app663222.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev622020.app663222.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev622020.app663222.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev622020.app663222.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            AudioCacheService.registerAppReceiver(this, audioServiceReceiver, filter);
         }
         if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev622020.app663222.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            AudioCacheService.registerAppReceiver(this, ringtoneReceiver, filter);
         }

         if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            AudioCacheService.registerAppReceiver(this, playlistReceiver, filter);
         }

         // Brings the seek bar into line with a service that may already be bound.
         updateSeekBar();
      }

    @Override
protected void onStop() {

    super.onStop();

   // The playlist is saved unless the manager is already saving or expanding it.
   if (playlistIsExpandable) {
      if (!Audio188222_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylistToFile();
      }
   }

      // Cancelling lets the next refreshList or cache connection start a fresh pass.
      if (cacheStateTask != null) {
         cacheStateTask.cancel(true);
         cacheStateTask = null;
      }

      // A bind still pending is undone too, since bindService was already called for it.
      if (serviceBound || serviceBinding) {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheServiceBound) {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropped so that later updates look the views up again instead of using stale ones.
      trackTitleView = null;
      seekBar = null;

      hideProgressIndicator();
   }

          @Override
            protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor) {
    				      // -1 means no swatch color: the music controls keep their background,
    				      // but applyTheme still runs with the title color.
    				      if (swatchRGB != -1) {
         this.swatchColor = swatchRGB;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.swatchColor);
         }
      }

      applyTheme(swatchTitleTextColor);

          }
            
          @Override
            protected void onUserLeaveHint() {
         }
      
   private int swatchColor;

   /**
    * Last text given to setTrackTitle. It is saved and restored, and compared with the no-track
    * string to decide whether a stop should blank the title.
    */
   private String statusText;

   private boolean isPlayingActivePlaylist() {
      boolean isPlayingActivePlaylist = false;
      // False when either the service or the playlist is missing; otherwise true when the
      // service's playlist isSame as ours.
      if (audioService != null && activePlaylist != null) {
         isPlayingActivePlaylist = activePlaylist.isSame(audioService.getPlaylist());
      }
      return isPlayingActivePlaylist;
   }

      private boolean canWriteSettings() {
         boolean canWriteSettings = true;
         // Before Android M the write-settings permission does not exist, so it counts as granted.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
         }
         return canWriteSettings;
      }

      private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
         pendingRequestCode = requestCode;
         pendingItemIndex = itemIndex;
         // OK opens the system write-settings screen for this package, and its result returns
         // through onActivityResult with code 50. Cancel or back clears the pending action.
         showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
                     public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri has to match the installed application id, or
                        // the settings screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev622020.app663222"));
                        startActivityForResult(intent, 50);
                     }
                     break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
      }

      private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
         DialogInterface.OnCancelListener onCancelListener) {

         // One listener serves both buttons; its which argument tells them apart.
         new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
      }

      private void startPlaylistLoad(long timeLimit) {
         // Asks the manager to load the playlist file. The file name must match the one
         // savePlaylistToFile and expandPlaylist use, and the answer arrives as a PLAYLIST_LOADED
         // or PLAYLIST_NOT_LOADED broadcast.
         Intent intent = new Intent("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.LOAD", null, this,
            Audio188222_PlaylistManager.class);
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", "Audio188222_playlist.json");
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
         startService(intent);
      }

      private void updatePlayPauseButtons(boolean playerIsPlaying) {

         // Pause shows only while the player is playing this activity's playlist; in every other
         // case the play button shows.
         if (playerIsPlaying && isPlayingActivePlaylist()) {

            if (playButton == null) {
               playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
               playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
               pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
               pauseButton.setVisibility(View.VISIBLE);
            }
         } else {
            if (playButton == null) {
               playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
               playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
               pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
               pauseButton.setVisibility(View.GONE);
            }
         }
      }

      private void updateSeekBar() {
         // Always looked up again, since onStop nulls it. The bar is enabled only while the
         // service plays this playlist, and then takes the track's duration as its max.
         seekBar = (SeekBar) findViewById(R.id.seekbar);
         if (seekBar != null) {
            boolean enableSeekBar = false;
            if (audioService != null && isPlayingActivePlaylist()) {
               enableSeekBar = true;
            }
            seekBar.setEnabled(enableSeekBar);

            if (enableSeekBar) {
               if (audioService.isPrepared()) {
                  seekBar.setMax(audioService.getDuration());

                  // A null title view, after onStop or playTrack, means the title has to be
                  // fetched again from the service.
                  if (trackTitleView == null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // -1 from getCurrentPosition or getDuration shows as 0:00.
                  int position = audioService.getCurrentPosition();
                  if (position != -1) {
                     seekBar.setProgress(position);
                     setCurrentTime(TimeFormatter.format(position));
                  } else {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
                  int duration = audioService.getDuration();
                  if (duration != -1) {
                     setTotalTime(TimeFormatter.format(duration));
                  } else {
                     setTotalTime("0:00");
                  }

                  // Starts the one-second refresh loop; progressUpdater keeps it going only while
                  // playing.
                  if (audioService.isPlaying()) {
                     seekBar.postDelayed(progressUpdater, 1000);
                  }
               } else {
                  seekBar.setProgress(0);
               }
               seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress,
                                                boolean fromUser) {
                     // Only user drags seek, and only in this playlist's player; changes made in
                     // code, such as setProgress, do not.
                     if (fromUser) {

                        if (audioService != null) {
                           if (isPlayingActivePlaylist()) {
                              audioService.seekTo(progress);
                           }
                           setCurrentTime(TimeFormatter.format(progress));
                        }
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {

                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                  }
               });
               // Play and pause buttons follow the service state whenever the bar is enabled.
               updatePlayPauseButtons(audioService.isPlaying());
            }
         }
      }

      private void setTotalTime(String text) {
         if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
         }
         if (totalTimeView != null) {
            totalTimeView.setText(text);
         }
      }
      
         /**
          * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws on a stored
          * name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks
          * apply only when getSharedPreferences returns null.
          */
         private Playlist.ShuffleMode getShuffleMode() {

         Playlist.ShuffleMode mode = null;
         SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app663222.AudioActivity", Context.MODE_PRIVATE);
         if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
         }
         if (mode == null) {
            if (activePlaylist != null) {
               mode = activePlaylist.shuffleMode;
            }
            else if (audioService != null) {
               mode = audioService.getShuffleMode();
            }
            else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
         }
         return mode;
      }

          private Playlist.RepeatMode getRepeatMode() {

         Playlist.RepeatMode mode = null;
         SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app663222.AudioActivity", Context.MODE_PRIVATE);
         if (preferences != null) {
            // Same scheme as the shuffle mode, with key REPEAT_MODE and default OFF.
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
         }
         if (mode == null) {
            if (activePlaylist != null) {
               mode = activePlaylist.repeatMode;
            }
            else if (audioService != null) {
               mode = audioService.getRepeatMode();
            }
            else {
               mode = Playlist.RepeatMode.OFF;
            }
         }
         return mode;
      }

      private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
         ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
         if (imageButton != null) {
            switch (mode) {
               case SEQUENTIAL:
                  imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                  break;
               // SHUFFLE only changes the tint and keeps the current drawable.
               case SHUFFLE:
                  imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                  break;
               default: {
                  imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               }
               break;
            }
         }
      }

          private void updateRepeatIndicator(Playlist.RepeatMode mode) {
          ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
         if (imageView != null) {
            switch (mode) {
               case OFF: {
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               }
               break;
               // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the same icon as OFF
               // and differs only in its active tint.
               case ONE_TRACK:
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                  break;
               case ALL_TRACKS: {
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  int colorPrimary = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                  imageView.setColorFilter(colorPrimary);
                  imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               }
               break;
               default: {
                  imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               }
               break;
            }
         }
      }

   private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastMessage) {
      // The shown playlist takes the new mode and, for SHUFFLE, a new order.
      if (activePlaylist != null) {
         activePlaylist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            activePlaylist.shuffle();
         }
      }

      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      // Keep the service's playlist in sync
      if (servicePlaylist != null) {
         // The service's playlist gets the same mode. For SHUFFLE it copies our order when the
         // sizes match or it has no items; for example, a 10-entry order copies onto a 10-item
         // service playlist, while a 12-item one shuffles itself instead.
         servicePlaylist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean refreshOrder = false;
            if (activePlaylist != null) {
               if (activePlaylist.shuffleOrder != null) {
                  if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                     activePlaylist.shuffleOrder.size() == servicePlaylist.items.size()) {
                     servicePlaylist.shuffleOrder = new ArrayList<>(activePlaylist.shuffleOrder);
                     refreshOrder = true;
                  }
               }
            }
            if (!refreshOrder) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(newMode);

      // commit writes synchronously, so the new mode is stored before any later getShuffleMode
      // call.
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app663222.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }

      // Indicator taps pass a message; menu choices pass null and show no toast.
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

      private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
         // The service, the shown playlist, the indicator and the stored preference are all
         // updated, in that order.
         if (audioService != null) {
            audioService.setRepeatMode(newMode);
         }
         if (activePlaylist != null) {
            activePlaylist.repeatMode = newMode;
         }

         updateRepeatIndicator(newMode);

         SharedPreferences preferences = getSharedPreferences("com.mivorio.dev622020.app663222.AudioActivity", Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putString("REPEAT_MODE", newMode.name());
               editor.commit();
            }
         }

         if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
         }
      }

      private void setTrackTitle(String title) {

         // statusText changes even when the view is missing, so the saved state keeps the latest
         // title.
         statusText = title;
         if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
         }
         if (trackTitleView != null) {
            trackTitleView.setText(title);
         }
      }

      private void setCurrentTime(String text) {
         if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
         }
         if (currentTimeView != null) {
            currentTimeView.setText(text);
         }
      }

      private void showToast(String message) {
         if (message != null && message.length() > 0) {
            // The toast is created empty on first use and reused afterwards.
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }

      private void savePosition() {
         if (layoutManager != null) {
            // Stores the first fully visible row, 0 when none is, for refreshList to scroll back
            // to. It also stores the playlist's player state and current track; playerState is
            // assumed non-null.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
               index = 0;
            }
            // getPreferences uses this activity's own preference file, apart from the shared mode
            // preferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
               SharedPreferences.Editor editor = preferences.edit();
               if (editor != null) {
                  editor.putInt("listIndex", index);
                  if (activePlaylist != null) {
                     editor.putString("playerState", activePlaylist.playerState.name());
                     editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                  }
                  editor.commit();
               }
            }
         }
      }

          private void savePlaylistToFile() {

          Intent intent = new Intent("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.SAVE", null, this,
          Audio188222_PlaylistManager.class);
          intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", "Audio188222_playlist.json");
          // The manager reads the playlist from its static field, so that field is set before the
          // SAVE intent starts.
          Audio188222_PlaylistManager.setCurrentPlaylist(activePlaylist);
          startService(intent);
      }

          private boolean hasTelephony() {
      boolean hasTelephony = true;

          // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
          // none.
          TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.
          TELEPHONY_SERVICE);
          if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
               hasTelephony = false;
            }
         }

      return hasTelephony;
   }

      private void showProgressIndicator() {
         // Before the menu exists the request is deferred through startProgressWhenReady and
         // applied in onCreateOptionsMenu.
         if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
         }
         else {
            startProgressWhenReady = true;
         }
      }

      private void hideProgressIndicator() {
         if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
         }
         // Also cancels any deferred request.
         startProgressWhenReady = false;
      }

      private void expandPlaylist() {
         Intent intent = new Intent("com.mivorio.dev622020.app663222.Audio188222.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio188222_PlaylistManager.class);

         // Hands the manager a playlist built with the stored modes and the shared name, and
         // passes the four resource array ids for it to fill the tracks from. The manager saves
         // the result and announces it with PLAYLIST_EXPANDED.
         Playlist.Builder builder = new Playlist.Builder(this);
         builder.name = "Audio188222/playlist_663222_622020_188222";
         builder.loadMode = Playlist.LoadMode.AUTOMATIC;
         builder.shuffleMode = getShuffleMode();
         builder.repeatMode = getRepeatMode();
         builder.className = getClass().getName();
         Audio188222_PlaylistManager.setCurrentPlaylist(builder.build());

         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188222_track_files);
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188222_track_titles);
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188222_track_descriptions);
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188222_track_types);
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.FILENAME", "Audio188222_playlist.json");
         intent.putExtra("com.mivorio.dev622020.app663222.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
         showProgressIndicator();
      }

      private void refreshList() {

         if (recyclerView != null) {

            // The adapter is created once and then only given the new playlist, which keeps the
            // list's view state.
            if (recyclerView.getAdapter() == null) {
               RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, activePlaylist);
               recyclerView.setAdapter(adapter);
            } else {
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(activePlaylist);
               }
            }

            // Scrolls back to the row stored by savePosition, row 0 if none was stored.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
               int index = preferences.getInt("listIndex", 0);
               if (layoutManager != null) {
                  layoutManager.scrollToPosition(index);
               }
            }


            startCacheStateTask();
            // On a first creation with a bound service, track 0 plays when the service is stopped,
            // or paused on a different playlist; the flag is cleared even when nothing plays.
            if (freshStart && activePlaylist != null && audioService != null) {
               boolean samePlaylist = activePlaylist.isSame(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                  playTrack(0);
               }
               freshStart = false;
            }
         }
      }

      private void startCacheStateTask() {
         // Starts a pass only if none is held and both the playlist and the cache service are
         // present.
         if (cacheStateTask == null && activePlaylist != null && cacheService != null) {
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = this;
            cacheStateTask.execute();
         }
      }

      private void playTrack(int index) {
         if (activePlaylist != null) {
            // The index is set on the shown playlist, but the item is read from the adapter's
            // playlist, normally the same instance.
            activePlaylist.setCurrentIndex(index);
         }
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
         if (item != null) {
            // Playback starts only with a bound service. The service gets this playlist with
            // resume cleared, and the play intent carries the track index.
            if (audioService != null) {
               audioService.setPlaylist(activePlaylist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev622020.app663222.extra.TRACK_INDEX", index);

               startService(intent);

               // Clearing the title view makes updateSeekBar fetch the new now-playing text.
               trackTitleView = null;
               // The intent is reused to bind when the service is not bound yet; otherwise the
               // seek bar is updated at once.
               if (!serviceBound) {
                  serviceBinding = true;
                  bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
               } else {
                  updateSeekBar();
               }
            }
         }
      }

      /**
       * Name of a sound type for toast messages; any type other than ringtone, notification or
       * alarm throws, and callers pass only those three.
       */
      private String getTypeName(int ringtoneType) {
         String typeName = null;
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               typeName = getString(R.string.ringtone);
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               typeName = getString(R.string.notification_sound);
               break;
            case RingtoneManager.TYPE_ALARM:
               typeName = getString(R.string.alarm_sound);
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
         return typeName;
      }

      private void setAsSound(int index, int ringtoneType) {
         String state = Environment.getExternalStorageState();
         // A read-only mount is not enough here; it has to be mounted writable.
         if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (activePlaylist != null) {
               AudioItem item = null;

               if (activePlaylist.isValidIndex(index)) {
                  item = activePlaylist.getItem(index);
               }

               if (item != null) {
                  // Live streams cannot become a sound. A ringtone also needs a phone radio, while
                  // notification and alarm sounds do not.
                  if (item.type.isLiveStream()) {
                     Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  }
                  else {
                     if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports its result as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev622020.app663222.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev622020.app663222.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                        intent.putExtra("com.mivorio.dev622020.app663222.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                     }
                     else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                     }
                  }
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

         }
         else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
               getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

         }
      }


}

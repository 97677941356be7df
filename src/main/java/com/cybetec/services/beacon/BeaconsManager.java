/*
 * Keeps a persisted list of beacon regions and drives the AltBeacon library with it. Monitor posts
 * a notification when a tracked region is entered while the app is in the background. Scanner
 * ranges all beacons and picks the strongest tracked one as the active article. The constructor
 * restores the delay and region list from shared preferences, and the first region sync binds the
 * library; its service connection then starts ranging. The active beacon is shared state guarded
 * by this object's lock, and a timer clears it after the configured delay once ranging stops
 * seeing tracked beacons.
 */
package com.cybetec.services.beacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconsManager implements BeaconConsumer {

  /**
   * Default time, in seconds, that the active beacon survives without being ranged; initTimer
   * multiplies by 1000, so 1800 gives 1,800,000 ms, thirty minutes.
   */
  public static final int    DELAY_DEFAULT = 1800;// in seconds

  public static final String EXTRA_ARTICLE = "beacon_article";
  public static final String EXTRA_REGIONS = "regions";
  public static final String EXTRA_DELAY   = "delay";

  private BeaconManager      mBeaconManager;

  private Timer              mTimer;
  private Context            mContext;

  /**
   * Current regions in insertion order, kept in step with mMap, which maps each region's uniqueId
   * to it for lookups from region callbacks and ranging passes.
   */
  private ArrayList<BeaconRegionData> mItems;
  private Map<String, BeaconRegionData> mMap;
  private Monitor mMonitor;
  private Scanner mScanner;
  private SharedPreferences  mPrefs;

  /**
   * Article id of the strongest tracked beacon, or null when none; read and written under this
   * object's lock.
   */
  private String             mActiveBeacon;

  private int mDelay = DELAY_DEFAULT;

  private boolean mIsInit;

  /**
   * Set by the app lifecycle callbacks; while false, region entries post a notification.
   */
  private boolean mIsForeground;

  public BeaconsManager(Context context) {
    mContext = context;

    mItems = new ArrayList<>();
    mMap = new HashMap<>();

    mScanner = new Scanner();
    mMonitor = new Monitor();

    mPrefs = mContext.getSharedPreferences("beacon_service", Context.MODE_PRIVATE);

    // -1 marks a delay never stored; the default is then written back so later reads find it.
    mDelay = mPrefs.getInt(EXTRA_DELAY, -1);
    if (mDelay == -1) {
      setDelay(DELAY_DEFAULT);
    }
    // Restoring a stored list goes through addRegions, which also performs the one-time library
    // setup; with nothing stored, setup waits for the first updateRegions.
    String strItems = mPrefs.getString(EXTRA_REGIONS, null);
    if (strItems != null) {
      addRegions(new Gson().fromJson(strItems, new TypeToken<ArrayList<BeaconRegionData>>() {
      }.getType()));
    }
  }

  /**
   * Clears any existing parsers so only this single layout is matched, then binds this consumer;
   * ranging begins only once onBeaconServiceConnect fires.
   */
  private void init() {
    LogManager.setLogger(Loggers.verboseLogger());
    LogManager.setVerboseLoggingEnabled(true);

    mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());

    mBeaconManager.getBeaconParsers().clear();
    mBeaconManager
        .getBeaconParsers()
        .add(
            new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

    mBeaconManager.setBackgroundMode(false);

    mBeaconManager.bind(this);
  }

  /**
   * Syncs the tracked set to items by equality: regions no longer listed are dropped from the
   * list, both helpers and the map, then new ones are registered, while items already tracked are
   * left untouched, so repeating the same list changes nothing. For example, tracked [A, B] with
   * items [B, C] removes A and adds C.
   */
  private void addRegions(final ArrayList<BeaconRegionData> items) {
    if (!mIsInit) {
      init();
      mIsInit = true;
    }

    ArrayList<BeaconRegionData> itemsRemove = new ArrayList<>();
    for (BeaconRegionData item : mItems) {
      if (!items.contains(item)) {
        itemsRemove.add(item);
      }
    }
    for (BeaconRegionData item : itemsRemove) {
      mItems.remove(item);
      mMonitor.removeRegion(item);
      mScanner.removeRegion(item);
      mMap.remove(item.uniqueId);
    }

    for (int i = 0; i < items.size(); i++) {
      BeaconRegionData item = items.get(i);
      if (!mItems.contains(item)) {
        mMap.put(item.uniqueId, item);

        mMonitor.addRegion(item);
        mScanner.addRegion(item);

        mItems.add(item);
        LogSystem.d("BeaconsManager: listen region: " + item);
      }
    }
  }

  /**
   * Stores mItems as JSON after syncing so the constructor can restore exactly the tracked
   * regions; commit writes synchronously.
   */
  public void updateRegions(final ArrayList<BeaconRegionData> items) {
    addRegions(items);

    String regions = new Gson().toJson(mItems);
    mPrefs.edit().putString(EXTRA_REGIONS, regions).commit();
  }

  /**
   * Returns null for a value Identifier cannot parse; a null identifier in a Region matches any
   * value, so a bad id widens the region instead of failing.
   */
  private Identifier parseId(String value) {
    Identifier identifier;
    try {
      identifier = Identifier.parse(value);
    } catch (Exception e) {
      identifier = null;
    }
    return identifier;
  }

  /**
   * Opens MagazineActivity with the region's article id and optional command; with
   * FLAG_UPDATE_CURRENT and a fixed notification id, a newer entry replaces both the pending
   * intent's extras and the shown notification.
   */
  private void sendNotification(BeaconRegionData item) {
    Intent notifyIntent = new Intent(mContext, MagazineActivity.class);
    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (item.notificationCommand != null) {
      notifyIntent.putExtra("notification_command", item.notificationCommand);
    }
    notifyIntent.putExtra(EXTRA_ARTICLE, item.articleId);

    PendingIntent pendingIntent =
        PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification =
        NotificationUtils.buildNotification(mContext, "general",
            item.notificationTitle, item.notificationContent, pendingIntent);

    NotificationManager notificationManager =
        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    notificationManager.notify(2002, notification);
  }

  @Override
  public Context getApplicationContext() {
    return mContext;
  }

  public void onAppBackground() {
    mIsForeground = false;
  }

  public void onAppForeground() {
    mIsForeground = true;
  }

  /**
   * Called by the library once bind completes; ranging cannot start before this.
   */
  @Override
  public void onBeaconServiceConnect() {
    mScanner.start();
  }

  @Override
  public void unbindService(ServiceConnection connection) {
    mContext.unbindService(connection);
  }

  @Override
  public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
    return mContext.bindService(intent, connection, mode);
  }

  /**
   * Returns a copy so callers do not hold the scanner's list, which is cleared and refilled on
   * every ranging pass.
   */
  public ArrayList<String> getCurrentBeacons() {
    return new ArrayList<>(mScanner.getCurrentBeacons());
  }

  /**
   * Takes effect for the next timer started; a timer already running keeps its old delay.
   */
  public void setDelay(int delay) {
    mDelay = delay;
    mPrefs.edit().putInt(EXTRA_DELAY, mDelay).commit();
  }

  /**
   * Holds one RegionBootstrap per region uniqueId; each bootstrap delivers its region's enter and
   * exit callbacks here.
   */
  private class Monitor implements BootstrapNotifier {
    private Map<String, RegionBootstrap> mBootstraps = new HashMap<>();
    
    Monitor() {
    }

    void addRegion(BeaconRegionData item) {
      Region region =
          new Region(item.uniqueId, parseId(item.id1), parseId(item.id2), parseId(item.id3));
      
      RegionBootstrap mRegionBootstrap = new RegionBootstrap(this, region);
      mBootstraps.put(item.uniqueId, mRegionBootstrap);
    }

    void removeRegion(BeaconRegionData item) {
      mBootstraps.get(item.uniqueId).disable();
      mBootstraps.remove(item.uniqueId);
    }

    @Override
    public void didEnterRegion(Region region) {
      // look for beacon region
      BeaconRegionData item = mMap.get(region.getUniqueId());

      if (item != null) {
        if (!mIsForeground) {
          sendNotification(item);
        }
      }
    }

    @Override
    public void didExitRegion(Region region) {
      // look for beacon region
      final BeaconRegionData item = mMap.get(region.getUniqueId());

      if (item != null) {
        TextUtils.equals(item.articleId, mActiveBeacon);
      }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
      // do nothing
    }

    @Override
    public Context getApplicationContext() {
      return BeaconsManager.this.getApplicationContext();
    }
  }

  private class Scanner implements RangeNotifier {

    private List<String> mCurrentBeacons;

    Scanner() {
      mCurrentBeacons = new ArrayList<>();
    }

    /**
     * Ranges a region whose identifiers are all null, so every beacon matching the parser is
     * reported, not only tracked ones; setCurrentBeacons filters them against mMap.
     */
    void start() {
      mBeaconManager.addRangeNotifier(this);
      Region region = new Region("BeaconScanner", null, null, null);
      try {
        mBeaconManager.startRangingBeaconsInRegion(region);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
      setCurrentBeacons(beacons);
    }
    /**
     * Rebuilds the list from one ranging pass, looking each beacon up in mMap by the key
     * getBeaconUniqueID builds from its three ids, and picks the tracked beacon with the highest
     * RSSI; for readings of -75 and -60 the -60 one wins.
     */
    private synchronized void setCurrentBeacons(Collection<Beacon> beacons) {
      StringBuilder stringBuilder = new StringBuilder();
      mCurrentBeacons.clear();
      String activeBeacon = null;
      // MIN_VALUE lets the first tracked beacon always become the initial candidate.
      int activeRssi = Integer.MIN_VALUE;

      for (Beacon beacon : beacons) {
        String uid =
            BeaconRegionData.getBeaconUniqueID(beacon.getId1().toString(),
                beacon.getId2().toString(), beacon.getId3().toString());
        BeaconRegionData beaconRegionData = mMap.get(uid);
        if (beaconRegionData != null) {
          mCurrentBeacons.add(beaconRegionData.articleId);
          if (beacon.getRssi() > activeRssi) {
            activeBeacon = beaconRegionData.articleId;
            activeRssi = beacon.getRssi();
          }
          stringBuilder.append(beaconRegionData.articleId).append(" ").append("Rssi=")
              .append(beacon.getRssi()).append(", ");
        }
      }
      checkActiveBeacon(activeBeacon, activeRssi);
    }

    /**
     * Returns the live list; the outer getCurrentBeacons copies it.
     */
    synchronized List<String> getCurrentBeacons() {
      return mCurrentBeacons;
    }

    void addRegion(BeaconRegionData item) {
      // do nothing
    }

    void removeRegion(BeaconRegionData item) {
      // do nothing
    }
  }

  /**
   * Losing all tracked beacons starts the clearing timer, while seeing any tracked beacon cancels
   * it; setActiveBeacon, which refreshes the UI, runs only when the strongest article changes, so
   * a steady signal causes no refresh.
   */
  private synchronized void checkActiveBeacon(String activeBeacon, int rssi) {
    if (mActiveBeacon != null) {
      if (activeBeacon == null) {
        initTimer();
      } else {
        if (!TextUtils.equals(mActiveBeacon, activeBeacon)) {
          setActiveBeacon(activeBeacon, rssi);
          cancelTimer();
        } else {
          cancelTimer();
        }
      }
    } else {
      if (activeBeacon != null) {
        setActiveBeacon(activeBeacon, rssi);
        cancelTimer();
      }
    }
  }

  public synchronized String getActiveBeacon() {
    return mActiveBeacon;
  }

  /**
   * Refreshes all pages of the template container, when one exists, so they can reflect the new
   * active article.
   */
  private synchronized void setActiveBeacon(String activeBeacon, int rssi) {
    mActiveBeacon = activeBeacon;
    MagPageViewContainer magPageViewContainer =
        NewManager.getInstance().getTemplateUIContainer();
    if (magPageViewContainer != null) {
      magPageViewContainer.refreshAll();
    }
    LogSystem.d("BeaconsManager: active beacon " + mActiveBeacon + " with Rssi = "
        + rssi);
  }

  /**
   * Schedules a one-shot clearing of the active beacon after mDelay seconds; while a timer exists
   * further calls do nothing, so repeated empty passes do not restart the countdown.
   */
  private void initTimer() {
    if (mTimer == null) {
      mTimer = new Timer();
      mTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs on the Timer thread; the task then cancels its own timer so mTimer is null again.
          setActiveBeacon(null, 0);
          cancelTimer();
        }
      }, mDelay * 1000);
    }
  }

  /**
   * Discards the timer so a later initTimer can schedule a fresh one.
   */
  private void cancelTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }
}

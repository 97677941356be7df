/*
 * Reads the Interstitial elements of a template, keeps the enabled ones that have at least one
 * timing, and decides when one should be shown. Callers run update to parse, onLaunch at start
 * (which resets every interstitial, records the launch times and returns the first one due),
 * newClick on each click, onPageChanged on page switches, and onInterstitialClosed once a shown
 * interstitial closes, which starts the next wait and, for the cross-use modes, saves progress in
 * Preferences. Each entry point refreshes mCurrentTime, and the inner Interstitial reads it along
 * with the launch times set in onLaunch. Each Interstitial walks through its own list of Timing
 * steps, firing on elapsed seconds or on a click count.
 */
package com.cybetec.model.template;

import com.cybetec.NewManager;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * class which stored information about interstitials an management this stuff
 */
public class Interstitials {
    public static final String TAG = "Interstitials";

    // parameter CrossUses in interstitials
    private static final int RESET = 0; // reset state interstitial when app run; it is default
    /**
     * With this mode saved progress is restored in init only when NewManager reports afterRefresh,
     * otherwise it is deleted, and check measures from the app launch time.
     */
    private static final int RESET_EXCEPT_REFRESH = 1; // do not reset state interstitial when app run becoss page refresh;
    /**
     * Saved progress is always restored, and the first wait is measured from the app's first
     * launch time stored in Preferences.
     */
    private static final int DONT_RESET = 2; // don't reset state interstitial never

    /**
     * One step of an interstitial's schedule; a step whose seconds stay below 0 and whose clicks
     * stay 0 or below can never fire, since check tests only clicks > 0 and seconds >= 0.
     */
    private static class Timing {
        int seconds = -1;               // period for interstitial appearing since its opening if specified
        int clicks = -1;                // regulates interstitial appearing on clicking

        int clicksCount;
        long happenedTime;
        boolean isWaitingToClose;

        void reset() {
            clicksCount = 0;            // number of existing clicks since interstitial brought up
            happenedTime = 0;           // if 0, then it's the very first one
            isWaitingToClose = false;   // if set, indicates that it can't be used until corresponding modal opened, and closed
        }
    }

    /**
     * Kept in template order, which sets priority: onLaunch and newClick both return the earliest
     * one that fires. update appends without clearing, so calling it again adds entries.
     */
    private final List<Interstitial> mInterstitials = new ArrayList<Interstitial>();
    private long mAppFirstLaunchTime;
    private long mAppLaunchTime;
    private long mSessionLaunchTime;
    private long mCurrentTime;

    /**
     * Each Interstitial constructor reads its element through its end tag, and nextTag then moves
     * on to the next sibling or to the closing Interstitials tag that ends the loop.
     */
    public void update(XmlPullParser parser, final Template template) throws XmlPullParserException, IOException {
        if (parser.getEventType() == XmlPullParser.START_TAG && "Interstitials".equals(parser.getName())) {
            parser.nextTag();
            while (parser.getEventType() != XmlPullParser.END_TAG || !"Interstitials".equals(parser.getName())) {
                Interstitial interstitial = new Interstitial(parser, template);
                // keep enabled interstitials having timings
                if (interstitial.enabled && interstitial.timings.size() > 0) {
                    mInterstitials.add(interstitial);
                }
                parser.nextTag();
            }
        }
    }

    /**
     * Every interstitial is initialised before the times are recorded, and mSessionLaunchTime is
     * set to now, so RESET timings count from this call. Checking passes newClick=false so no
     * click is counted, and it stops at the first interstitial that fires, leaving later ones
     * unchecked.
     */
    public Interstitial onLaunch(int pageID) {
        for (Interstitial interstitial : mInterstitials) {
            interstitial.init(); // init count for show interstitial on this page
        }
        mAppFirstLaunchTime = Preferences.getInstance().getFirstLaunchTime();
        mAppLaunchTime = NewManager.getInstance().getLaunchTime();
        mCurrentTime = System.currentTimeMillis();
        mSessionLaunchTime = mCurrentTime;
        for (Interstitial interstitial : mInterstitials) {
            if (interstitial.check(pageID, null, false, false))
                return interstitial;
        }
        return null;
    }

    /**
     * Every interstitial is checked so that each can count the click, but once one fires the later
     * ones get isTriggered=true: they still count the click and move their page gate yet cannot
     * fire, so the earliest one that fires is returned.
     */
    public Interstitial newClick(int pageID, String collectionName) {
        mCurrentTime = System.currentTimeMillis();
        Interstitial selected = null;
        for (Interstitial interstitial : mInterstitials) {
            if (interstitial.check(pageID, collectionName, true, selected != null)) {
                selected = interstitial;
            }
        }
        return selected;

    }

    /**
     * Only records the page for interstitials gated on page changes; it always returns null.
     */
    public Interstitial onPageChanged(int pageID) {
        mCurrentTime = System.currentTimeMillis();
        for (Interstitial interstitial : mInterstitials) {
            interstitial.onPageChanged(pageID);
        }
        return null;
    }

    /**
     * The id is matched against both the ad style id and the page id, so an interstitial shown as
     * an ad or as a page is closed through the same call.
     */
    public void onInterstitialClosed(int pageID) {
        mCurrentTime = System.currentTimeMillis();
        for (Interstitial interstitial : mInterstitials) {
            if ((interstitial.adStyle != null && interstitial.adStyle.id == pageID) || (interstitial.pageId == pageID) )
                interstitial.onInterstitialClosed();
        }
    }

    /**
     * Not static, so it reads the enclosing object's mCurrentTime and launch times when it checks
     * and closes.
     */
    public class Interstitial {
        private static final String TAG_INTERSTITIAL = "Interstitial";

        public int pageId;
        public AdStyle adStyle;
        public String notificationArticle;

        /**
         * Key for saved progress, built as "PageID:AdID"; for example PageID 12 with no AdID gives
         * "12:-1". The saved value has the form "timingPos:time".
         */
        private String storeId;

        PortalRights.SecuredItem ifLocked;
        PortalRights.SecuredItem ifNotLocked;
        List<Integer> forPages;
        List<Integer> notInPages;
        List<String> forCollections;
        List<String> notInCollections;
        boolean enabled;
        int crossUses;
        List<Timing> timings = new ArrayList<Timing>();
        int currentTimingPos;
        boolean repeat;
        boolean ifNoGps;
        int prevPageId;
        boolean onlyOnPageChange;

        /**
         * Builds an enabled interstitial with empty filter lists, which check treats as no
         * restriction, and with no timings.
         */
        Interstitial(int pageId) {
            // from interstitial page
            this.pageId = pageId;
            enabled = true;
            forPages = new ArrayList<Integer>();
            notInPages = new ArrayList<Integer>();
            forCollections = new ArrayList<String>();
            notInCollections = new ArrayList<String>();
        }
    
        /**
         * If the parser is not on an Interstitial start tag nothing is read, enabled stays false
         * and update drops the object.
         */
        Interstitial(XmlPullParser parser, final Template template) throws XmlPullParserException, IOException {
            if (parser.getEventType() == XmlPullParser.START_TAG && TAG_INTERSTITIAL.equals(parser.getName())) {
                // from interstitial 
                pageId = ParseUtils.parseInteger(parser, "PageID", 0);

                // -1 means the element names no ad, and adStyle stays null.
                int adID = ParseUtils.parseInteger(parser, "AdID", -1);
                if (adID != -1) {
                    adStyle = template.findAdStyleById(adID);
                }
                storeId = String.valueOf(pageId) + ':' + String.valueOf(adID);

                // secured items
                {
                    String securedName = ParseUtils.parseString(parser, "OnlyIfLocked", null);
                    if (securedName != null) {
                        ifLocked = new PortalRights.SecuredItem(securedName, template);
                    }
                }
                {
                    String securedName = ParseUtils.parseString(parser, "OnlyIfNotLocked", null);
                    if (securedName != null) {
                        ifNotLocked = new PortalRights.SecuredItem(securedName, template);
                    }
                }

                // parse prop from interstitial itself
                forPages = ParseUtils.parseIntegerArray(parser, "OnlyForPages", ";", 0);
                notInPages = ParseUtils.parseIntegerArray(parser, "OnlyNotInPages", ";", 0);

                // Collection names are lowercased here, so check's contains only matches a
                // collectionID that is already lowercase.
                forCollections = parseCollections(parser, "OnlyForCollections");
                notInCollections = parseCollections(parser, "OnlyNotInCollections");

                // CrossUses defaults to RESET, Repeat defaults to on, and a Platform value of
                // exactly 1 disables the interstitial (the default 3 keeps it).
                crossUses = ParseUtils.parseInteger(parser, "CrossUses", 0);
                repeat = ParseUtils.parseInteger(parser, "Repeat", 1) > 0;
                enabled = ParseUtils.parseInteger(parser, "Platform", 3) != 1;
                ifNoGps = ParseUtils.parseInteger(parser, "OnlyIfNoGPS", 0) > 0;
                onlyOnPageChange = ParseUtils.parseInteger(parser, "OnlyOnPageChange", 0) > 0;
                notificationArticle = ParseUtils.parseString(parser, "NotificationArticle", null);

                // parse timings
                int eventType = parser.nextTag();

                // read all timing
                while (eventType != XmlPullParser.END_TAG || !TAG_INTERSTITIAL.equals(parser.getName())) {
                    // Each child element adds one Timing; a child that is not a Timing element
                    // still adds one with the unset values -1 and -1.
                    Timing timing = new Timing();
                    if (eventType == XmlPullParser.START_TAG && "Timing".equals(parser.getName())) {
                        timing.seconds = ParseUtils.parseInteger(parser, "Seconds", -1);
                        timing.clicks = ParseUtils.parseInteger(parser, "Clicks", -1);
                        parser.nextTag(); // skip 'Timing' tag
                    } 
                    
                    timings.add(timing);                   
                    eventType = parser.nextTag();
                }
            } 
        }

        /**
         * Splits the attribute on ';' and lowercases each entry; a missing attribute gives an
         * empty list, which check treats as no restriction.
         */
        private List<String> parseCollections(XmlPullParser parser, String attrName) {
            List <String> collections = new ArrayList<String>();
            String collectionsStr = parser.getAttributeValue(null, attrName);
            if (collectionsStr != null) {
                collectionsStr.trim();
                String[] splitted = collectionsStr.split(";");
                for (String str: splitted) {
                    collections.add(str.toLowerCase()); 
                }
            }
            return collections;
        }

        /**
         * Resets prevPageId and every timing, then may restore saved progress. Example: a saved
         * value "1:90000" makes timing 1 current with happenedTime 90000, provided the list has at
         * least two timings; a larger position is ignored.
         */
        private void init() {
            prevPageId = 0;

            for (Timing timing : timings) {
                timing.reset();
            }

            final boolean afterRefresh = NewManager.getInstance().afterRefresh();

            // DONT_RESET always restores, RESET_EXCEPT_REFRESH restores only after a refresh and
            // deletes the saved entry otherwise, and RESET neither reads nor deletes.
            if (crossUses == DONT_RESET || (crossUses == RESET_EXCEPT_REFRESH && afterRefresh)) {
                // check for stored information about appearing
                String value = Preferences.getInstance().getInterstitial(storeId);
                if (value != null) {
                    final String[] comp = value.split(":");
                    final int timingPos = ParseUtils.parseInteger(comp[0], 0);
                    final long happenedTime = ParseUtils.parseLong(comp[1], 0L);

                    if (timingPos < timings.size()) {
                        currentTimingPos = timingPos;
                        Timing timing = timings.get(timingPos);
                        timing.happenedTime = happenedTime;
                    }
                }
            } else if (crossUses == RESET_EXCEPT_REFRESH) {
                Preferences.getInstance().removeInterstitial(storeId);
            }
        }

        /**
         * check has already moved currentTimingPos to the timing that fired, so that timing gets
         * the close time and its index is what is saved.
         */
        public void onInterstitialClosed() {
            Timing timing = timings.get(currentTimingPos);

            // don't waste time if the interstitial hadn't actually been shown
            if (timing.isWaitingToClose) {
                timing.isWaitingToClose = false;
                timing.happenedTime = mCurrentTime;    // next timing should happen relative to this point
                timing.clicksCount = 0;    // reset counter of clicks for this timing

                if (crossUses == DONT_RESET || crossUses == RESET_EXCEPT_REFRESH) {
                    Preferences.getInstance().setInterstitial(storeId, String.valueOf(currentTimingPos) + ':' + mCurrentTime);
                }

                // Runs only after an interstitial that is shown only without GPS has closed.
                if (ifNoGps) {
                    // now that the gps modal has been raised (and permission may or may not have been granted),
                    // see if there are any new interstitials that might come up
                    NewManager.getInstance().checkGPSPermission();
                }
            }
        }

        /**
         * Only interstitials gated on page changes track the page, so check can skip repeated
         * checks for the same page.
         */
        void onPageChanged(int pageClosedID) {
            if (onlyOnPageChange) {
                prevPageId = pageClosedID;
            }
        }

        /**
         * Tests run in order: the page-change gate, the page, lock, page-list, collection and GPS
         * filters, then the timing. The gate stores the page even when a later filter rejects it.
         * isTriggered blocks firing but not click counting. Example: timings [seconds 30, clicks
         * 5] with RESET. At launch+31s timing 0 fires and waits to close. After it closes, clicks
         * count on timing 1, and the fifth click moves the position to 1 and fires. After that,
         * with Repeat on, timing 1 is reused and five more clicks are needed.
         */
        boolean check(int pageClosedID, String collectionID, boolean newClick, boolean isTriggered) {
            long comparedTime;
            if (onlyOnPageChange) {
                if (pageClosedID == prevPageId) {
                    return false;
                }
                prevPageId = pageClosedID;
            }

            if (pageId > 0 && !Preferences.getInstance().shouldShowPage(pageId)) {
                return false;
            }
            if (ifLocked != null && !Portal.getInstance().isDataSecured(ifLocked)) {
                return false;
            }
            if (ifNotLocked != null && Portal.getInstance().isDataSecured(ifNotLocked)) {
                return false;
            }
            if (forPages.size() > 0 && !forPages.contains(pageClosedID)) {
                return false;
            }
            if (notInPages.size() > 0 && notInPages.contains(pageClosedID)) {
                return false;
            }
            if (forCollections.size() > 0 && !forCollections.contains(collectionID)) {
                return false;
            }
            if (notInCollections.size() > 0 && notInCollections.contains(collectionID)) {
                return false;
            }
            if (ifNoGps && NewManager.getInstance().checkGPSServiceOn()) {
                return false;
            }

            // Picks the start point for the first wait: session start for RESET, first launch for
            // DONT_RESET, and app launch for RESET_EXCEPT_REFRESH and any other value.
            if (crossUses == RESET) {
                comparedTime = mSessionLaunchTime;
            } else if (crossUses == DONT_RESET) {
                comparedTime = mAppFirstLaunchTime;
            } else {
                comparedTime = mAppLaunchTime;
            }

            // Until a timing has fired, the timing at the current position is the one tested.
            Timing timing = timings.get(currentTimingPos);

            // timing waiting to be displayed
            if (timing.isWaitingToClose)
                return false;

            // if not the very first one need to calculate time of last interstitial showing
            if (timing.happenedTime > 0) {
                // Once a timing has fired, the next wait is measured from when its interstitial
                // closed.
                comparedTime = timing.happenedTime;

                if (currentTimingPos < timings.size() - 1) {
                    // The next timing is taken here; the position advances when it fires and is
                    // saved only when the interstitial is closed.
                    timing = timings.get(currentTimingPos + 1);    // take next timing
                } else {
                    // With Repeat on, the last timing is tested again from its own close time;
                    // with it off the schedule is over.
                    if (repeat) {
                        // continue to use the last timing
                    } else {
                        return false;
                    }
                }
            }
            // The click is counted on the timing being tested, which after a close is the next
            // one, so clicks made before a close never count toward the following step.
            if (newClick && timing.clicks > 0) {
                timing.clicksCount++;
            }

            if (!isTriggered) {
                // compare depending on timing settings
                if (timing.clicks > 0 && timing.clicksCount >= timing.clicks) {
                    // indexOf finds this exact object because Timing keeps Object's identity-based
                    // equals; setting the position here is what onInterstitialClosed relies on to
                    // know which timing fired.
                    currentTimingPos = timings.indexOf(timing);
                    timing.isWaitingToClose = true;
                    return true;
                }

                if (timing.seconds >= 0) {
                    // Whole seconds by integer division: 29.9 s counts as 29 and does not meet a
                    // 30-second timing.
                    int timeFromLaunch = (int) ((mCurrentTime - comparedTime) / 1000);
                    if (timeFromLaunch >= timing.seconds) {
                        currentTimingPos = timings.indexOf(timing);
                        timing.isWaitingToClose = true;
                        return true;
                    }
                }
            }

            return false;
        }
    }
}

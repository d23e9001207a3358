/*
 * Decides which in-app campaign to show after an app event and displays it over the activity the
 * app is currently on. updateCampaigns sends inbox campaigns to AiqInbox and passes the rest to
 * loadCampaigns. loadCampaigns merges each campaign with the display state saved in preferences,
 * caches its images and saves the result. triggerEvent asks getMatchingCampaign for the first
 * campaign that passes the time, cap, condition and precondition checks, then shows it after its
 * delay on the activity held in currentActivityRef. showCampaign attaches an InAppContainerView to
 * that activity's content view and records the display, and onActivityResumed shows the attached
 * campaign again on each newly resumed activity.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.minevel.common.MinevelLogger
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDatabase
import com.minevel.aiqua.sdk.inapp.ConditionMatcher
import com.minevel.aiqua.sdk.inapp.InAppTracker
import com.minevel.aiqua.sdk.inapp.model.Badge
import com.minevel.aiqua.sdk.inapp.model.Campaign
import com.minevel.aiqua.sdk.inapp.model.InAppContent
import com.minevel.aiqua.sdk.inapp.model.InAppDataModel
import com.minevel.aiqua.sdk.inapp.model.WhenCondition
import com.minevel.aiqua.sdk.inapp.precondition.PreconditionChecker
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.syleza.sdk.AiqInbox
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import util.StringHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

/**
 * getInstance creates the single instance and registers it for activity lifecycle callbacks. Those
 * callbacks keep currentActivityRef pointing at the activity that was last started or resumed,
 * which triggerEvent needs before it will show anything.
 */
class InAppManager(private val application: Application, private val dbAdapter: LoggedEventDatabase, private val preferenceRepository: EndpointRepository) : Application.ActivityLifecycleCallbacks {

    /**
     * Maps the numeric campaign.type to a kind. ControlGroup campaigns get no view but are still
     * recorded and logged. Inbox campaigns never enter the in-app map, because updateCampaigns
     * routes them to AiqInbox.
     */
    enum class CampaignType(val typeId: Int) {
        ControlGroup(0), Floating(1), Image(2), Sized(3), Inbox(4), Html(5), CreativeStudio(6);

        companion object {
            @JvmStatic
            fun fromId(id: Int): CampaignType? {
                for (type in values()) {
                    if (type.typeId == id) {
                        return type
                    }
                }
                return null
            }
        }
    }

    companion object {
        @Volatile
        private var instance: InAppManager? = null

        @JvmStatic
        fun getInstance(application: Application): InAppManager {
            var inAppManager = instance
            if (inAppManager == null) {
                synchronized(this) {
                    val dbAdapter = LoggedEventDatabase.getInstance(application)
                    val preferenceRepository = EndpointRepository(application)
                    inAppManager = instance
                    if (inAppManager == null) {
                        inAppManager = InAppManager(application, dbAdapter, preferenceRepository)
                        instance = inAppManager
                        application.registerActivityLifecycleCallbacks(inAppManager)
                    }
                }
            }
            // Both branches leave a non-null value here, either read from instance or newly
            // assigned inside the lock.
            return inAppManager!!
        }
    }

    /**
     * Simple class name of the activity last started, resumed or paused; onActivityStopped
     * compares it with the stopping activity.
     */
    private var activityName: String? = null
    /**
     * Canonical class names of activities on which no campaign may be shown; duplicates collapse,
     * and this class only ever adds to the set.
     */
    private val hiddenActivities: MutableSet<String> = LinkedHashSet()

    /**
     * Held weakly so this process-wide manager does not keep a finished activity alive; get() may
     * return null at any time.
     */
    private var currentActivityRef: WeakReference<Activity>? = null

    /**
     * Keyed by notificationId as a string, in the order of the last server response; null before
     * the first load or after clearCampaigns, in which case nothing can match.
     */
    private var campaigns: LinkedHashMap<String, InAppContent>? = null

    /**
     * The container currently attached, if any; its inAppMessage identifies the campaign on screen
     * and is used for the duplicate check and for re-showing on resume.
     */
    private var campaignView: InAppContainerView? = null

    // this is the campaigns ever being loaded from sharedPreference, refer to loadCampaignsFromPrefs()
    private var historyCampaigns: LinkedHashMap<String, InAppContent>? = null
    /**
     * The pending delayed display from the most recent triggerEvent; each new trigger cancels and
     * replaces it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Copies the display state of [storedCampaign] into [freshCampaign].
     *
     * @return null if [storedCampaign] has a higher message number than [freshCampaign]
     */
    private fun mergeCampaign(freshCampaign: InAppContent, storedCampaign: InAppContent): InAppContent? {
        val freshMessageNo = freshCampaign.messageNo
        val storedMessageNo = storedCampaign.messageNo
        // Example: stored messageNo 5 and fresh messageNo 4 gives null, and loadCampaigns then
        // drops the campaign; equal numbers merge, so caps counted before a refresh still apply
        // afterwards.
        if (storedMessageNo > freshMessageNo) {
            return null
        } else {
            freshCampaign.shown = storedCampaign.shown
            // The fresh history is cleared and then refilled from the stored list, so it becomes
            // an exact copy and is not appended twice. The same fresh object is mutated and
            // returned.
            freshCampaign.displayHistory.clear()
            freshCampaign.displayHistory.addAll(storedCampaign.displayHistory)
            freshCampaign.closePermanent = storedCampaign.closePermanent
        }
        return freshCampaign
    }

    /**
     * Walks campaigns in map order and returns the first campaign that passes every check, so
     * later campaigns are not examined. The precondition check runs last because it queries the
     * event database.
     */
    private fun getMatchingCampaign(eventName: String, params: JSONObject?): InAppContent? {
        MinevelLogger.Loggers.d("getMatchingCampaign called")
        if (campaigns == null) {
            return null
        }
        val campaignList = campaigns!!.values
        val loggers = MinevelLogger.Loggers
        for (campaign in campaignList) {
            loggers.d("getMatchingCampaign: campaign $campaign")
            val startTime = campaign.startTime
            val endTime = campaign.endTime
            val currTime = BundleUtil.currentTimeSeconds()
            // Campaign start and end are compared against BundleUtil.currentTimeSeconds(), while the display
            // history uses System.currentTimeMillis(). The two clocks are kept separate here.
            if (startTime > currTime || endTime < currTime) {
                loggers.d("getMatchingCampaign: current time < startTime or current time > endTime")
                continue
            }
            val showOnce = campaign.showOnce
            val shown = campaign.shown
            // A show-once campaign is skipped once recordDisplay has set shown.
            if (showOnce && shown) {
                loggers.d("getMatchingCampaign: showOnce && shown")
                continue
            }
            val closePermanent = campaign.closePermanent
            if (closePermanent) {
                loggers.d("getMatchingCampaign: closePermanent")
                continue
            }
            val maxNumTimesToShow = campaign.maxNumTimesToShow
            val displayHistory = campaign.displayHistory
            val numTimesShown = displayHistory.size
            // A value of -1 means there is no lifetime limit. For example, with a maximum of 3 and
            // three recorded displays, the campaign is skipped.
            if (maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown) {
                loggers.d("getMatchingCampaign: maxNumTimesToShow != -1 && maxNumTimesToShow <= numTimesShown")
                continue
            }
            // The event name must equal the campaign's trigger name, and the params must satisfy
            // its condition list.
            val matchConditions = matchConditions(eventName, campaign.whenCond, params)
            if (!matchConditions) {
                loggers.d("getMatchingCampaign: condition not matching")
                continue
            }
            // cycle is a day count compared with daysBetween below; msgInterval is given in
            // minutes, so 5 becomes 300000 ms.
            val cycle = campaign.cycle
            //convert minutes to miliseconds
            val msgInterval = campaign.msgInterval * 1000 * 60

            //If frequency cap
            if (numTimesShown != 0) {
                // The last entry is the most recent display because recordDisplay always appends
                // the current time.
                val lastDisplayTimeStamp = displayHistory[numTimesShown - 1]
                val currTimeStamp = System.currentTimeMillis()
                loggers.d("getMatchingCampaign: currTime == $currTimeStamp")
                loggers.d("getMatchingCampaign: lastDisplayTimeStamp == $lastDisplayTimeStamp")
                loggers.d("getMatchingCampaign: msgInterval == ${msgInterval}")

                //Check msg interval
                if (currTimeStamp - lastDisplayTimeStamp < msgInterval) {
                    loggers.d("getMatchingCampaign: currTime - lastDisplayTimeStamp < msgInterval")
                } else {
                    // A frequency of 0 means there is no per-period cap, so passing the minimum
                    // interval is enough.
                    val frequency = campaign.frequency
                    //If total cap
                    if (frequency == 0) {
                        loggers.d("getMatchingCampaign: MATCH (total cap) !!!")
                        if (checkPrecondition(campaign)) {
                            return campaign
                        }
                    } else {
                        // X times in Y days cap
                        val historyLength = numTimesShown
                        // Fewer displays than frequency means the per-period window cannot be full
                        // yet. If the precondition fails here, the loop still moves on to the next
                        // campaign.
                        if (historyLength < frequency) {
                            // not show the campaign only beyond frequency cap
                            loggers.d("getMatchingCampaign: historyLength < frequency")
                            if (checkPrecondition(campaign)) {
                                return campaign
                            }
                            continue
                        }
                        //get last frequency number records
                        val recordIdx = historyLength - frequency
                        val recordTimeStamp = displayHistory[recordIdx]
                        val daysBetween = daysBetween(recordTimeStamp, currTimeStamp)
                        if (daysBetween < cycle) {
                            loggers.d("getMatchingCampaign: currTime == $currTimeStamp recordTimeStamp == $recordTimeStamp cycle == $cycle")
                        } else {
                            loggers.d("getMatchingCampaign: MATCH !!!")
                            if (checkPrecondition(campaign)) {
                                return campaign
                            }
                        }
                    }
                }
            } else {
                // A campaign never displayed needs only its precondition.
                loggers.d("getMatchingCampaign: displayHistory is empty")
                if (checkPrecondition(campaign)) {
                    return campaign
                }
            }
        }
        // Reached when the map is empty or no campaign passes every check.
        return null
    }

    /**
     * The id comes from the view callback and is looked up as a string key; an unknown id changes
     * nothing and skips the save. The flag is persisted, and mergeCampaign carries it across later
     * refreshes.
     */
    private fun markCampaignClosed(id: Long) {
        val campaign = campaigns?.get(id.toString())
        campaign?.let {
            it.closePermanent = true
            saveCampaigns()
        }
    }

    /**
     * The view is stored before it is attached so removeCampaignView can find it later; if the
     * content view is missing, the view is stored but never attached.
     */
    private fun showCampaignView(activity: Activity, campaignView: InAppContainerView) {
        this.campaignView = campaignView
        val content = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        content?.addView(this.campaignView)
    }

    /**
     * Synchronized on the manager. The map is rebuilt from scratch, so campaigns missing from the
     * new response are dropped here and disappear from storage at the next save.
     */
    @Synchronized
    private fun loadCampaigns(campaigns: List<Campaign>) {
        try {
            // Must run before the save at the end of this method, which overwrites the stored list
            // that holds the history.
            loadCampaignsFromPrefs() // loads historyCampaigns from what is currently stored in preferences

            this.campaigns = LinkedHashMap()
            for (campaign in campaigns) {
                val newCampaign = campaign.inApp

                val notificationId = newCampaign.notificationId
                var inAppContent: InAppContent? = newCampaign

                // campaigns already recorded in `historyCampaigns` are merged before being added to `this.campaigns`
                val historyCampaigns = historyCampaigns // may be null
                if (historyCampaigns != null) {
                    val storedCampaign = historyCampaigns[notificationId.toString()]
                    if (storedCampaign != null) {
                        inAppContent = mergeCampaign(newCampaign, storedCampaign)
                    }
                    // Null here only when mergeCampaign rejected an older message number.
                    if (inAppContent == null) {
                        continue // continue to next campaign
                    }
                }

                // When no history was loaded, inAppContent is still the fresh campaign, so this
                // holds for every campaign that was not skipped.
                if (inAppContent != null) {
                    // The receipt event is sent on every load that keeps the campaign, including
                    // reloads of a campaign already known.
                    if (inAppContent.sendReceipt) {
                        val params = JSONObject()
                        params.put("notificationId", newCampaign.notificationId)
                        params.put("messageNo", inAppContent.messageNo)
                        EventTracker.getInstance(application).trackEventWithParams("qg_inapp_received", params)
                    }

                    // convert the margin from dp to pixels
                    val margin = inAppContent.margin
                    // Converts dp to pixels, so 16 dp at density 2.0 becomes 32 px. mergeCampaign
                    // does not copy margin, so each load starts from the server's dp value.
                    if (margin > 0) {
                        val newMargin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            margin,
                            application.resources.displayMetrics
                        )
                        inAppContent.margin = newMargin
                    }

                    // An IOException from caching leaves the loop for the catch below; later
                    // campaigns are not added, and nothing is saved in this call.
                    cacheCampaignImages(inAppContent)
                    this.campaigns?.put(notificationId.toString(), inAppContent)
                }
            }
            // Saves the surviving campaigns even when none expired.
            removeExpiredCampaigns() // drops expired campaigns and saves the rest
            // History is only needed during the merge above.
            this.historyCampaigns = null // clean up
        } catch (e: IOException) {
            MinevelLogger.Loggers.e(e, "FetchingResourcesException")
        }
    }

    /**
     * Reads the array format that saveCampaigns writes, keying each entry by its notificationId
     * field. On failure, the entries parsed so far stay in the new map and the error is reported.
     */
    private fun loadHistoryFromArray(historyArray: JSONArray) {
        try {
            historyCampaigns = LinkedHashMap()
            val length = historyArray.length()
            for (i in 0 until length) {
                val campaignJson = historyArray.getJSONObject(i)
                val campaignContent = InAppContent.fromJson(campaignJson)
                val notificationId = campaignJson.getLong("notificationId").toString()
                historyCampaigns?.put(notificationId, campaignContent)
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Load history campaigns from JSONArray failed.")
            EventTracker.getInstance(application).trackException(BundleUtil.buildErrorJson(application, Exception("Load history campaigns from JSONObject failed.", t)))
        }
    }

    /**
     * Reads the object format, in which each key is used directly as the campaign id.
     */
    private fun loadHistoryFromObject(historyObject: JSONObject) {
        try {
            historyCampaigns = LinkedHashMap()
            val keys = historyObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val campaignJson = historyObject.getJSONObject(key)
                val campaignContent = InAppContent.fromJson(campaignJson)
                historyCampaigns?.put(key, campaignContent)
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Load history campaigns from JSONObject failed.")
            EventTracker.getInstance(application).trackException(BundleUtil.buildErrorJson(
                application,
                Exception("Load history campaigns from JSONObject failed.", t)
            ))
        }
    }

    /**
     * Example: with "and", a single failing condition returns false. With "or", no match falls
     * through to false. With any other non-empty operator, the loop never returns early and the
     * result is true. An empty operator or an empty condition list matches without looking at
     * params.
     */
    private fun matchConditions(eventName: String, condition: WhenCondition, params: JSONObject?): Boolean {
        val conditionName = condition.eventName
        if (conditionName != eventName) {
            return false
        }
        // Lowercased so "AND" and "Or" compare equal to the literals below.
        val conditionOperator = condition.operator.lowercase(Locale.ROOT)
        if (StringHelper.isEmpty(conditionOperator)) {
            return true
        }
        val conditions = condition.conditions
        if (conditions.isEmpty()) {
            return true
        }
        // Conditions exist but there is nothing to test them against, so the event is reported and
        // the campaign does not match.
        if (params == null) {
            EventTracker.getInstance(application).trackSimpleEvent("inapp_param_missing")
            return false
        }
        val conditionMatcher = ConditionMatcher()
        val conditionCount = conditions.size
        // params not null
        for (i in 0 until conditionCount) {
            val conditionRule = conditions[i]
            val matches = conditionMatcher.evaluate(conditionRule, params)
            if (conditionOperator == "and" && !matches) {
                // if operator == "and", return false if any of the condition if not matched
                return false
            } else if (conditionOperator == "or" && matches) {
                // if operator == "or", return true if any of the condition is matched
                return true
            }
        }
        // "and" reaches this line only when every condition matched, and "or" only when none did.
        return conditionOperator != "or"
    }

    /**
     * Activities whose class has no canonical name, such as anonymous or local classes, never show
     * campaigns. Other activities are checked against the names added by addHiddenActivity.
     */
    private fun canShowOnActivity(activity: Activity): Boolean {
        val currActivity = activity.javaClass.canonicalName ?: return false
        MinevelLogger.Loggers.d("hideShowInApp: " + currActivity + " " + !hiddenActivities.contains(currActivity))
        return !hiddenActivities.contains(currActivity)
    }

    /**
     * Campaigns without preconditions pass. Otherwise, logged events from now minus the time range
     * are loaded, so 86400000 ms means the last 24 hours, and PreconditionChecker decides on that
     * list. The database query runs on the caller's thread.
     */
    private fun checkPrecondition(campaign: InAppContent): Boolean {
        val precondition = campaign.preconditions ?: return true

        val timeRangeDurationMillis = precondition.timeRange.durationMillis

        val startTime = System.currentTimeMillis() - timeRangeDurationMillis
        val events = dbAdapter.getEventsSince(startTime)
        val conditionMatcher = ConditionMatcher()
        val preconditionChecker = PreconditionChecker(precondition, conditionMatcher)
        if (preconditionChecker.matches(events)) {
            MinevelLogger.Loggers.d("getMatchingCampaign: precondition fulfilled.")
            return true
        }

        MinevelLogger.Loggers.d("getMatchingCampaign: precondition not fulfilled.")
        return false
    }

    /**
     * Iterator removal avoids modifying the map while iterating it. When the map is null, nothing
     * is removed or saved.
     */
    private fun removeExpiredCampaigns() {
        campaigns?.let {
            val iterator = it.entries.iterator()
            while (iterator.hasNext()) {
                val campaign = iterator.next()
                val campaignEndDateLong = campaign.value.endTime
                val now = BundleUtil.currentTimeSeconds()
                // endTime is compared against BundleUtil.currentTimeSeconds(), the same clock
                // getMatchingCampaign uses for the campaign window.
                if (campaignEndDateLong < now) {
                    iterator.remove()
                }
            }
            saveCampaigns()
        }
    }

    /**
     * Appends the current time in milliseconds, which getMatchingCampaign reads as the last
     * display and for the per-period window. It also sets shown for show-once campaigns and puts
     * the campaign back under its id before persisting.
     */
    private fun recordDisplay(campaign: InAppContent) {
        val notificationId = campaign.notificationId
        val displayHistory = campaign.displayHistory
        displayHistory.add(System.currentTimeMillis())
        campaign.shown = true
        BundleUtil.saveLastNotificationTime(application, notificationId)
        campaigns?.put(notificationId.toString(), campaign)
        saveCampaigns()
    }

    /**
     * An empty stored string is treated as an empty array, which yields an empty history map. The
     * first parse only detects the top-level type before the text is parsed again; any other
     * top-level value leaves historyCampaigns as it was.
     */
    private fun loadCampaignsFromPrefs() {
        var campaignsJson = preferenceRepository.getCampaignIdentifier()
        if (campaignsJson.isEmpty()) {
            campaignsJson = "[]"
        }
        try {
            val json = JSONTokener(campaignsJson).nextValue()
            if (json is JSONObject) {
                val jsonObject = JSONObject(campaignsJson)
                loadHistoryFromObject(jsonObject)
            } else if (json is JSONArray) {
                val jsonArray = JSONArray(campaignsJson)
                loadHistoryFromArray(jsonArray)
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Parse JSONString failed.")
        }
    }

    /**
     * Always writes. A null map is written as an empty array, which replaces any stored history.
     */
    private fun saveCampaigns() {
        if (campaigns == null) {
            MinevelLogger.Loggers.d("`campaigns` are null")
        }
        try {
            val campaignArray = JSONArray()
            if (campaigns != null) {
                for (campaign in campaigns!!.entries) {
                    campaignArray.put(campaign.value.toJson())
                }
            }
            BundleUtil.setStringPreference("campaignIdentifier", campaignArray.toString(), application)
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Exception in updateCampaigns")
            EventTracker.getInstance(application).trackException(BundleUtil.buildErrorJson(application, Exception("Exception in updateCampaigns", t)))
        }
    }

    /**
     * recordImpression is true for a new display from triggerEvent and false for re-showing on
     * resume. Only a new display of the campaign already attached returns early without recording
     * anything; a re-show always replaces the view.
     */
    fun showCampaign(activity: Activity, campaign: InAppContent, recordImpression: Boolean) {
        try {
            if (campaignView != null) {
                val current = campaignView!!.inAppMessage
                if (current != null && recordImpression) {
                    if (current.notificationId == campaign.notificationId) {
                        return
                    }
                }
            }
            // An unknown type throws, and the catch below reports it.
            val type = CampaignType.fromId(campaign.type)
                    ?: throw Exception("Invalid campaign type " + campaign.type)

            // ControlGroup campaigns get no view but still fall through to the recording and the
            // aiq_cg_received event below.
            if (type != CampaignType.ControlGroup) {
                // Inside this block the view receives the result of clone(), which shadows the
                // parameter; recordDisplay below uses the parameter, which is the object held in
                // campaigns.
                val campaign = campaign.clone()
                val view = InAppContainerView(
                    activity,
                    campaign,
                    object : InAppContainerView.InAppCallback {
                    override fun onStarted() {
                        MinevelLogger.Loggers.d(
                            "onCreativeStudioStarted: %d",
                            campaign.notificationId
                        )
                        InAppTracker.logEvent(
                            activity,
                            "qg_inapp_displayed",
                            campaign.notificationId
                        )
                    }

                    override fun onClosePermanently(view: View, id: Long) {
                        MinevelLogger.Loggers.d("onCloseCustomInAppPermanently: %s, %s", id, view)
                        markCampaignClosed(id)
                    }

                    // A forced hide logs a close. The attached view is removed only if it still
                    // shows this campaign, so a hide from a view that was already replaced leaves
                    // the newer view in place.
                    override fun onHide(view: View, id: Long, forced: Boolean) {
                        if (forced) {
                            InAppTracker.logClosed(view.context, id)
                        }
                        val active = campaignView != null && campaignView!!
                            .inAppMessage != null && campaign.notificationId == campaignView!!
                            .inAppMessage!!
                            .notificationId
                        if (active) {
                            MinevelLogger.Loggers.d(
                                "onClose: %s",
                                campaignView?.inAppMessage?.notificationId
                            )
                            removeCampaignView()
                        } else {
                            MinevelLogger.Loggers.d(
                                "onClose (inactive): %d, %s",
                                campaign.notificationId,
                                campaignView?.inAppMessage?.notificationId
                            )
                        }
                    }
                })
                // The view is filled in before it is attached; its layout params make it cover the
                // whole content view.
                view.show(recordImpression)
                view.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // The previous container is removed first, so at most one container managed here
                // is attached.
                removeCampaignView()
                showCampaignView(activity, view)
            }
            // Recording happens only after the view is attached, so an exception earlier in the
            // try records nothing.
            if (recordImpression) {
                recordDisplay(campaign)
                // Creative Studio campaigns are not tracked here as displayed. onStarted in the
                // callback sends the displayed event for them instead.
                if (type != CampaignType.CreativeStudio) {
                    InAppTracker.logEvent(
                        activity, if (type == CampaignType.ControlGroup) {
                            "aiq_cg_received"
                        } else {
                            "qg_inapp_displayed"
                        }, campaign.notificationId
                    )
                }
            }
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(
                    t, "Exception in displaying campaign [%d].",
                    campaign.notificationId
            )
            // This exception message gets its own failure event with a reason; any other error is
            // reported as an exception, with notificationId added when a payload was built.
            if ("missing_cstudio_endpoint" == t.message) {
                val params = JSONObject()
                params.put("notificationId", campaign.notificationId)
                params.put("reason", "missing_cstudio_endpoint")
                EventTracker.getInstance(application).trackEventWithParams("qg_inapp_failed", params)
            } else {
                val payload = BundleUtil.buildErrorJson(activity, Exception("Exception in displaying campaign.", t))
                if (payload != null) {
                    try {
                        payload.put("notificationId", campaign.notificationId)
                    } catch (throwable: Throwable) {
                        // ignore this
                    }
                }
                EventTracker.getInstance(application).trackException(payload)
            }
        }
    }

    /**
     * Moves d1 to the start of its day in the default time zone by setting hour, minute and second
     * to 0, leaving milliseconds as they were, then floors the day count. Example: d1 at 22:00 on
     * day 1 and d2 at 01:00 on day 3 are 49 hours apart from that start, which gives 2.
     */
    fun daysBetween(d1: Long, d2: Long): Int {
        val cal = Calendar.getInstance()
        cal.timeInMillis = d1
        cal[cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DATE], 0, 0] = 0
        return Math.floor((d2 - cal.timeInMillis).toDouble() / (24 * 60 * 60 * 1_000)).toInt()
    }

    /**
     * A null activity, or one without a canonical class name, is ignored.
     */
    fun addHiddenActivity(activity: Activity?) {
        val currActivity = activity?.javaClass?.canonicalName
        if (currActivity != null) {
            MinevelLogger.Loggers.d("hideShowInApp: $currActivity")
            hiddenActivities.add(currActivity)
        }
    }

    /**
     * Skips control-group and unknown types. Otherwise it caches the icon and each Image
     * background of the hero, body and actions sections; an IOException propagates to
     * loadCampaigns.
     */
    @Throws(IOException::class)
    fun cacheCampaignImages(campaign: InAppContent) {
        val type = CampaignType.fromId(campaign.type)
        if (type == null || type == CampaignType.ControlGroup) {
            return
        }
        MediaCache.loadCachedImage(application, campaign.icon, "qginapp")
        val fbCreative = campaign.fbCreative
        if (fbCreative != null) {
            val fbPushCard = fbCreative.fbPushCard
            if (fbPushCard != null) {
                val hero = fbPushCard.hero
                if (hero != null) {
                    val background = hero.background
                    if (background != null &&
                        StringHelper.equalsIgnoreCase("Image", background.type, true)
                    ) {
                        MediaCache.loadCachedImage(application, background.url, "qginapp")
                    }
                }
                val body = fbPushCard.body
                if (body != null) {
                    val background = body.background
                    if (background != null &&
                        StringHelper.equalsIgnoreCase("Image", background.type, true)
                    ) {
                        MediaCache.loadCachedImage(application, background.url, "qginapp")
                    }
                }
                val actions = fbPushCard.actions
                if (actions != null) {
                    val background = actions.background
                    if (background != null &&
                        StringHelper.equalsIgnoreCase("Image", background.type, true)
                    ) {
                        MediaCache.loadCachedImage(application, background.url, "qginapp")
                    }
                }
            }
        }
    }

    /**
     * Stored preferences are left untouched. Until the next update, nothing matches, and any
     * saveCampaigns call writes an empty array.
     */
    fun clearCampaigns() {
        campaigns = null
        historyCampaigns = null
    }

    /**
     * A response without "inapp" changes nothing, and a parse failure is reported and also keeps
     * the previous campaigns. Inbox campaigns never reach loadCampaigns.
     */
    fun updateCampaigns(response: JSONObject) {
        //Update campaigns cached
        val inAppJson = response.optJSONObject("inapp") ?: return
        val dataModel: InAppDataModel = try {
            InAppDataModel.fromJson(inAppJson)
        } catch (t: Throwable) {
            MinevelLogger.Loggers.e(t, "Exception in updateCampaigns")
            EventTracker.getInstance(application).trackException(
                    BundleUtil.buildErrorJson(application, Exception("Exception in updateCampaigns.", t)))
            return
        }
        val inAppCampaigns = ArrayList<Campaign>()
        val inboxes = HashMap<String, AiqInbox>()
        for (campaign in dataModel.campaigns) {
            val campaignData = campaign.inApp
            if (CampaignType.fromId(campaignData.type) == CampaignType.Inbox) {
                // At most AiqInbox.recordLimit inboxes are kept, and only those whose window
                // contains now, with start and end seconds scaled to milliseconds; a duplicate id
                // replaces the earlier entry.
                if (inboxes.size < AiqInbox.recordLimit) {
                    if (System.currentTimeMillis() >= campaignData.startTime * 1000 &&
                        System.currentTimeMillis()
                        < campaignData.endTime * 1000
                    ) {
                        val id = campaignData.notificationId.toString()
                        val inbox = AiqInbox.getAiqInbox(campaignData)
                        inboxes[id] = inbox
                    }
                }
                continue
            }
            inAppCampaigns.add(campaign)
        }
        loadCampaigns(inAppCampaigns)
        AiqInbox.updateInboxes(application, inboxes)
    }

    /**
     * Returns true when a campaign matched and an activity reference exists, even if the delayed
     * display is later skipped. delayTime is in seconds, so 3 gives a 3000 ms countdown whose
     * onFinish runs on the main thread.
     */
    fun triggerEvent(eventName: String, params: JSONObject?): Boolean {
        try {
            val campaign = getMatchingCampaign(eventName, params)
            MinevelLogger.Loggers.d("campaigns matched: $campaign")
            if (currentActivityRef != null && campaign != null) {
                val delayTime = campaign.delayTime * 1000
                Handler(Looper.getMainLooper()).post {
                    // A newly matched campaign cancels any pending one, so only the latest trigger
                    // shows; this runs in the post, so a timer posted just before is cancelled too.
                    countDownTimer?.cancel()
                    countDownTimer = object: CountDownTimer(delayTime.toLong(), 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            // The activity is read when the timer finishes, so the campaign goes
                            // to whichever activity is current at that moment, if it is not
                            // hidden.
                            if (currentActivityRef != null) {
                                val activity = currentActivityRef!!.get()
                                if (activity != null && canShowOnActivity(activity)) {
                                    showCampaign(activity, campaign, true /* recordImpression */)
                                }
                            }
                        }
                    }
                    countDownTimer?.start()
                }
                return true
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.e("Match and display inApp exception - $e")
        }
        return false
    }

    /**
     * Lets a caller that starts after an activity is already resumed set currentActivityRef and
     * re-show the attached view; the created callback only logs.
     */
    fun replayActivityLifecycle(activity: Activity?) {
        if (activity != null) {
            onActivityCreated(activity, null)
            onActivityStarted(activity)
            onActivityResumed(activity)
        }
    }

    /**
     * Detaches the view from its parent before destroying it; does nothing when no view is set.
     */
    fun removeCampaignView() {
        val parent = (if (campaignView != null) campaignView!!.parent else null) as? ViewGroup
        parent?.removeView(campaignView)
        if (campaignView != null) {
            campaignView!!.destroy()
            campaignView = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        MinevelLogger.Loggers.d("activity created - " + activity.javaClass.simpleName)
    }

    override fun onActivityDestroyed(activity: Activity) {
        MinevelLogger.Loggers.d("activity destroyed - " + activity.javaClass.simpleName)
    }

    override fun onActivityPaused(activity: Activity) {
        activityName = activity.javaClass.simpleName
        MinevelLogger.Loggers.d("activity paused - " + activity.javaClass.simpleName)
    }

    /**
     * Re-shows the attached campaign on the resumed activity without recording a display.
     * Position, badge and expanded state are copied from the old view into the message first, so
     * the new view starts in the same state.
     */
    override fun onActivityResumed(activity: Activity) {
        activityName = activity.javaClass.simpleName
        currentActivityRef = WeakReference(activity)
        val cv = campaignView
        val message = cv?.inAppMessage
        if (cv != null && canShowOnActivity(activity) && message != null) {
            val margin: Int
            var badge: Badge? = null
            val floatingView = cv.floatingView
            if (floatingView != null) {
                // The floating view is checked first, then the sized view, then the HTML view; if
                // none exists, the margin becomes 0.
                margin = floatingView.topMargin
                badge = floatingView.campaign.badge
            } else {
                val sizedView = cv.sizedView
                if (sizedView != null) {
                    margin = sizedView.topMargin
                    badge = sizedView.badge.campaign.badge
                } else {
                    val htmlView = cv.htmlView
                    if (htmlView != null) {
                        margin = htmlView.topMargin
                        badge = htmlView.badge.campaign.badge
                    } else {
                        margin = 0
                    }
                }
            }

            // Replaces the dp-converted margin with the old view's top margin in pixels.
            message.margin = margin.toFloat()
            if (badge != null) {
                message.badge = badge
            }
            message.expanded = cv.expandStatus
            activity.runOnUiThread {
                this@InAppManager.showCampaign(
                    activity,
                    message,
                    false
                )
            }
        }
        MinevelLogger.Loggers.d("activity resumed - " + activity.javaClass.simpleName)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    /**
     * Starting an activity also updates the reference, so triggerEvent can show campaigns before
     * onResume.
     */
    override fun onActivityStarted(activity: Activity) {
        activityName = activity.javaClass.simpleName
        currentActivityRef = WeakReference(activity)
        MinevelLogger.Loggers.d("activity started - " + activity.javaClass.simpleName)
    }

    /**
     * Sends the first-exit push once: when the stopping activity's name passes the
     * StringHelper.contains check against activityName and the first-launch flag is set. The flag
     * is cleared before the message check, so an empty message means no push is ever sent. The
     * current activity serves as the context for the work intent.
     */
    override fun onActivityStopped(activity: Activity) {
        try {
            val firstLaunch = preferenceRepository.getFirstAppLaunch()
            val loggers = MinevelLogger.Loggers
            loggers.d("activity stopped - " + activity.javaClass.simpleName)
            loggers.d("activity name: $activityName")
            loggers.d("First app launch: $firstLaunch")
            if (StringHelper.contains(activityName, activity.javaClass.simpleName) && firstLaunch) {
                preferenceRepository.setFirstAppLaunch(false)
                val exitPushMessage = preferenceRepository.getFirstExitPush()
                if (exitPushMessage.isNullOrEmpty()) {
                    return
                }
                loggers.d("message: $exitPushMessage")
                if (currentActivityRef != null) {
                    val currentActivity = currentActivityRef!!.get()
                    if (currentActivity != null) {
                        val intent = Intent(currentActivity, NotificationJobIntentService::class.java)
                        intent.action = "QG"
                        val bundle = Bundle()
                        bundle.putString("message", exitPushMessage)
                        intent.putExtras(bundle)
                        NotificationJobIntentService.enqueueWork(currentActivity, intent)
                        loggers.d("enqueued the first exit push")
                    }
                }
            }
        } catch (e: Exception) {
            MinevelLogger.Loggers.e("Exception: $e")
        }
    }
}

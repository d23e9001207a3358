/*
 * Hands each public call to EventTracker: the instance methods go to the tracker that getInstance
 * fetched for the context, the static ones to EventTracker's static setup methods. A QG holds
 * nothing but that tracker reference and adds no checks or conversion of its own, so every rule
 * about arguments, threads and order of calls lies in EventTracker. Several public names differ
 * from the tracker methods they reach, which the comments below pair up.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.minevel.aiqua.sdk.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public entry point for host apps and hybrid wrappers. Each call is handed to
 * EventTracker, which does the work.
 */
public class QG {

    private final EventTracker tracker;

    private QG(EventTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Each call builds a new QG, but it wraps whatever tracker EventTracker.getInstance returns
     * for this context.
     */
    public static QG getInstance(Context context) {
        return new QG(EventTracker.getInstance(context));
    }

    public static void initializeSdkForHybrid(Application application, String subType, String version, String appId, String senderId) {
        EventTracker.initializeWithUser(application, subType, version, appId, senderId);
    }

    /**
     * The same setup without a sender id: null is passed in its place.
     */
    public static void initializeSdkForHybrid(Application application, String subType, String version, String appId) {
        EventTracker.initializeWithUser(application, subType, version, appId, null);
    }

    /**
     * Reaches EventTracker.initForeground with the application.
     */
    public static void initializeInApp(Application application) {
        EventTracker.initForeground(application);
    }

    /**
     * Reaches EventTracker.attachActivity with the given activity.
     */
    public static void setInAppCurrActivity(Activity activity) {
        EventTracker.attachActivity(activity);
    }

    public void setUserId(String userId) {
        tracker.setUserId(userId);
    }

    public void setEmail(String email) {
        tracker.setEmail(email);
    }

    public void setPhoneNumber(String phoneNumber) {
        tracker.setPhoneNumber(phoneNumber);
    }

    public void setName(String name) {
        tracker.setName(name);
    }

    public void setFirstName(String firstName) {
        tracker.setFirstName(firstName);
    }

    public void setLastName(String lastName) {
        tracker.setLastName(lastName);
    }

    public void setCity(String city) {
        tracker.setCity(city);
    }

    public void setYearOfBirth(int year) {
        tracker.setYearOfBirth(year);
    }

    public void setMonthOfBirth(int month) {
        tracker.setMonthOfBirth(month);
    }

    public void setDayOfBirth(int day) {
        tracker.setDayOfBirth(day);
    }

    /**
     * The value keeps its own type here; setUserProperty receives it as it is.
     */
    public <E> void setCustomUserParameter(String key, E value) {
        tracker.setUserProperty(key, value);
    }

    public void getRecommendationWithScenarioId(String scenarioId, String productId, JSONObject filter,
                                                CompletionHandler handler) throws JSONException {
        tracker.getRecommendationWithScenarioId(scenarioId, productId, filter, handler);
    }

    /**
     * Without a product id the call goes to getRecommendation, not to the tracker's
     * getRecommendationWithScenarioId.
     */
    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter,
                                                CompletionHandler handler) throws JSONException {
        tracker.getRecommendation(scenarioId, filter, handler);
    }

    public void logRecommendationClicked(String scenarioId, long modelId, String productId, String recommendationId) {
        tracker.trackRecommendationClicked(scenarioId, modelId, productId, recommendationId);
    }

    /**
     * value is a boxed Double and is passed on as given, including null.
     */
    public void logEvent(String eventName, JSONObject params, Double value, String currencyCode) {
        tracker.trackEventWithCurrency(eventName, params, value, currencyCode);
    }

    public String getMinevelId() {
        return tracker.getMinevelId();
    }

    /**
     * Reaches resetSdk on the tracker.
     */
    public void renewMinevelId() {
        tracker.resetSdk();
    }

    public void setAttributionWindow(int seconds) {
        tracker.setAttributionWindow(seconds);
    }

    public void setClickAttributionWindow(int seconds) {
        tracker.setClickAttributionWindow(seconds);
    }

    /**
     * The config comes from the tracker, so per DataTrackingConfig its flag setters write back
     * through the tracker.
     */
    public DataTrackingConfig getDataTrackingConfig() {
        return tracker.getDataTrackingConfig();
    }

    public void setDataTrackingConfig(DataTrackingConfig config) {
        tracker.updateDataTracking(config);
    }

    public void hideInAppCampaigns() {
        tracker.hideInAppCampaigns();
    }

    /**
     * Reaches stopDataCollection on the tracker.
     */
    public void flush() {
        tracker.stopDataCollection();
    }

    public void enablePushNotificationStorage() {
        tracker.enablePushStorage();
    }

    /**
     * Returns the tracker's getAttributesString result.
     */
    public String getStoredNotificationString() {
        return tracker.getAttributesString();
    }

    public void setMaxNumStoredNotifications(int num) {
        tracker.setMaxNumStoredNotifications(num);
    }

    /**
     * Reaches initUserProfile on the tracker.
     */
    public void deleteStoredNotifications() {
        tracker.initUserProfile();
    }

    public void deleteNotificationAtIndex(int index) {
        tracker.deleteNotificationAtIndex(index);
    }

    /**
     * Returns handlePushMessage's result for the raw payload string.
     */
    public boolean handleRemoteMessagePayload(String payload) {
        return tracker.handlePushMessage(payload);
    }

    /**
     * Returns isQgMessage's result for the payload.
     */
    public boolean isMinevelPush(String payload) {
        return tracker.isQgMessage(payload);
    }
}

/*
 * Stores SDK settings as key/value preferences through BundleUtil, with most getters paired with a
 * setter under the same string key. Getters pass the context first and then a fallback that is
 * returned when nothing is stored. Setters pass the key and value first and the context last.
 * Endpoint strings fall back to null, the two saved JSON strings to "{}", the error count and
 * creation time to 0, and most flags to false. The class holds nothing but the Context, so every
 * call goes straight to BundleUtil.
 */
package com.minevel.aiqua.sdk.repo

import android.content.Context
import com.minevel.aiqua.sdk.BundleUtil

/**
 * No value is cached between calls, so separate instances built on the same Context read and write
 * the same keys.
 */
class EndpointRepository(private val context: Context) {

    fun getErrors(): Long {
        // Returns 0 until setErrors has stored a value under "errors".
        return BundleUtil.getLongPreference(context,"errors",0L)
    }

    fun setErrors(errors: Long) {
        BundleUtil.setLongPreference("errors",errors,context)
    }

    fun getUserDetailsAsString() : String {
        // Falls back to "{}" rather than null, so a caller that parses the result as JSON gets an
        // empty object before anything is saved; getProfileAsString does the same.
        return BundleUtil.getStringPreference(context,"userDetailsAsString","{}")
    }

    fun setUserDetailsAsString(userDetailsAsString : String) {
        BundleUtil.setStringPreference("userDetailsAsString",userDetailsAsString,context)
    }

    fun getUserEndpoint() : String? {
        // Null until setUserEndpoint stores a value; the personalization, dback, recommendation
        // and creative studio endpoints below use the same null fallback.
        return BundleUtil.getStringPreference(context,"user_endpoint",null)
    }
    fun setUserEndpoint(userEndpoint: String?) {
        // Accepts null and passes it to BundleUtil unchanged; the other endpoint setters do the
        // same.
        BundleUtil.setStringPreference("user_endpoint",userEndpoint,context)
    }

    fun getProfileAsString() : String {
        return BundleUtil.getStringPreference(context,"profileAsString","{}")
    }

    fun setProfileAsString(profileAsString: String) {
        BundleUtil.setStringPreference("profileAsString",profileAsString,context)
    }

    fun getPersonalizationEndpoint() : String? {
        return BundleUtil.getStringPreference(context,"personalization_endpoint",null)
    }
    fun setPersonalizationEndpoint(personalizationEndpoint: String?) {
        BundleUtil.setStringPreference("personalization_endpoint",personalizationEndpoint,context)
    }

    fun getDbackEndpoint() : String? {
        return BundleUtil.getStringPreference(context,"dback_endpoint",null)
    }
    fun setDbackEndpoint(dbackEndpoint: String?) {
        BundleUtil.setStringPreference("dback_endpoint",dbackEndpoint,context)
    }

    fun getRecommendationEndpoint() : String? {
        return BundleUtil.getStringPreference(context,"recommendation_endpoint",null)
    }

    fun setRecommendationEndpoint(recommendationEndpoint: String?) {
        BundleUtil.setStringPreference("recommendation_endpoint",recommendationEndpoint,context)
    }

    /**
     * Private, and only markFirstLaunchInAppMatched calls it, so code outside this class can only
     * switch the flag on.
     */
    private fun setFirstLaunchInAppMatched(value : Boolean) {
        BundleUtil.setBooleanPreference("firstLaunchInAppMatched", value, context)
    }

    fun markFirstLaunchInAppMatched() {
        setFirstLaunchInAppMatched(true)
    }

    fun getFirstLaunchInAppMatched(): Boolean {
        // Reads false until markFirstLaunchInAppMatched has run.
        return BundleUtil.getBooleanPreference(context,"firstLaunchInAppMatched", false)
    }

    fun setCreativeStudioEndpoint(csEndpoint: String?){
        BundleUtil.setStringPreference("creative_studio_endpoint",csEndpoint,context)
    }

    fun getCreativeStudioEndpoint(): String? {
        return BundleUtil.getStringPreference(context,"creative_studio_endpoint",null)
    }

    fun setUserIdCreateTime(userIdCreateTime: Long) {
        BundleUtil.setLongPreference("userIdCreateTime", userIdCreateTime, context)
    }

    fun getUserIdCreateTime() : Long {
        return BundleUtil.getLongPreference(context,"userIdCreateTime",0L)
    }

    fun setAiqGeofencingCapable(aiqGeofencingCapable: Boolean) {
        BundleUtil.setBooleanPreference("aiq_geofencing_capable",aiqGeofencingCapable,context)
    }

    fun getAiqGeofencingCapable(): Boolean{
        return BundleUtil.getBooleanPreference(context,"aiq_geofencing_capable",false)
    }

    fun setFirstAppLaunch(firstAppLaunch: Boolean) {
        BundleUtil.setBooleanPreference("fal", firstAppLaunch, context)
    }

    fun getFirstAppLaunch() : Boolean{
        // Unlike the other flags here this falls back to true, so it reads true until
        // setFirstAppLaunch(false) is stored under "fal".
        return BundleUtil.getBooleanPreference(context,"fal",true)
    }

    fun setFirstExitPush(firstExitPush: String) {
        BundleUtil.setStringPreference("fep", firstExitPush, context)
    }

    fun getFirstExitPush() : String {
        return BundleUtil.getStringPreference(context,"fep","")
    }

    fun setSdkSubType(sdkSubType: String) {
        BundleUtil.setStringPreference("aiq_sdk_sub_type", sdkSubType, context)
    }

    fun getSdkSubType() : String {
        return BundleUtil.getStringPreference(context,"aiq_sdk_sub_type","")
    }

    fun setSdkSubVersion(sdkSubVersion: String) {
        BundleUtil.setStringPreference("aiq_sdk_sub_version", sdkSubVersion, context)
    }

    fun getSdkSubVersion() : String {
        return BundleUtil.getStringPreference(context,"aiq_sdk_sub_version","")
    }

    /**
     * This class has no setter for "appId", nor for "optedOut" or "campaignIdentifier" below.
     */
    fun getAppId() : String {
        return BundleUtil.getStringPreference(context,"appId", "")
    }

    /**
     * Nothing in the SDK sets this key yet, so it reads as false.
     */
    fun isOptedOut() : Boolean {
        return BundleUtil.getBooleanPreference(context,"optedOut", false)
    }

    fun getCampaignIdentifier() : String {
        return BundleUtil.getStringPreference(context,"campaignIdentifier", "")
    }

    /**
     * Delegates wholly to BundleUtil.clearPreferences with the same context and removes nothing by
     * key here, so which entries disappear depends on BundleUtil.
     */
    fun clear() {
        BundleUtil.clearPreferences(context)
    }
}

/*
 * Holds compile-time string constants: tab labels, API request values, the current and older
 * server and image hosts, and the store and policy links. Because they are const val, their values
 * are copied into every place that uses them.
 */
package com.zalroria.liverpoolfc.helpers

object Constants {


    const val TAB_NEWS: String = "football news"
    const val TAB_CLUB_NEWS: String = "liverpool"
    const val TAB_ENGLAND_NATIONAL_TEAM_NEWS: String = "england football team"
    const val TAB_PREMIER_LEAGUE: String = "premier league"
    const val TAB_TRANSFERS_NEWS: String = "transfers"
    const val TAB_SETTINGS: String = "settings"


    const val API_REGION: String = "en"
    const val API_TAG: String = "liverpool"
    const val API_APP_ID: String = "com.example.liverpoolfc"
    const val BASE_URL: String = "http://newsapp.example"
    const val BUCKET_IMAGE: String = "cdn.newsapp.example"
    const val BASE_URL_OLD: String = "http://oldnews.example"
    const val BUCKET_IMAGE_OLD: String = "cdn.oldnews.example"
    /**
     * The app id is appended at compile time, so changing API_APP_ID also changes this link.
     */
    const val PLAY_STORE_MOBILE_URL: String = "https://play.google.com/store/apps/details?id=" + API_APP_ID
    const val PRIVACY_POLICY_URL: String = "http://newsapp.example/policy"
}

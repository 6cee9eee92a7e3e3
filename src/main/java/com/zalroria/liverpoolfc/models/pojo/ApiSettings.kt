/*
 * Server settings returned by fetchSettings and parsed by Gson; App reads the ads and version
 * switches from them.
 */
package com.zalroria.liverpoolfc.models.pojo

data class ApiSettings(
    var advert: Advert? = null,
    var socialNetworks: List<SocialNetwork>? = null,
    var versionCode: Int = 0,
    var adsEnabled: Boolean = false,
    var commentsEnabled: Boolean = false,
    var nativeAdsEnabled: Boolean = false,
    var website: String = ""
)

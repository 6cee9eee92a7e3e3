/*
 * Name and link of one social network listed in the server settings.
 */
package com.zalroria.liverpoolfc.models.pojo

data class SocialNetwork(var name: String = "", var url: String = "")

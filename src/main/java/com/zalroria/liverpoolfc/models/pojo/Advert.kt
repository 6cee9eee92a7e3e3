/*
 * Image and link of one advert, taken from the server settings.
 */
package com.zalroria.liverpoolfc.models.pojo

data class Advert(var image: String = "", var url: String = "")

/*
 * Location returned by fetchUser, kept as the strings the JSON gives.
 */
package com.zalroria.liverpoolfc.models.pojo

data class User(var latitude: String = "", var longitude: String = "")

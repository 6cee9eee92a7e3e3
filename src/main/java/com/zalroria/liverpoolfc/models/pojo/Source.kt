/*
 * One news source from the sources JSON: its key, optional display name and icon.
 */
package com.zalroria.liverpoolfc.models.pojo

data class Source(var source: String = "", var display: String? = null, var icon: String = "")

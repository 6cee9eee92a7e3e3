/*
 * Pager adapter that builds each gallery page on demand and removes it when the pager lets it go.
 * The page view itself is the key object, which isViewFromObject compares by identity. A share
 * click passes that page's image url to mOnShareClickListener, and with no listener set the click
 * does nothing.
 */
package com.zalroria.liverpoolfc.services

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.zalroria.liverpoolfc.App
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.Utils

/**
 * One page per image, each with a share button.
 */
class SimpleGalleryAdapter(var mApp: App, var images: List<String>) : PagerAdapter() {

    var mOnShareClickListener: OnShareClickListener? = null

    interface OnShareClickListener {
        fun onShare(imageUrl: String)
    }

    override fun getCount(): Int = images.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.item_gallery, container, false)
        // Loaded with fit, so each image is scaled to sit inside its page.
        Utils.loadImageUrl(images[position], view.findViewById<ImageView>(R.id.gallery_image), true, null)
        val share = view.findViewById<Button>(R.id.gallery_share)
        share.typeface = Utils.getTypeface(mApp, "typeface_bold")
        share.setOnClickListener { mOnShareClickListener?.onShare(images[position]) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}

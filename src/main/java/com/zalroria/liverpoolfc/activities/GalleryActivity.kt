/*
 * Shows a news item's images in a swipeable pager with an "n / total" counter, and lets each page
 * share its image URL through a system chooser. onCreate reads the news item and a cover-first
 * flag from the intent and reorders the item's image list. It hands that same list to
 * SimpleGalleryAdapter and registers this activity as its share listener, so onShare runs when the
 * adapter reports a tap. The counter is updated from the page-change listener, and ads load last
 * whether or not a news item arrived.
 */
package com.zalroria.liverpoolfc.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.viewpager.widget.ViewPager
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.models.News
import com.zalroria.liverpoolfc.services.SimpleGalleryAdapter
import kotlinx.android.synthetic.main.activity_gallery.*

class GalleryActivity : AdsActivity(R.string.banner_gallery, R.string.interstitial_gallery),
    SimpleGalleryAdapter.OnShareClickListener {

    private var news: News? = null
    private var mainImage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        news = intent.extras?.getParcelable(NEWS)
        // Comparing with true makes a missing extras bundle count as false instead of null.
        mainImage = intent.extras?.getBoolean(IS_MAIN_IMAGE, false) == true
        if (news != null) {
            val images = news!!.images
            // One copy of the cover image is taken out and put back either first or last, so it is
            // moved rather than added twice; this edits the news item's own list, which the
            // adapter then receives.
            images.remove(news!!.image)
            if (mainImage) images.add(0, news!!.image)
            else images.add(news!!.image)

            /**
             * Gallery adapter
             */
            val simpleGalleryAdapter = SimpleGalleryAdapter(mApp, news!!.images)
            simpleGalleryAdapter.mOnShareClickListener = this@GalleryActivity

            view_pager.adapter = simpleGalleryAdapter
            // Keeps up to five pages on each side of the current one built, so nearby images stay
            // loaded while swiping.
            view_pager.offscreenPageLimit = 5
            view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                // Positions start at 0, so selecting the third of seven pages shows "3 / 7".
                override fun onPageSelected(position: Int) {
                    "${position + 1} / ${news!!.images.size}".also { pagination.text = it }
                }
            })

            // A single image gets no counter; for two or more the counter starts at "1 / n"
            // because the pager opens on its first page.
            if (news!!.images.size > 1) {
                "1 / ${news!!.images.size}".also { pagination.text = it }
                pagination.typeface = Utils.getTypeface(this, "typeface_regular")
                pagination.visibility = View.VISIBLE
            } else {
                pagination.visibility = View.GONE
            }
        }

        loadAds()
    }

    override fun onShare(imageUrl: String) {
        val sendIntent = Intent()
        // The image URL is both the subject and the start of a plain-text message, followed by the
        // app's share text.
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, imageUrl)
        sendIntent.putExtra(
            Intent.EXTRA_TEXT, imageUrl + "\n\n" +
                    getString(
                        R.string.message_share, getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=YOUR_APP_ID"
                    )
        )
        startActivity(Intent.createChooser(sendIntent, getString(R.string.label_share_photo)))
        mApp.logEvent("share_photo")
    }

    companion object {
        val TAG: String = GalleryActivity::class.java.simpleName
    }
}

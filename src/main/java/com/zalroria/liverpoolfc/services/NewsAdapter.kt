/*
 * Feeds a RecyclerView of news cards with ads placed at fixed positions, and asks its owner for
 * more news as the user nears the end of the list. Because getItemViewType returns the position
 * itself, each position gets its own view type. onCreateViewHolder therefore chooses the layout
 * per position: ad, headline or regular. For ad slots it also starts one native or banner ad load
 * per created holder. onBindViewHolder fills in news fields for positions that are not ad slots,
 * while App flags decide whether ads, native ads and comment counts are used.
 */
package com.zalroria.liverpoolfc.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.liverpoolfc.App
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.helpers.Utils
import com.zalroria.liverpoolfc.helpers.Utils.dpToPx
import com.zalroria.liverpoolfc.helpers.Utils.formatTime
import com.zalroria.liverpoolfc.helpers.Utils.getAdRequest
import com.zalroria.liverpoolfc.helpers.Utils.loadImageResource
import com.zalroria.liverpoolfc.helpers.Utils.loadImageUrl
import com.zalroria.liverpoolfc.helpers.Utils.log
import com.zalroria.liverpoolfc.helpers.Utils.prepareImage
import com.zalroria.liverpoolfc.models.News
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class NewsAdapter(var mApp: App, var newsList: List<News>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Resolved once from the App context and shared by every inflate call in onCreateViewHolder.
     */
    val mLayoutInflater: LayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Fired from onBindViewHolder near the end of the list; when null, no paging request goes out.
     */
    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnNewsClickListener: OnNewsClickListener? = null
    /**
     * The owner sets this to false to stop load-more requests; it starts true, so the first
     * threshold hit always asks for more.
     */
    var mMoreNewsAvailable: Boolean = true
    /**
     * Read only in onCreateViewHolder, so a change affects only holders created after it.
     */
    var mLargeScreen = false

    /**
     * Maps a position to the ad unit for its slot, picking the native or banner string from the
     * same App flag. For example, position 12 is AD_POSITIONS[2] and gives native_news_list_3 or
     * banner_news_list_3. A position outside AD_POSITIONS falls back to the first unit.
     */
    fun getAdUnitId(i: Int): String =
            when {
                i == AD_POSITIONS[0] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_1) else mApp.getString(R.string.banner_news_list_1)
                i == AD_POSITIONS[1] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_2) else mApp.getString(R.string.banner_news_list_2)
                i == AD_POSITIONS[2] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_3) else mApp.getString(R.string.banner_news_list_3)
                i == AD_POSITIONS[3] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_4) else mApp.getString(R.string.banner_news_list_4)
                i == AD_POSITIONS[4] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_5) else mApp.getString(R.string.banner_news_list_5)
                i == AD_POSITIONS[5] -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_6) else mApp.getString(R.string.banner_news_list_6)
                else -> if(mApp.shouldLoadNativeAds()) mApp.getString(R.string.native_news_list_1) else mApp.getString(R.string.banner_news_list_1)
            }

    /**
     * A position is an ad slot only while the App allows ads. Its news item is still counted in
     * getItemCount, but it is not bound.
     */
    fun isAdPosition(i: Int): Boolean = mApp.shouldLoadAds() && AD_POSITIONS.contains(i)

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    /**
     * The same holder class serves news and ad layouts. Each layout it inflates, including
     * item_news_ad, must contain all these ids, because the fields are non-null and are looked up
     * once at construction.
     */
    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.news_card_view)
        var mLayout: RelativeLayout = itemView.findViewById(R.id.news_layout)
        var mImageCardView: CardView = itemView.findViewById(R.id.news_image_card)
        var mTitle: AppCompatTextView = itemView.findViewById(R.id.news_title)
        var mImage: AppCompatImageView = itemView.findViewById(R.id.news_image)
        var mSource: AppCompatTextView = itemView.findViewById(R.id.news_source)
        var mSourceIcon: AppCompatImageView = itemView.findViewById(R.id.news_source_icon)
        var mTime: AppCompatTextView = itemView.findViewById(R.id.news_time)
        var mPhotoIcon: AppCompatImageView = itemView.findViewById(R.id.news_photo)
        var mVideoIcon: AppCompatImageView = itemView.findViewById(R.id.news_video)
        var mComments: AppCompatTextView = itemView.findViewById(R.id.news_comments)
    }

    /**
     * Builds a medium-rectangle banner centred in the card with a 10dp top margin. It hides the
     * news content layout and adds the banner directly to the card view.
     */
    fun loadBannerAd(holder: NewsHolder, i: Int) {
        val adView = AdView(mApp)
        adView.adUnitId = getAdUnitId(i)
        adView.adSize = AdSize.MEDIUM_RECTANGLE
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        lp.topMargin = dpToPx(mApp, 10)
        adView.layoutParams = lp
        adView.setBackgroundColor(ContextCompat.getColor(mApp, R.color.white_smooth))
        adView.loadAd(Utils.getAdRequest(mApp.location))
        holder.mLayout.visibility = GONE
        holder.mCardView.addView(adView)
    }

    /**
     * The native-ad layout shows only after onAdLoaded and is hidden on failure. The ad content
     * itself arrives through the forNativeAd callback into populateNativeAd.
     */
    fun loadNativeAd(holder: NewsHolder, pos: Int) {
        val adLoader = AdLoader.Builder(mApp, getAdUnitId(pos))
                .forNativeAd { populateNativeAd(holder, it) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        log(TAG,"Failed to load native ad: ${adError.message}")
                        holder.mLayout.visibility = GONE
                    }

                    override fun onAdLoaded() {
                        holder.mLayout.visibility = VISIBLE
                    }
                })
                .build()
        adLoader.loadAd(getAdRequest(mApp.location))
    }

    override fun getItemCount(): Int {
        return newsList?.size ?: 0
    }

    /**
     * The holder cast relies on onCreateViewHolder always returning a NewsHolder.
     */
    override fun onBindViewHolder(recyclerHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = recyclerHolder as NewsHolder

        if (!isAdPosition(i)) {

            val newsItem: News? = newsList?.get(i)
            if (newsItem != null) {
                holder.mTitle.text = newsItem.title
                loadImageUrl(mApp.getSourceIcon(newsItem.source), holder.mSourceIcon, false, null)
                holder.mSource.text = mApp.getDisplaySource(newsItem.source)
                holder.mTime.text = formatTime(mApp, newsItem.date!!.time)
                holder.mPhotoIcon.visibility = if (newsItem.iCount > 0) VISIBLE else GONE
                holder.mVideoIcon.visibility = if (newsItem.vCount > 0) VISIBLE else GONE

                if (mApp.shouldLoadComments() && newsItem.scCount > 0) {
                    // For example, an scCount of 5 shows the comments label followed by " (5)".
                    holder.mComments.text = mApp.getString(R.string.label_comments) + " (" + newsItem.scCount + ")"
                    holder.mComments.visibility = VISIBLE
                } else {
                    holder.mComments.visibility = GONE
                }

                // Images whose URL contains either listed host prefix are treated like missing
                // images, so the whole image card is hidden instead of being loaded.
                if (newsItem.image.isNotEmpty() &&
                    !newsItem.image.contains("http://images-one.example") &&
                    !newsItem.image.contains("http://images-two.example")) {
                    loadImageUrl(prepareImage(newsItem.image, 2), holder.mImage, false, null)
                } else {
                    holder.mImageCardView.visibility = GONE
                }

                // The listener captures this position's news item. The click is only forwarded,
                // through onNewsCardClick, to mOnNewsClickListener.
                holder.mCardView.setOnClickListener { view ->
                    onNewsCardClick(newsItem, view)
                }
            }
        }

        // Load more news if more are available (true)
        if (mMoreNewsAvailable && i == itemCount - (LIMIT / 2)) {
            // Runs for ad slots too, since this check is outside the news branch. The request
            // fires only on an exact match: with 20 items, binding position 10 (20 minus LIMIT/2)
            // triggers it.
            mOnLoadMoreListener?.onLoadMore()
        }
    }

    /**
     * viewType equals the position here, so it can index newsList and AD_POSITIONS directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: NewsHolder

        // An ad load starts once, when the holder is created, not on each bind.
        if (isAdPosition(viewType)) {
            holder = NewsHolder(mLayoutInflater.inflate(R.layout.item_news_ad, parent, false))
            if(mApp.shouldLoadNativeAds()) {
                loadNativeAd(holder, viewType)
            }else{
                loadBannerAd(holder, viewType)
            }
        } else if (viewType % 4 == 0 || (newsList?.get(viewType)?.recommended == true && viewType > 1)) {
            holder = if(mLargeScreen){
                NewsHolder(mLayoutInflater.inflate(R.layout.item_news_regular, parent, false))
            }else {
                NewsHolder(mLayoutInflater.inflate(R.layout.item_news_headline, parent, false))
            }
        } else {
            holder = NewsHolder(mLayoutInflater.inflate(R.layout.item_news_regular, parent, false))
        }

        // Fonts are applied once per holder at creation, and to both news and ad layouts, since
        // both share these views.
        holder.mTitle.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mSource.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mTime.typeface = Utils.getTypeface(mApp, "typeface_regular")
        holder.mComments.typeface = Utils.getTypeface(mApp, "typeface_regular")
        return holder
    }

    /**
     * Returning the position gives every row a distinct type. RecyclerView pools holders by type,
     * so a holder is reused only for its own position, and onCreateViewHolder can treat viewType
     * as a position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Fills the news views with native-ad assets: body in the title view, headline in the time
     * view, icon in the source icon, main image in the news image and call-to-action in the
     * comments view. The views are mapped to the NativeAdView before nativeAd is set at the end.
     */
    private fun populateNativeAd(holder: NewsHolder, unifiedNativeAd: NativeAd) {
        val adView: NativeAdView = holder.mCardView.findViewById(R.id.native_ad_view)
        adView.bodyView = holder.mTitle
        adView.headlineView = holder.mTime
        adView.iconView = holder.mSourceIcon
        adView.imageView = holder.mImage
        adView.callToActionView = holder.mComments

        holder.mTitle.text = unifiedNativeAd.body
        holder.mTime.text = unifiedNativeAd.headline

        // The icon and images may be missing, so check before displaying them.
        if (unifiedNativeAd.icon != null) {
            loadImageUrl(unifiedNativeAd.icon?.uri.toString(), holder.mSourceIcon, false, null)
        } else {
            // Without an ad icon, the local ic_ad drawable takes its place.
            loadImageResource(R.drawable.ic_ad, holder.mSourceIcon, null)
        }

        if (unifiedNativeAd.images.size > 0) {
            // Only the first image is used.
            loadImageUrl(unifiedNativeAd.images[0]?.uri.toString(), holder.mImage, false, null)
            holder.mImage.visibility = VISIBLE
        } else {
            holder.mImage.visibility = GONE
        }

        holder.mComments.text = unifiedNativeAd.callToAction

        // Registers the populated view with this native ad.
        adView.nativeAd = unifiedNativeAd
    }

    /**
     * The view argument is not used. A null listener makes the click a no-op.
     */
    private fun onNewsCardClick(news: News,view: View) {
        mOnNewsClickListener?.onClick(news)
    }

    companion object {
        val TAG: String = NewsAdapter::class.java.simpleName
        /**
         * Ad slot positions, and through getAdUnitId the order of the six ad units.
         */
        val AD_POSITIONS = intArrayOf(2, 6, 12, 18, 24, 30)
        /**
         * Only half of this, 10, is used here, as the distance from the end that triggers
         * load-more.
         */
        const val LIMIT = 20
    }
}

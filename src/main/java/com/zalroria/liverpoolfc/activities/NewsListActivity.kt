/*
 * Shows one news list chosen by a tag from the intent, with the tag's title as an upper-case
 * header and a NewsFragment filling the content, and closes at once when no tag is given.
 */
package com.zalroria.liverpoolfc.activities

import android.app.Activity
import android.os.Bundle
import com.zalroria.liverpoolfc.BaseActivity
import com.zalroria.liverpoolfc.R
import com.zalroria.liverpoolfc.fragments.NewsFragment
import com.zalroria.liverpoolfc.helpers.Utils
import kotlinx.android.synthetic.main.activity_news_list.*

class NewsListActivity : BaseActivity() {

    private lateinit var newsTag: String

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the closing animation after the activity starts finishing, including when onCreate
        // exits for a missing tag.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        newsTag = intent.extras?.getString(NEWS_TAG) ?: ""

        // Without a tag the back path finishes the screen before RESULT_OK is set, so the caller
        // gets the default cancelled result.
        if (newsTag.isEmpty()) {
            onBackPressed()
            return
        }

        header_title.typeface = Utils.getTypeface(this, "typeface_bold")
        header_title.text = Utils.getTabTitle(newsTag).toUpperCase()
        supportFragmentManager.beginTransaction().add(
            R.id.fragment_layout,
            NewsFragment.newInstance(newsTag, true), NewsFragment.TAG
        ).commit()
        setResult(Activity.RESULT_OK)
    }

    companion object {
        val TAG: String = NewsListActivity::class.java.simpleName
    }
}

/*
 * Hosts a 30-row adapter built on the library base class a in a RecyclerView and scrolls it to its
 * end with a load-more listener that prints. It then builds the adapter under two themes and
 * prints two int fields of a, read by reflection. TopicsAdapter supplies fixed 100-pixel rows with
 * no content, so what is printed comes from the base class.
 */
package examples

import android.app.Activity
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.asap.asap_community.R
import com.zoho.desk.asap.asap_community.a.a
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A short community list adapter on the base `a`, scrolled to its end, and its colours under two themes. */
@RunWith(RobolectricTestRunner::class)
class CommunityAdapterExample {
    class TopicsAdapter(context: android.content.Context, list: RecyclerView, listener: OnLoadMoreListener) : a(context, list, listener) {
        var topics = 30
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 100) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
        override fun getItemCount() = topics
        /**
         * getDeclaredField is called on a's class, not on TopicsAdapter, because it finds only the
         * fields declared by that exact class; access checks are turned off before getInt reads
         * the value from this adapter.
         */
        fun colour(name: String) = a::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(this)
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        val adapter = TopicsAdapter(activity, list, object : com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter.OnLoadMoreListener {
            override fun onLoadMore() = println("onLoadMore: the list reached its last item")
        })
        list.adapter = adapter
        // A fixed 480 by 800 layout gives the list children to scroll: 800 pixels show 8 of the 30
        // rows of 100, and the whole list is 3000 pixels, so scrolling by 100000 stops at the last
        // row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        println("scrolling to the end of ${adapter.itemCount} topics")
        list.scrollBy(0, 100_000)

        for ((name, style) in listOf("app theme (has colorAccent)" to R.style.Theme_Judo3ds2, "platform theme (no colorAccent)" to android.R.style.Theme_DeviceDefault)) {
            val theme: Resources.Theme = activity.resources.newTheme().apply { applyStyle(style, true) }
            val themed = TopicsAdapter(ContextThemeWrapper(activity, theme), RecyclerView(activity), object : com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter.OnLoadMoreListener {
                override fun onLoadMore() = Unit
            })
            // %08X prints each colour as eight hex digits, so opaque black shows as FF000000.
            println("$name: textColorSecondary #%08X, accent #%08X".format(themed.colour("b_4"), themed.colour("c")))
        }
    }
}

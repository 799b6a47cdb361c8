/*
 * Abstract base for community load-more list adapters: the constructor stores the context,
 * resolves two theme colors and fetches the shared preference helper for subclasses.
 */
package com.zoho.desk.asap.asap_community.a;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;

public abstract class a extends DeskLoadmoreAdapter {

    private Context d_4;
    private int b_4;
    private int c;

    protected ZohoDeskPrefUtil a_4;

    public a(Context context, RecyclerView recyclerView, OnLoadMoreListener onLoadMoreListener) {
        super(recyclerView, onLoadMoreListener);
        this.d_4 = context;
        // The secondary text color is looked up from the theme attribute, with a light-theme color
        // resource passed alongside it.
        b_4 = DeskCommonUtil.getThemeColor(context, android.R.attr.textColorSecondary, R.color.desk_light_theme_textColorSecondary);
        c = DeskCommonUtil.getThemeColor(context, R.attr.colorAccent, R.color.desk_light_theme_accentColor);
        // Protected so that subclasses can read preferences without fetching the instance again.
        a_4 = ZohoDeskPrefUtil.getInstance(context);
    }
}

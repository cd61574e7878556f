/*
 * Builds the device pager's pages as plain ImageViews. getCount follows the shared device list,
 * instantiateItem creates each page and adds it to the container, and destroyItem removes it
 * again. Each page view is also the key object that the pager tracks.
 */
package com.prilenex.woodz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.prilenex.woodz.R;
import com.prilenex.woodz.classmodels.DataManagement;
import com.prilenex.woodz.classmodels.DeviceInfo;

/**
 * One page per entry of dataManagement.deviceList: the device's large icon, or on the last page,
 * the slot for a new device, its picture.
 */
public class DeviceManagerContainerViewAdapter extends PagerAdapter {
    public DataManagement dataManagement;
    public Context context;
    public OnItemSelectedInterface listener;

    /** Implemented by the screen that hosts the pager. */
    public interface OnItemSelectedInterface {
    }

    @Override
    public int getCount() {
        return dataManagement.deviceList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Because the page view is its own key, identity comparison is enough to match a page with
        // its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        if (position == getCount() - 1) {
            page.setImageResource(R.drawable.new_device);
        } else {
            DeviceInfo device = dataManagement.deviceList.get(position);
            String url = dataManagement.getLargeIconUrl(0, device.getModelName());
            // The lookup uses icon type 0 and the model name; a model with no entry gives an empty
            // URL, so the page stays blank.
            if (!url.isEmpty()) {
                Glide.with(context).load(url).into(page);
            }
        }
        // The page has to be added to the container here, before it is returned, for the pager to
        // show it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

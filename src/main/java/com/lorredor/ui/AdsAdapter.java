/*
 * ViewPager adapter for advertisement banners. setData builds one page view per Advertisement up
 * front and starts an asynchronous image download for each. instantiateItem and destroyItem only
 * add and remove these prebuilt views, and getCount follows the number of pages built.
 */
package com.lorredor.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Advertisement;
import com.lorredor.nongxun.R;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class AdsAdapter extends PagerAdapter {

    private ArrayList<Advertisement> adsData = new ArrayList<Advertisement>();
    /**
     * Prebuilt page views, kept in the same order as adsData so that index i in one matches index
     * i in the other.
     */
    private ArrayList<View> items = new ArrayList<View>();

    private Context mContext;

    public AdsAdapter(Context context) {
        this.mContext = context;
        // setData(null) does nothing, so a new adapter starts with zero pages and an empty ad
        // list.
        setData(null);
    }

    public void setData(ArrayList<Advertisement> datas){
        // A null list is ignored and leaves the previous ads and pages in place.
        if(datas != null){
            adsData = datas;
            items.clear();
            // Every page is inflated now, not when the pager asks for it, so each ad's image
            // request starts during setData.
            for(int i = 0;i < adsData.size();i++){
                items.add(getView(i));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, which is why instantiateItem returns the view it
        // added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager)container;
        pager.addView(items.get(position));
        return items.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager pager = (ViewPager)container;
        pager.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // pages from an earlier setData are dropped
        return POSITION_NONE;
    }

    public Object getItem(int position){
        // Returns null for a position past the end of the list instead of throwing.
        return adsData != null && adsData.size() > position ? adsData.get(position) : null;
    }

    public View getView(int position) {
        ViewHolder holder = new ViewHolder();
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.ads_item, null);
        holder.adsImg = (ImageView)convertView.findViewById(R.id.ads_img);
        Advertisement ads = adsData.get(position);
        String url = ads.adsImg;
        // Relative paths are prefixed with Config.IMAGE_SERVER. For example, "a.jpg" becomes
        // IMAGE_SERVER + "a.jpg", while a value starting with "http", including "https", is used
        // unchanged.
        if(!url.startsWith("http")){
            url = Config.IMAGE_SERVER + url;
        }
        GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mContext, url);
        // The image appears in the page's ImageView only once the asynchronous download completes.
        reqeust.startAsynRequestBitmap(new MyImageCallBack(holder.adsImg, url));
        return convertView;
    }

    private class ViewHolder{
        public ImageView adsImg;
    }
}

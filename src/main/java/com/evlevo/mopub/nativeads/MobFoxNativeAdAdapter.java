/*
 * Adapts a MobFox native ad request to the evlevo CustomEventNative contract. loadNativeAd reads
 * the "invh" server extra, creates a Native, registers this adapter as its listener and starts the
 * load. The SDK then answers through onNativeError or onNativeReady. On ready, a
 * MobFoxMopubNativeAd is built on the main thread, copies the texts and image URLs, and reports
 * itself loaded once its images finish. The shared loadFinished flag, reset on each load, lets
 * only the first failure or loaded report reach the listener.
 */
package com.evlevo.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.evlevo.nativeads.CustomEventNative;
import com.evlevo.nativeads.NativeErrorCode;
import com.evlevo.nativeads.StaticNativeAd;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeAd;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;

import java.util.Map;
import java.util.UUID;

public class MobFoxNativeAdAdapter extends CustomEventNative implements NativeListener {
    CustomEventNativeListener listener;
    public Native mobFoxNative;
    Map<String, Object> serverExtras;
    Context context;
    String requestId;
    String inventoryHash;
    Boolean loadFinished = false;
    /**
     * Public factory that onNativeReady always builds through, so a subclass can override it to
     * supply a different ad object.
     */
    public MobFoxMopubNativeAd createMobFoxMoPubAd(Native _native, com.mobfox.sdk.customevents.CustomEventNative nativeAd, NativeAd mobFoxAd, Context context){
        return new MobFoxMopubNativeAd(_native,nativeAd,mobFoxAd,context);
    }
    /**
     * Factory used by loadNativeAd; overriding it changes which Native the adapter loads through.
     */
    public Native createNative(Context context){
        return new Native(context);
    }
    @Override
    public void loadNativeAd(Context context, final CustomEventNativeListener customEventNativeListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        Log.d("MobFoxNative", "MobFox MoPub Adapter >> load");
        // Clears the flag so a new load can report a result again after an earlier one finished.
        synchronized (loadFinished){
            loadFinished = false;
        }
        this.context = context;
        this.serverExtras = localExtras;
        this.requestId = UUID.randomUUID().toString();
        this.listener = customEventNativeListener;
        try {
            // A null server extras map, or any exception from creating or loading the Native,
            // lands in the catch below and is reported as UNSPECIFIED.
            this.inventoryHash = serverExtras.get("invh");
            mobFoxNative = createNative(context);
            mobFoxNative.setListener(this);
            mobFoxNative.load(inventoryHash);
        }catch (Exception e){
            Log.d("MobFoxNative", "MobFox MoPub Adapter >> load err "+e.toString());
            // If a result was already reported, this failure is dropped so the listener hears only
            // once per load.
            synchronized (loadFinished){
                if(loadFinished){return;}
            }
            listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
            synchronized (loadFinished){
                loadFinished = true;
            }
        }
    }
    @Override
    public void onNativeClick(NativeAd mobFoxAd) {}
    @Override
    public void onNativeError(Exception exception) {
        // Example: the message "no ad" maps to NETWORK_NO_FILL, while a null message or any other
        // text, such as "timeout", maps to UNSPECIFIED; each path then marks the load finished.
        synchronized (loadFinished){
            if(loadFinished){return;}
        }
        // Checked first so that the equals call below never runs on a null message.
        if(exception.getMessage()==null){listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);synchronized (loadFinished){loadFinished=true;}return;}
        if(exception.getMessage().equals("no ad")){
            listener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
            synchronized (loadFinished){
                loadFinished = true;
            }
        }else{
            listener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
            synchronized (loadFinished){
                loadFinished = true;
            }
        }
    }
    @Override
    public void onNativeReady(final Native nativeSource, final com.mobfox.sdk.customevents.CustomEventNative customEventNative, final com.mobfox.sdk.nativeads.NativeAd mobFoxAd) {
        Log.d("MobFoxNative", "MobFox MoPub Adapter >> ready");
        // Posting to the context's main looper means building the ad, and so starting its image
        // loading, runs on the main thread whichever thread delivered this callback.
        new Handler(context.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                // The returned object is not kept here; its constructor starts image loading, and
                // the images-loaded listener hands it to the CustomEventNative listener.
                createMobFoxMoPubAd(nativeSource, customEventNative, mobFoxAd,context);
            }
        });
    }

    /**
     * Static native ad backed by one MobFox NativeAd; it holds the interaction and tracker state
     * for that ad and reports through the enclosing adapter's listener.
     */
    public class MobFoxMopubNativeAd extends StaticNativeAd {
        Native nativeSource;
        com.mobfox.sdk.customevents.CustomEventNative customEvent;
        NativeAd mobFoxAd;
        Context context;
        boolean trackersFired,interactionRegistered;
        public MobFoxMopubNativeAd(Native nativeSource, com.mobfox.sdk.customevents.CustomEventNative customEventNative, NativeAd mobFoxAd, Context context) {
            this.nativeSource = nativeSource;
            this.customEvent = customEventNative;
            this.mobFoxAd = mobFoxAd;
            this.context = context;
            this.trackersFired = false;
            this.interactionRegistered = false;
            this.setClickDestinationUrl(mobFoxAd.getLink());

            // init must run before loadImages at the end of the constructor, since it assigns the
            // imagesLoadedListener that loadImages passes on; without it null would be passed.
            init();
            // Texts are matched by type: title, desc, ctatext and rating, and other types are
            // ignored. Example: a rating text "4.5" sets a star rating of 4.5, while "n/a" throws
            // in parseDouble, is logged, and the loop moves on to the next item.
            for (TextItem item:mobFoxAd.getTexts()){
                try {
                    if(item.getType().equals("title")){
                        setTitle(item.getText());
                    }else if(item.getType().equals("desc")){
                        setText(item.getText());
                    }else if(item.getType().equals("ctatext")){
                        setCallToAction(item.getText());
                    }else if(item.getType().equals("rating")){
                        setStarRating(Double.parseDouble(item.getText()));
                    }
                }catch (Exception e){

                    Log.d("MobFoxNative", "MobFox MoPub Adapter >> "+e.toString());

                }
            }
            // Only the "icon" and "main" image types are used; a failing item is logged and
            // skipped, as with the texts above.
            for (ImageItem item:mobFoxAd.getImages()){
                try {
                    if(item.getType().equals("icon")){
                        setIconImageUrl(item.getUrl());
                    }else if(item.getType().equals("main")){
                        setMainImageUrl(item.getUrl());
                    }
                }catch (Exception e){
                    Log.d("MobFoxNative", "MobFox MoPub Adapter >> "+e.toString());
                }
            }
            this.loadImages(context,imagesLoadedListener);
        }

        @Override
        public void destroy() {
           listener = null;
        }

        public void init(){
            imagesLoadedListener = new NativeAd.ImagesLoadedListener() {
                @Override
                public void onImagesLoaded(NativeAd nativeAd) {
                    // Same once-only guard as the failure paths, so an images callback arriving
                    // after an error report is dropped.
                    synchronized (loadFinished){
                        if(loadFinished){return;}
                    }
                    listener.onNativeAdLoaded(MobFoxMopubNativeAd.this);
                    synchronized (loadFinished){
                        loadFinished = true;
                    }

                }
            };
        }
        NativeAd.ImagesLoadedListener imagesLoadedListener;
        public void loadImages(Context context,NativeAd.ImagesLoadedListener listener){
            mobFoxAd.loadImages(context,listener);
        }
        @Override
        public void prepare(View view) {
            // Each flag makes its step happen at most once per ad, however many times prepare is
            // called.
            if(!interactionRegistered){
                customEvent.registerViewForInteraction(view);
                interactionRegistered = true;
            }
            if(!trackersFired){
                // Set before firing, so a prepare call made before completion does not fire again.
                trackersFired = true;
                mobFoxAd.fireTrackers(context, new NativeAd.FireTrackersCallback() {
                    @Override
                    public void onComplete() {
                        b();
                    }
                });
            }
        }
    }

}

/*
 * Creates Typefaces from font resources and font descriptions, and caches each result in
 * typefaceCache under package name, resource id and style. createFromResource loads one font
 * resource directly. createFromFontInfo passes an s.a.b_2 description to impl. For an s.a.d_2
 * entry it first looks up x.e_2.a_3, then fetches on this thread, waits with a timeout, or queues
 * work on x.e_2.b and returns null.
 */
package ui.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.os.Handler;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import java.io.IOException;
import java.util.ArrayList;

import x.f_2;

@SuppressLint("NewApi")
public class TypefaceCompat {

    /**
     * Set to PlatformTypefaceCreator in the static initializer.
     */
    public static final TypefaceCreator impl;

    /**
     * Cache for Typeface objects created from resources, keyed by createCacheKey().
     */
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    static {
        impl = new PlatformTypefaceCreator();
    }

    /**
     * The Typeface takes the style the font declares, while the cache key uses the style argument.
     * On a load failure nothing is cached and null is returned.
     */
    public static Typeface createFromResource(Context context,
                                              Resources resources, int id, String path, int style) {
        Typeface typeface = null;
        try {
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            typeface = new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (IOException e) {
            // Font load error; no typeface is created.
        }
        if (typeface != null) {
            String key = createCacheKey(resources, id, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    public static Typeface createFromFontInfo(Context context, s.a.a_2 entry,
                                              Resources resources, int resourceId, int style, s.b_2 fontCallback,
                                              Handler handler, boolean isRequestFont) {
        Typeface typeface;
        fetch:
        {
            if (entry instanceof s.a.d_2) {
                s.a.d_2 providerEntry = (s.a.d_2) entry;

                // Blocking depends on providerEntry.c being 0 when isRequestFont is true, and on
                // fontCallback being null otherwise. The timeout is providerEntry.b only when
                // isRequestFont, otherwise -1.
                final boolean isBlockingFetch = isRequestFont ? providerEntry.c == 0 : fontCallback == null;
                final int timeout = isRequestFont ? providerEntry.b : -1;
                x.a request = providerEntry.a;
                // Appending style keys each style of the same request separately.
                String requestKey = request.e + "-" + style;
                typeface = x.e_2.a_3.get(requestKey);
                if (typeface != null) {
                    if (fontCallback != null) {
                        fontCallback.c(typeface);
                    }
                } else if (isBlockingFetch && timeout == -1) {
                    x.e_2.d_2 result = x.e_2.b(context, request, style);
                    if (fontCallback != null) {
                        int status = result.b;
                        if (status == 0) {
                            fontCallback.b(result.a, handler);
                        } else {
                            fontCallback.a(status, handler);
                        }
                    }
                    typeface = result.a;
                } else {
                    x.b_2 fetchTask = new x.b_2(context, request, style, requestKey);
                    typeface = null;
                    // Blocking with a timeout: wait through x.e_2.b for up to timeout; an
                    // interrupt leaves typeface null.
                    if (isBlockingFetch) {
                        try {
                            typeface = x.e_2.b.b(fetchTask, timeout).a;
                        } catch (InterruptedException e) {
                            // Interrupted while waiting; no typeface is returned.
                        }
                    } else {
                        x.c_2 reply;
                        if (fontCallback == null) {
                            reply = null;
                        } else {
                            reply = new x.c_2(fontCallback, handler);
                        }
                        // If a reply list already exists for requestKey, this caller only adds its
                        // reply and leaves through break fetch. Otherwise a list is created when
                        // there is a reply, and the work is started below.
                        synchronized (x.e_2.c) {
                            SimpleArrayMap<String, ArrayList<f_2.c_2<x.e_2.d_2>>> pendingReplies = x.e_2.d;
                            ArrayList<f_2.c_2<x.e_2.d_2>> replies = pendingReplies.getOrDefault(requestKey, null);
                            if (replies != null) {
                                // A request for the same font is already running; just queue the reply.
                                if (reply != null) {
                                    replies.add(reply);
                                }
                                break fetch;
                            }
                            if (reply != null) {
                                ArrayList<f_2.c_2<x.e_2.d_2>> newReplies = new ArrayList<>();
                                newReplies.add(reply);
                                pendingReplies.put(requestKey, newReplies);
                            }
                        }
                        f_2 worker = x.e_2.b;
                        x.d_2 onReply = new x.d_2(requestKey);
                        // new Handler() needs the calling thread to have a Looper.
                        Handler callerHandler = new Handler();
                        // This path leaves typeface null, so nothing is cached or returned for
                        // this call.
                        worker.a(new x.g_2(worker, fetchTask, callerHandler, onReply));
                    }
                }
            } else {
                // Any other entry is cast to s.a.b_2 and built by impl; a null result is reported
                // to fontCallback with status -3.
                typeface = impl.createFromFontFamily(context, (s.a.b_2) entry,
                        resources, style);
                if (fontCallback != null) {
                    if (typeface != null) {
                        fontCallback.b(typeface, handler);
                    } else {
                        fontCallback.a(-3, handler);
                    }
                }
            }
        }
        if (typeface != null) {
            // The cache key uses resourceId and style, not requestKey.
            String key = createCacheKey(resources, resourceId, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    public static String createCacheKey(Resources resources, int id, int style) {
        // e.g. package com.example, id 0x7f0a0001 and style 1 give com.example-2131361793-1.
        return resources.getResourcePackageName(id) + "-" + id + "-" + style;
    }
}

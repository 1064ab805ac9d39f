/*
 * Looks up resource ids by name through Resources.getIdentifier. Each typed helper fixes the
 * resource type ("id", "style", "string", "array", "drawable" or "layout") and forwards to
 * getResourceId. That method returns 0 when the name is unknown or the lookup throws.
 */
package com.s1.lib.Permissions;

import android.content.Context;
import android.content.res.Resources;

/**
 * 与Resource操作有关的类
 */
public final class ResourceHelper {
    
    public static int getId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "id", name);
    }


    public static int getStyleId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "style", name);
    }

    public static int getStringId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "string", name);
    }

    private static int getArrayId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "array", name);
    }

    private static int getDrawableId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "drawable", name);
    }

    public static int getLayoutId(Context context, String packageName, String name) {
        return getResourceId(context, packageName, "layout", name);
    }

    /**
     * 通过类型和名称拿id
     *
     * @param context 上下文对象
     * @param packageName 该资源的包名
     * @param resType 需获取资源的资源文件类型
     * @param resName 需获取资源的名称
     * @return 返回该资源的id
     */
    public static int getResourceId(Context context,
                                    String packageName, String resType, String resName) {
        int resId = 0;

        try {
            Resources resource = context.getResources();
            // e.g. name "DGC_Permissons_Camera" with type "string" in the app's package gives that
            // string's id; with no match getIdentifier returns 0.
            resId = resource.getIdentifier(resName, resType, packageName);
        } catch (Exception e) {
            // 资源文件获取失败
            e.printStackTrace();
        }

        // 0 is never a valid resource id, so callers can test for it before using the result.
        return resId;

    }
}

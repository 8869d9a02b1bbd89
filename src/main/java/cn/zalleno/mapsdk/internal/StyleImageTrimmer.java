/*
 * Adds icons to a MapLibre Style in steps and is meant to be polled until it returns true. Each
 * call adds one batch of entries, each as a normal image plus a ":dark" copy, resumes from index,
 * and returns false while entries remain. After that, each call removes up to 4 images not found
 * in the registry while more than 256 are loaded. It returns true at once if the style has no
 * "road-name" layer. Each batch's size and add time are fed to budget.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.maplibre.android.maps.Style;

import app.navigation2.RouteMath;

public final class StyleImageTrimmer implements BooleanSupplier {

    public final Style style;
    public final ArrayList<Map.Entry<String, Bitmap[]>> entries;
    public final Set<String> loadedImageIds;
    public final CacheSizeAdjuster budget;
    public final ValueHolder registry;
    /**
     * Position of the next entry to consider, kept across calls so that work resumes where the
     * last batch stopped.
     */
    public int index;

    public StyleImageTrimmer(Style style,
                      ArrayList<Map.Entry<String, Bitmap[]>> entries,
                      Set<String> loadedImageIds,
                      CacheSizeAdjuster budget,
                      ValueHolder registry) {
        this.style = style;
        this.entries = entries;
        this.loadedImageIds = loadedImageIds;
        this.budget = budget;
        this.registry = registry;
    }

    @Override
    public boolean getAsBoolean() {
        Style s = style;
        if (s.getLayer("road-name") == null) return true;

        // --- 批量注入阶段 ---
        HashMap<String, Bitmap> batch = new HashMap<>();
        ArrayList<String> batchIds = new ArrayList<>();
        long batchBytes = 0;

        // 遍历待注入的图标列表
        while (index < entries.size()) {
            Map.Entry<String, Bitmap[]> entry = entries.get(index);
            // Entries already loaded are skipped without being counted toward the batch.
            if (loadedImageIds.contains(entry.getKey())) {
                index++;
                continue;
            }

            // 计算当前图标本体及暗黑模式副本的总字节数
            long bytes = (long) ((Bitmap[]) entry.getValue())[0].getByteCount()
                    + ((Bitmap[]) entry.getValue())[1].getByteCount();

            int size = batch.size();
            if (size != 0) {
                // 每批最多 8 张图片，且总字节数不超过预算
                if ((size + 2) > 8 || batchBytes + bytes > budget.cacheSize) break;
            }

            index++;
            batchBytes += bytes;
            // 收集普通模式图标及其暗黑模式对应的后缀图标
            batch.put(entry.getKey(), entry.getValue()[0]);
            batch.put(RouteMath.appendBoth(new StringBuilder(), entry.getKey(), ":dark"), entry.getValue()[1]);
            batchIds.add(entry.getKey());
        }

        // 如果产生了待注入的图片，执行 addImages 注入
        if (!batch.isEmpty()) {
            long t1 = System.nanoTime();
            s.addImages(batch);
            // 将注入图片总字节数及耗时反馈给缓存预算
            budget.adjust(batchBytes, System.nanoTime() - t1);
            loadedImageIds.addAll(batchIds);
        }

        // 尚未处理完所有图标时返回 false，下次调用继续
        if (index < entries.size()) return false;

        // --- 清理阶段 ---
        // 所有图标都已注入，开始清理未在登记表中的图标
        int clearedCount = 0;
        // Iterates over a copy so that ids can be removed from loadedImageIds inside the loop.
        for (String id : new ArrayList<>(loadedImageIds)) {
            if (loadedImageIds.size() <= 256) break; // 当前已载入的图片数量不超过 256 个时直接退出清理
            if (!registry.values.containsKey(id)) {
                // 未在 ValueHolder 中登记的图片从 Style 中移除
                s.removeImage(id);
                s.removeImage(id + ":dark"); // 同时移除暗黑模式副本
                loadedImageIds.remove(id);
                
                // 每次最多移除 4 张，之后返回 false
                if (++clearedCount == 4) return false;
            }
        }

        return true;
    }
}
